package com.symera.tiemu.wxapi;

import java.util.Random;

/**
 * Random strings of lower-case letters and digits, e.g. the nonce of a WeChat payment.
 */
public class RandomStringGenerator {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	public static String getRandomStringByLength(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
