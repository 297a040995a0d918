/*
 * Accepts only numbers from 13000000000 to 18999999999 inclusive.
 */
package com.brilerix.ticommon.tiutil;

public class TiMobileNo {
	public static boolean isVaild(long no) {
		return no >= 13000000000L && no <= 18999999999L;
	}

}
