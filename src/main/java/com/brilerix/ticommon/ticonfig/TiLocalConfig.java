/*
 * Loads key=value settings from service.config in the parent directory and then in the working
 * directory, so the second file's entries override the first's. It serves them as strings or ints.
 * An IOException on the first file is caught before the second file is tried.
 */
package com.brilerix.ticommon.ticonfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class TiLocalConfig {
	private HashMap<String, String> properties = new HashMap<String, String>();

	public static TiLocalConfig create(String serviceName) {
		return new TiLocalConfig(serviceName);
	}

	public TiLocalConfig(String serviceName) {
		try {
			File dirconfig = new File("../service.config");
			if (dirconfig.exists()) {
				loadFile(dirconfig);
			}

			dirconfig = new File("service.config");
			if (dirconfig.exists()) {
				loadFile(dirconfig);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadFile(File f) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader(f);
		BufferedReader br = new BufferedReader(fr);

		while (br.ready()) {
			String line = br.readLine();
			// Splits at the first '=' only, so 'a=b=c' maps a to 'b=c'. Lines without '=' are
			// ignored.
			String[] keyValue = line.split("=", 2);
			if (keyValue.length == 2) {
				String key = keyValue[0].trim();
				String value = keyValue[1].trim();
				this.properties.put(key, value);

				System.out.println("readConfig: " + key + " - " + value);
			}
		}

		br.close();
		fr.close();
	}

	public String getConfig(String key) {
		return properties.get(key);
	}

	/**
	 * Returns -1 when the key is absent or its value is not an integer, such as 'abc'. The
	 * overload below returns the caller's fallback instead.
	 */
	public int getInt(String key) {
		try {
			if (this.properties.get(key) != null)
				return Integer.parseInt(this.properties.get(key));
		} catch (Exception e) {
		}
		return -1;
	}

	public int getInt(String key, int defVal) {
		try {
			if (this.properties.get(key) != null)
				return Integer.parseInt(this.properties.get(key));
		} catch (Exception e) {
		}
		return defVal;
	}
}
