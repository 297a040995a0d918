/*
 * Lists request method bytes and builds a 256-entry name table from them by reflection, which
 * TiMessage.getMessageName and toString use.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiRequestMethod {
	
	public static final byte Service = 0x01;
	public static final byte Message = 0x02;
	public static final byte Notify = 0x03;
	public static final byte Data = 0x04;
	public static final byte Invite = 0x05;
	public static final byte Ack = 0x06;
	
	public static final byte GroupService = 0x07;
	public static final byte GroupMessage = 0x08;
	public static final byte GroupNotify = 0x09;
	
	public static final byte Report = 0x6F;
	
	public static final byte Register = 0x70;
		
	public static final byte RPC = 0x7F;
	

	private static String[] names;

	static {
		Field[] fs = null;
		try {
			fs = Class.forName(TiRequestMethod.class.getCanonicalName()).getFields();
			names = new String[256];
			for (int i = 0; i < names.length; ++i) {
				// Unlisted bytes get "UNKNOWN" followed by the byte's hex string.
				names[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[] { (byte) i });
			}
			for (int i = 0; i < fs.length; ++i) {
				if (fs[i] != null) {
					int id = fs[i].getByte(null) & 0xff;
					names[id] = fs[i].getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The byte is masked to 0..255, so every value indexes the table: get((byte) 0x7F) returns
	 * "RPC".
	 */
	public static String get(byte method) {
		return names[method & 0xff];
	}

}
