/*
 * Formats epoch milliseconds and parses date strings with SimpleDateFormat instances: a default
 * one built from the configured pattern, and others cached per pattern string. SimpleDateFormat is
 * not thread-safe, so every use synchronizes. The default instance is guarded by the synchronized
 * method, and each cached instance is locked on itself.
 */
package com.brilerix.ticommon.tiutil;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

public class TiDateFormatter {
    private static String pattern = "yyyy-MM-dd HH:mm";
    private static SimpleDateFormat defaultFormat = new SimpleDateFormat(pattern);
    private static ConcurrentHashMap<String, SimpleDateFormat> formatCache = new ConcurrentHashMap<String, SimpleDateFormat>();
    
	/**
	 * Replaces the default pattern, for example with yyyy-MM-dd, which changes the output of later
	 * format(long) calls.
	 */
	public static void initialize(String pattern) {
		TiDateFormatter.pattern = pattern;
		defaultFormat = new SimpleDateFormat(TiDateFormatter.pattern);
	}

    public static synchronized String format(long mills) {
    	return defaultFormat.format(mills);
    }

	public static String format(long mills, String formatStr) {
        SimpleDateFormat dateFormat = formatCache.get(formatStr);
        if (dateFormat == null) {
        	dateFormat = new SimpleDateFormat(formatStr);
        	formatCache.put(formatStr, dateFormat);
        }
        
    	synchronized (dateFormat) {
    		return dateFormat.format(mills);
    	}
    }

    public static long getTimeFromStr(String formateStr, String dateStr) throws Exception{
        SimpleDateFormat dateFormat = formatCache.get(formateStr);
        
        if (dateFormat == null) {
        	dateFormat = new SimpleDateFormat(formateStr);
        	formatCache.put(formateStr, dateFormat);
        }
        
        synchronized (dateFormat) {
        	// Throws ParseException when dateStr does not match the pattern.
        	return dateFormat.parse(dateStr).getTime();
        }
    }
    
}
