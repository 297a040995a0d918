/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.auth.Oauth2AccessToken): a Weibo access token
 * and the time (ms) it expires; valid while it is not empty and not expired.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		if (values != null) {
			accessToken.setToken(values.getString("access_token", ""));
			String expiresIn = values.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) {
				accessToken.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
			}
		}
		return accessToken;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
