/*
 * Computes MD5 or SHA1 digests of byte arrays with a fresh MessageDigest on each call, and builds
 * random 16-byte keys from a UUID.
 */
package com.brilerix.ticommon.tiutil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

public class TiHelperDigest {
	public static final String MD5 = "MD5";
	public static final String SHA1 = "SHA1";
	
	public static byte[] md5(byte [] data) {
    	return encode(MD5, data);
    }
	
	public static byte[] sha1(byte [] token) {
		return encode(SHA1, token);
    }
	
	public static synchronized byte[] encode(String algorithm, byte[] data) {
		// Null data or an unknown algorithm yields null instead of an exception.
		if (data == null) return null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.update(data);
	        return messageDigest.digest();
		} catch (Exception e) {
			return null;
		}
    }

	public static byte[] getRandomKey() {  
        UUID uuid = UUID.randomUUID();  
        ByteBuffer bf = ByteBuffer.allocate(16);  
        // Writes the most significant half first, then the least, filling all 16 bytes.
        bf.putLong(uuid.getMostSignificantBits());  
        bf.putLong(uuid.getLeastSignificantBits());  
        return bf.array();  
	}

	
}
