/*
 * Stand-in for the Tencent QQ SDK (com.tencent.connect.UserInfo): fetching the QQ profile of a
 * signed-in user. The QQ servers are not reachable here, so the request answers onCancel.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		listener.onCancel();
	}
}
