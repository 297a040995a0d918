/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.api.share.IWeiboShareAPI): the app's link to the
 * Weibo app. See WeiboShareSDK for how the stand-in answers.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

	boolean isWeiboAppInstalled();

	boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

	boolean registerApp();

	boolean isWeiboAppSupportAPI();

	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
