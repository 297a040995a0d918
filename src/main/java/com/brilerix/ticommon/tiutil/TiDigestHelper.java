/*
 * Computes message digests by algorithm name and creates random 16-byte keys from a UUID.
 */
package com.brilerix.ticommon.tiutil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

public class TiDigestHelper {

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";

    public static byte[] encode(String algorithm, byte[] bytes) {
        byte[] bs = null;
        // Returns null when the input is null or when any exception occurs, such as an unknown
        // algorithm; otherwise the digest, 16 bytes for MD5 and 20 for SHA1.
        if (bytes != null)
            try {
                MessageDigest messageDigest = MessageDigest
                        .getInstance(algorithm);
                messageDigest.update(bytes);
                bs = messageDigest.digest();
            } catch (Exception ex) {
            }
        return bs;
    }

    public static byte[] getRandomKey()
    {
        UUID uuid = UUID.randomUUID();
        // 16 bytes hold the UUID's two 64-bit halves, written big-endian.
        ByteBuffer buff = ByteBuffer.allocate(16);
        buff.putLong(uuid.getMostSignificantBits());//Just for get unique byte[]
        buff.putLong(uuid.getLeastSignificantBits());
        return buff.array();
    }
}
