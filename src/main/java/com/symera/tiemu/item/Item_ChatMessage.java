/*
 * Holds one chat line: the sender's id and name, the text, a color resource id, and an HTML
 * timestamp span that is fixed when the object is created.
 */
package com.symera.tiemu.item;

import com.brilerix.ticommon.tiutil.TiDateFormatter;

public class Item_ChatMessage {
	public String name;
	public long userId;
	public String message;
	public int color;
	public String time;
	
	public Item_ChatMessage(long userId, String name, String message, int color) {
		this.userId = userId; 
		this.name = name;
		this.message = message;
		this.time = "<font color='#6DE5FF'>" + TiDateFormatter.format(System.currentTimeMillis(), "[HH:mm:ss]") + "</font>";
		this.color = color;
	}
}
