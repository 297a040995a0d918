package com.symera.tiemu.wxapi;

import android.app.Activity;

import com.symera.tiemu.datamodel.BindWXModel;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Binds the user to a WeChat account through the WeChat app. logon() asks WeChat for a sign-in;
 * WXEntryActivity keeps the authorisation code WeChat answers with; getUserinfo(), called when the
 * screen shows again, trades that code at WeChat for the access token, open id and union id and
 * binds them on the game hall server. The callback hears the outcome on the main thread.
 */
public class LogonToWeChat {
	static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String APP_SECRET = "YOUR_WX_APP_SECRET";
	private static final String TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

	/** The code of the last WeChat sign-in, kept by WXEntryActivity until getUserinfo uses it. */
	static String authCode;

	private Activity activity;
	private BindWechatCallBack callBack;
	private IWXAPI api;

	public LogonToWeChat(Activity activity, BindWechatCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
		api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
	}

	/**
	 * false when WeChat is not installed or did not take the request.
	 */
	public boolean logon() {
		if (!api.isWXAppInstalled()) {
			return false;
		}
		api.registerApp(APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		return api.sendReq(req);
	}

	public void getUserinfo() {
		final String code = authCode;
		if (code == null) {
			return;
		}
		authCode = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BindWXModel model = new BindWXModel();
				try {
					JSONObject json = new JSONObject(httpGet(TOKEN_URL + "?appid=" + APP_ID + "&secret=" + APP_SECRET
							+ "&code=" + URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code"));
					model.accesstoken = json.getString("access_token");
					model.openid = json.getString("openid");
					model.unionid = json.optString("unionid", null);
				} catch (Exception e) {
					e.printStackTrace();
					report(false);
					return;
				}
				GameHall.bindWechat(model, new GetDataCallBack<SymeraUser>() {
					@Override
					public void onResultOK() {
						report(true);
					}

					@Override
					public void onFailed() {
						report(false);
					}
				});
			}
		}).start();
	}

	private void report(final boolean success) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (success) {
					callBack.onBindSuccess();
				} else {
					callBack.onBindFailed();
				}
			}
		});
	}

	private static String httpGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
