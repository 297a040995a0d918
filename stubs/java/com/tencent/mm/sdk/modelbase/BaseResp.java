/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseResp): the WeChat app's answer to a
 * request; errCode 0 ok, -2 cancelled by the user, -4 denied, other values failed.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
