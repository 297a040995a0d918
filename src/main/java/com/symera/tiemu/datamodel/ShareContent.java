/*
 * Holds share text, url and type, numbered 1 to 4 by TiFieldAnnotation; id is not tagged.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ShareContent {
	
	/**
	 * These two constants are the values type can take; nothing in this class checks that type
	 * holds one of them.
	 */
	public static final int TYPE_SAHRETO_FRIENDS=1;
	public static final int TYPE_INVITE_FRIENDS=2;

	@TiFieldAnnotation(id = 1)
	public String title;
	@TiFieldAnnotation(id = 2)
	public String content;
	@TiFieldAnnotation(id = 3)
	public String url;
	@TiFieldAnnotation(id = 4)
	public int type;
	public int id;
	@Override
	public String toString() {
		return "ShareContent [title=" + title + ", content=" + content
				+ ", url=" + url + ", type=" + type + ", id=" + id + "]";
	}
	
	
}
