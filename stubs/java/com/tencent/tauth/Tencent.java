/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent): QQ sign-in. There is no QQ app here,
 * so isSupportSSOLogin answers false and login answers onCancel, unless a test calls
 * setSupportSSOLogin(true) (login still cancels: a test delivers a sign-in result itself through
 * onActivityResult -> handleResultData with the JSON answer in the "key_response" extra).
 * The access token and open id are kept as set by the app.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static boolean supportSSOLogin = false;

	private final String appId;
	private String accessToken;
	private String openId;
	private long expiresTime;

	/** Test hook: whether a QQ app that can sign in is installed. */
	public static void setSupportSSOLogin(boolean support) {
		supportSSOLogin = support;
	}

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSupportSSOLogin(Activity activity) {
		return supportSSOLogin;
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
		expiresTime = 0;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onCancel();
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expiresTime;
	}

	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public QQToken getQQToken() {
		return new QQToken(appId, accessToken, openId);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public static boolean handleResultData(Intent data, IUiListener listener) {
		String response = data == null ? null : data.getStringExtra("key_response");
		if (response == null) {
			listener.onCancel();
			return false;
		}
		try {
			listener.onComplete(new JSONObject(response));
		} catch (JSONException e) {
			listener.onError(new UiError(-4, e.getMessage(), response));
		}
		return true;
	}
}
