/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq): a request sent to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
	public String transaction;
}
