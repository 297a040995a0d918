/*
 * Keeps string settings by key in two places: JVM system properties and a text file named after
 * the key under .SystemConfig on external storage. setConfig writes both. getConfig prefers the
 * property, and falls back to StorageUtils.getPath with the same relative path when the property
 * is null or blank.
 */
package com.alipay.security.mobile.module.storage;

import android.os.Environment;

import com.alipay.security.mobile.module.storage.io.TextFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class SystemConfig {	
	public static String getConfig(String key) {
		String ret = "";
		try {
			ret = System.getProperty(key);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (TextFiles.isBlank(ret)) {
			ret = StorageUtils.getPath(".SystemConfig" + File.separator + key);
		}
		return ret;
	}

	public static void setConfig(String key, String value) {
		try {
			// Blank values are not set as properties, but they still go on to the file write
			// below.
			if (!TextFiles.isBlank(value)) {
				System.setProperty(key, value);
			}
		} catch (Throwable t) {

		}

		if (!StorageUtils.isAvailable()) {
			return;
		}
		FileWriter writer = null;
		String path = ".SystemConfig" + File.separator + key;
		try {
			if (!StorageUtils.isAvailable())
				return;
			File file = new File(Environment.getExternalStorageDirectory(), path);
			if (!file.exists()) {
				// Only the parent folder is created here; FileWriter creates or truncates the file
				// itself because append is false, so each call replaces the previous value.
				file.getParentFile().mkdirs();
			}
			String absolutePath = file.getAbsolutePath();
			File txtFile = new File(absolutePath);
			writer = new FileWriter(txtFile, false);
			writer.write(value);
		} catch (Exception t) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}

	}
}
