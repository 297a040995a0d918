/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): a Weibo post of text,
 * picture and web link.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
