/*
 * String helpers: a blank test that treats null, empty and all-whitespace text as blank, and a
 * reader that returns a whole UTF-8 file as one string.
 */
package com.alipay.security.mobile.module.storage.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class TextFiles {
	public static boolean isBlank(String s) {
		if (s != null) {
			int length = s.length();
			if (length == 0) {
				return true;
			} else {
				// Returns false at the first non-whitespace character, e.g. "  a" stops at index
				// 2.
				for (int i = 0; i < length; i++) {
					char c = s.charAt(i);
					if (!Character.isWhitespace(c)) {
						return false;
					}
				}
				return true;
			}
		}

		return true;
	}

	public static String readFile(String path) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				// A missing file gives null, while a read error gives whatever text was read
				// before it, possibly empty.
				return null;
			}

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so lines join with no separator: "a\nb" reads
				// back as "ab".
				sb.append(line);
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t) {}
			}
		}
		return sb.toString();
	}
}
