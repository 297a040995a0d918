/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPIEventHandler): receives the WeChat
 * app's answers that IWXAPI.handleIntent reads from an entry activity's intent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
