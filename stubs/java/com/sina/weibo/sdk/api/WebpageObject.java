/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.api.WebpageObject): a web link card of a Weibo
 * post, with a thumbnail.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;
	public Bitmap thumbImage;

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
