/*
 * Saves a Weibo access token with its expiry time in private SharedPreferences and reads it back
 * as a new token object.
 */
package com.symera.tiemu.sinaapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token and its expiry time in the app's SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// apply() updates the in-memory preferences at once and writes to disk later, so a read
		// made right after this one already sees the new token.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_ACCESS_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
				.apply();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		// A token that was never saved reads back as an empty token with expiry 0, not as null, so
		// callers must check whether it is still valid.
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
