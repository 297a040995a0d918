package com.symera.tiemu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Started by the WeChat app with the result of a payment. Broadcasts ACTION_START_WX_PAY when it
 * starts, then ACTION_FINISH_WX_PAY with the int extra "wxpayresult" = WeChat's errCode (0 paid,
 * -1 failed, -2 cancelled), and finishes. Points themselves come only from the server.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_START_WX_PAY"));
		api = WXAPIFactory.createWXAPI(this, LogonToWeChat.APP_ID, true);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent("ACTION_FINISH_WX_PAY");
		intent.putExtra("wxpayresult", resp.errCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
