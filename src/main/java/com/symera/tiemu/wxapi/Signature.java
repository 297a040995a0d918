package com.symera.tiemu.wxapi;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * WeChat payment signature of a request object: its own fields, except sign and empty ones, as
 * WeChat parameters (name in lower case, packageValue as package), sorted by name, joined as
 * "a=1&b=2&key=<api key>", MD5, upper-case hex.
 */
public class Signature {

	public static String getSign(Object o, String key) throws IllegalAccessException {
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		for (Field field : o.getClass().getDeclaredFields()) {
			Object value = field.get(o);
			if (value != null && !"".equals(value) && !"sign".equals(field.getName())) {
				String name = "packageValue".equals(field.getName()) ? "package" : field.getName().toLowerCase(Locale.US);
				params.put(name, value);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			sb.append(param.getKey()).append('=').append(param.getValue()).append('&');
		}
		sb.append("key=").append(key);
		return md5(sb.toString()).toUpperCase(Locale.US);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
