/*
 * Static file helpers for reading a text file, deleting recursively, saving objects serialized by
 * TiObjectConverter as raw or hex bytes, loading them back, and hashing file contents with MD5.
 * Most failures are printed or swallowed rather than thrown, so callers see an empty string, null
 * or an unchanged file instead.
 */
package com.brilerix.ticommon.tiutil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TiFileUtils {
	/**
	 * Shared MD5 digest used only by md5(File), which synchronizes on the class and resets the
	 * digest before each use.
	 */
	static MessageDigest digest;
	static {
		try {
    		digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}
	public static String readFile(String strPath){
		StringBuilder buffer = new StringBuilder("");

		String str = "";
        try (InputStream inputStream = new FileInputStream(strPath)) {
            if (inputStream != null) {
            	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            	while (bufferedReader.ready()) {
                    // Each line gets a trailing newline, so a two-line file comes back as two
                    // lines that each end in a newline.
                    buffer.append(bufferedReader.readLine() + "\n");
                }
                str = buffer.toString();
                inputStream.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
		// Returns an empty string when the file cannot be opened or read.
		return str;
	}
	
	/**
	 * Closes a stream that may be null, as on an error path; a failed close is printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFile(File file){
		if (!file.exists()) return;
		if (file.isFile()) {
			file.delete();
			return ;
		}
		// Children are deleted first because File.delete fails on a non-empty directory.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null)
				for (File e : files) {
					deleteFile(e);
				}
			file.delete();
		}
	}

	public static void saveObjectToFile(Object object, String path) {
		try {
			try (FileOutputStream fos = new FileOutputStream(path)) {
				fos.write(TiObjectConverter.getBytes(object));
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveObjectToHexFile(Object object, String path) {
		try {
			try (FileOutputStream fos = new FileOutputStream(path)) {
				// Writes the hex text of the serialized bytes, encoded in the platform default
				// charset.
				fos.write(TiHelperHex.getHexString(TiObjectConverter.getBytes(object)).getBytes());
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static <E> E loadObjectFromFile(Class<E> clazz, String path) {
		try {
			try (FileInputStream fis = new FileInputStream(path)) {
				Object object = null;
				// The whole file is read in one call sized by available(), and an empty file
				// yields null.
				if (fis != null && fis.available()>0) {
					byte[] data = new byte[fis.available()];
					fis.read(data);
					object = TiObjectConverter.getObject(clazz, data);
				}
				fis.close();
				if (object != null) return (E)object;
			}
		} catch (Exception e) {
		}
		// Null covers a missing file, an empty file and any conversion failure.
		return null;
	}

	public synchronized static String md5(File file) {
		FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            byte[] buf = new byte[1024 * 100];
            int count;
            digest.reset();
            while ((count = stream.read(buf)) != -1) {
                digest.update(buf, 0, count);
            }
            return new String(TiHelperHex.getHexString(digest.digest()));
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
        	try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
}
