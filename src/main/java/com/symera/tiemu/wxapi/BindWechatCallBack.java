package com.symera.tiemu.wxapi;

/**
 * Told on the main thread how binding the user to a WeChat account ended.
 */
public interface BindWechatCallBack {
	void onBindSuccess();

	void onBindFailed();
}
