/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg.SendMessageToWX): sharing a message to a
 * WeChat chat or to Moments.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
