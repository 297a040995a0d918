package com.symera.tiemu.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares a web link with title, description and a thumbnail of a picture (the app icon when there
 * is none) to a WeChat chat or to Moments, through the WeChat app. WXEntryActivity gets the answer.
 */
public class SendToWeChat {
	private static final int THUMB_SIZE = 150;

	private Context context;
	private IWXAPI api;

	public SendToWeChat(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(context, LogonToWeChat.APP_ID, true);
		api.registerApp(LogonToWeChat.APP_ID);
	}

	public void shareToWeChat(String title, String description, String imgPath, String url, boolean moments) {
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, R.string.profile_install_wechat, Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		Bitmap bitmap = imgPath != null ? BitmapFactory.decodeFile(imgPath) : null;
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}
		msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = moments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
