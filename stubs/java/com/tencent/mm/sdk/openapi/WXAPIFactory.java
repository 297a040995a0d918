/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): makes the IWXAPI link to the
 * WeChat app. There is no WeChat app here: isWXAppInstalled answers false and sendReq sends nothing
 * and answers false, unless a test calls setWXAppInstalled(true); then sendReq keeps the request
 * (getLastReq) and answers true, but no payment, sign-in or share happens and nothing answers.
 * An answer reaches the app only as the WeChat app would send it: an intent to an entry activity,
 * read by handleIntent from the extras "_wxapi_command_type" (1 sign-in, 2 share, 5 pay),
 * "_wxapi_baseresp_errcode" (missing = -2, cancelled) and, for sign-in, "_wxapi_sendauth_resp_token"
 * (the authorisation code).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	private static boolean wxAppInstalled = false;
	private static BaseReq lastReq;

	/** Test hook: whether a WeChat app is installed. */
	public static void setWXAppInstalled(boolean installed) {
		wxAppInstalled = installed;
	}

	/** Test hook: the last request sendReq accepted, or null. */
	public static BaseReq getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			@Override
			public boolean registerApp(String appId) {
				return wxAppInstalled;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!wxAppInstalled) {
					return false;
				}
				lastReq = req;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				int type = intent == null ? 0 : intent.getIntExtra("_wxapi_command_type", 0);
				BaseResp resp;
				if (type == 1) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
					resp = auth;
				} else if (type == 2 || type == 5) {
					resp = new BaseResp();
				} else {
					return false;
				}
				resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -2);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
