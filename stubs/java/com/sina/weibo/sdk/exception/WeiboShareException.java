/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.exception.WeiboShareException): the share
 * environment is not usable (e.g. no Weibo app).
 */
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends WeiboException {
	public WeiboShareException(String message) {
		super(message);
	}
}
