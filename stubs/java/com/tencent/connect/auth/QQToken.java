/*
 * Stand-in for the Tencent QQ SDK (com.tencent.connect.auth.QQToken): the app id, access token and
 * open id of a QQ sign-in.
 */
package com.tencent.connect.auth;

public class QQToken {
	public final String appId;
	public final String accessToken;
	public final String openId;

	public QQToken(String appId, String accessToken, String openId) {
		this.appId = appId;
		this.accessToken = accessToken;
		this.openId = openId;
	}
}
