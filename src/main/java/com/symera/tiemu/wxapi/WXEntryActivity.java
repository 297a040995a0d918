package com.symera.tiemu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Started by the WeChat app with its answer to a sign-in (LogonToWeChat) or a share (SendToWeChat).
 * A granted sign-in leaves its code for LogonToWeChat.getUserinfo; a cancelled or denied one
 * is shown as a toast. It finishes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		boolean auth = resp instanceof SendAuth.Resp;
		if (resp.errCode == 0) {
			if (auth) {
				LogonToWeChat.authCode = ((SendAuth.Resp) resp).code;
			}
		} else if (resp.errCode == -2) {
			Toast.makeText(this, auth ? R.string.wx_user_cancel : R.string.wx_share_cancel, Toast.LENGTH_SHORT).show();
		} else if (resp.errCode == -4) {
			Toast.makeText(this, auth ? R.string.wx_auth_denied : R.string.wx_share_denied, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
