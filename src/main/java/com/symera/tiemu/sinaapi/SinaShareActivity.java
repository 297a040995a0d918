/*
 * Shares a stored piece of content to Weibo through the Weibo SDK as soon as the activity is
 * created. onCreate loads the content and builds the auth and share APIs. ShareToWeibo then checks
 * that the Weibo app is installed, and either sends right away with a stored valid token or first
 * runs single sign-on, whose result reaches AuthListener through onActivityResult. Sending passes
 * through shareToWeibo, sendMessage and sendMultiMessage. The Weibo app's reply arrives as an
 * intent and ends in onResponse.
 */
package com.symera.tiemu.sinaapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.ShareContent;
import com.symera.tiemu.db.ShareContentProvider;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.utils.Utility;

public class SinaShareActivity extends Activity implements IWeiboHandler.Response{
	
	/**
	 * Set only while single sign-on is pending; onActivityResult forwards the result to it once
	 * and then clears it.
	 */
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeiboAuth;
	private IWeiboShareAPI mWeiboShareAPI;
	private Oauth2AccessToken mAccessToken;
	/**
	 * Row 1 from ShareContentProvider: its content is a format string for the post text, its url
	 * becomes the webpage action URL and its title the webpage default text.
	 */
	private ShareContent mShareContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				                  WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.setContentView(R.layout.activity_sina_share);
		
		mShareContent=ShareContentProvider.getContents(1);
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,"YOUR_WEIBO_APP_KEY"); 
        
        // The share flow starts on every creation; when savedInstanceState is present, the launch
        // intent is also handed to the SDK so a reply carried there reaches onResponse.
        ShareToWeibo();
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}	
        
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
	     if (mSsoHandler != null) {
	            // The SDK passes the SSO activity result on to AuthListener; clearing the handler
	            // keeps later activity results from being routed to it again.
	            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	            mSsoHandler = null; 
	     }
	  }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replies from the Weibo app arrive as new intents to this existing activity; the SDK
		// parses them and calls onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse response) {
		// 0: ok, 1: canceled, 2: failed
		switch (response.errCode) {
		   case 0:
			   Toast.makeText(this, R.string.weibo_share_success, Toast.LENGTH_LONG).show();
			   break;
		   case 1:
			   Toast.makeText(this, R.string.weibo_share_canceled, Toast.LENGTH_LONG).show();
			   break;
		   case 2:
			   Toast.makeText(this, this.getString(R.string.weibo_share_failed)
					   +"Error Message: " + response.errMsg,
					   Toast.LENGTH_LONG).show();
			   break;
		}
		// Finishes for every errCode, including codes other than 0, 1 and 2, which show no toast.
		this.finish();
	}

	private boolean checkSinaIsInstall() {
		return mWeiboShareAPI.isWeiboAppInstalled();
	}

	private boolean checkAccessToken() {
        // Reads the last token saved by AccessTokenKeeper; its validity decides between sending
        // directly and logging in first.
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        return mAccessToken.isSessionValid();
	}
	
	/**
	 * Entry point of the flow; shareToWeibo, which differs only in letter case, does the actual
	 * sending once a valid token exists.
	 */
	private void ShareToWeibo() {
		if(checkSinaIsInstall()) {
			if(checkAccessToken()) {
				shareToWeibo();
			}
			else {
				logonToWeibo();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.weibo_uninstalled), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	private void logonToWeibo() {
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
        mSsoHandler.authorize(new AuthListener());
	}

	/**
	 * Only a valid parsed token is saved and leads on to sharing; every other outcome shows a
	 * toast and finishes the activity.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(SinaShareActivity.this, mAccessToken);
				Toast.makeText(SinaShareActivity.this, R.string.weibo_logon_success,
						Toast.LENGTH_SHORT).show();
				shareToWeibo();
			}
			else {
				Toast.makeText(SinaShareActivity.this, R.string.weibo_logon_failed,
						Toast.LENGTH_LONG).show();
				SinaShareActivity.this.finish();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(SinaShareActivity.this, R.string.weibo_logon_canceled,
					Toast.LENGTH_LONG).show();
			SinaShareActivity.this.finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(SinaShareActivity.this, R.string.weibo_logon_exception,
					Toast.LENGTH_LONG).show();
			SinaShareActivity.this.finish();
		}
	}
	
	private void shareToWeibo() {
		try {
			// checkEnvironment(true) can throw WeiboShareException, which is handled below; if it
			// returns false, nothing is sent and no toast or finish follows.
			if (mWeiboShareAPI.checkEnvironment(true)) {
				mWeiboShareAPI.registerApp();
				sendMessage();
			}
		}
		catch (WeiboShareException e) {
			e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            this.finish();
		}
	}
	
	private void sendMessage() {
		// Without API support in the installed Weibo app, the multi-message request is not
		// attempted.
		if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            sendMultiMessage();
		}
		else {
			Toast.makeText(this, R.string.weibo_not_support_api_hint,
					Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	private void sendMultiMessage() {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.textObject = getTextObj();
        weiboMessage.imageObject = getImageObj();
        weiboMessage.mediaObject = getWebpageObj();
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction identifier.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
	}
	
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		// content is a format string with the game-name extra as its argument, so "%s" with extra
		// "Chess" yields "Chess", and a missing extra formats as "null".
		textObject.text=String.format(mShareContent.content,getIntent().getStringExtra("weibosharegamename"));
		return textObject;
	}
	
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		// The extra is read as a file path to a saved picture; without it, the launcher icon is
		// shared instead.
		String savedPicName=getIntent().getStringExtra("weiboshareurl");
		Bitmap bitmap=null;
		if(savedPicName!=null) 
			bitmap=BitmapFactory.decodeFile(savedPicName);
		else 
			bitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);
		imageObject.setImageObject(bitmap);
		return imageObject;
	}
	
	private WebpageObject getWebpageObj() {
		WebpageObject webPageObj= new WebpageObject();
		webPageObj.identify = Utility.generateGUID();
		webPageObj.title = '#'+this.getString(R.string.app_name)+'#';
		webPageObj.description = this.getString(R.string.app_name);
		webPageObj.setThumbImage(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher));
		webPageObj.actionUrl = mShareContent.url;
		webPageObj.defaultText = mShareContent.title;
		return webPageObj;
	}
}
