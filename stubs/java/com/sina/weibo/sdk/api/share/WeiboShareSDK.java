/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK): makes the link to the
 * Weibo app. There is no Weibo app here: isWeiboAppInstalled and isWeiboAppSupportAPI answer false and
 * checkEnvironment throws WeiboShareException, unless a test calls setWeiboAppInstalled(true); then
 * sendRequest keeps the request (getLastRequest) and answers true, but nothing is posted and nothing
 * answers. An answer reaches the app only as the Weibo app would send it: an intent read by
 * handleWeiboResponse from the extras "_weibo_resp_errcode" and "_weibo_resp_errstr".
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK {
	private static boolean weiboAppInstalled = false;
	private static SendMultiMessageToWeiboRequest lastRequest;

	/** Test hook: whether a Weibo app is installed. */
	public static void setWeiboAppInstalled(boolean installed) {
		weiboAppInstalled = installed;
	}

	/** Test hook: the last request sendRequest accepted, or null. */
	public static SendMultiMessageToWeiboRequest getLastRequest() {
		return lastRequest;
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra("_weibo_resp_errcode")) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra("_weibo_resp_errcode", 2);
				response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
				handler.onResponse(response);
				return true;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return weiboAppInstalled;
			}

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
				if (!weiboAppInstalled) {
					throw new WeiboShareException("Weibo is not installed!");
				}
				return true;
			}

			@Override
			public boolean registerApp() {
				return weiboAppInstalled;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return weiboAppInstalled;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				if (!weiboAppInstalled) {
					return false;
				}
				lastRequest = request;
				return true;
			}
		};
	}
}
