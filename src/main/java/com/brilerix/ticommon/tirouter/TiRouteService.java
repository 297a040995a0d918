/*
 * Gives each routed service a signed byte code and maps codes to field names and back through a
 * 256-slot table that is filled by reflection when the class loads.
 */
package com.brilerix.ticommon.tirouter;

import java.lang.reflect.Field;

public class TiRouteService {
	public final static byte LOG     = -1;
	public final static byte RBT     = -2;
	public final static byte CFG     =  1;
	public final static byte REG     =  2;
	public final static byte DTS     =  3;
	public final static byte TMP     =  5;
	public final static byte OTMP    =  6;
	public final static byte MS      =  7;
	public final static byte UDS     =  8;
	public final static byte CS      =  9;
	public final static byte DBA     = 10;
	public final static byte GRP     = 11;
	public final static byte SOP     = 12;
	public final static byte SDBA    = 13;
	public final static byte RDBA    = 14;
	public final static byte APNS    = 15;
	public final static byte IVR 	 = 16;
	public final static byte SGW     = 17;
	public final static byte PAY     = 18;
	
	private static String[] names;
	static {
		try {
			// Every public field must be a static byte, because getByte throws on any other type,
			// the catch ends the loop, and the names not yet reached stay unset.
			Field[] fields = Class.forName("com.brilerix.ticommon.tirouter.TiRouteService").getFields();
			
			names = new String[256];
			for (int i = 0; i < fields.length; i++) {
				// Codes are masked to 0..255, so LOG (-1) sits at 255 and RBT (-2) at 254, and
				// get(-1) and get(255) both return LOG.
				if (fields[i] != null) names[(int)fields[i].getByte(null) & 0xFF] = fields[i].getName();
			}
		}catch (Exception e){e.printStackTrace();}
	}
	
	public static String get(int code){
		return names[code & 0xFF];
	}
	
	/**
	 * Returns the unsigned slot, so get("LOG") yields 255, not -1; -1 means no match.
	 */
	public static int get(String name){
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].equals(name)) return i;
		}
		return -1;
	}
}
