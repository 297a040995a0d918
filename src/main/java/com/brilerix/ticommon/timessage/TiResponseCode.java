/*
 * Lists response code bytes, all from 0xF0 up so TiMessage classifies them as responses, and
 * builds their name table the way TiRequestMethod does.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiResponseCode {

	public static final byte OK = (byte) 0xF0;
	public static final byte Trying = (byte) 0xF1;
	public static final byte Processing = (byte) 0xF2;
	public static final byte Pending = (byte) 0xF3;
	public static final byte NotSupport = (byte) 0xFA;
	public static final byte NotExist = (byte) 0xFB;
	public static final byte NotAvailable = (byte) 0xFC;
	public static final byte Error = (byte) 0xFD;
	public static final byte Busy = (byte) 0xFE;
	
	private static String[] names;

	static {
		Field[] fs = null;
		try {
			fs = Class.forName(TiResponseCode.class.getCanonicalName()).getFields();
			names = new String[256];
			for (int i = 0; i < names.length; ++i) {
				names[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[] { (byte) i });
			}
			
			// Each public field is a byte constant, so OK fills slot 0xF0 and get((byte) 0xF0)
			// returns "OK".
			for (int i = 0; i < fs.length; ++i) {
				int id = fs[i].getByte(null) & 0xff;
				names[id] = fs[i].getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get(byte code) {
		return names[code & 0xff];
	}
}
