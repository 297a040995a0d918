/*
 * Lets the signed-in user view their profile, link a WeChat or QQ account and open the recharge
 * screen. Shared state about the user comes from SymeraUser.getInstance(), and each refresh reads
 * it again. WeChat binding goes through LogonToWeChat, or through a QR page fetched from GameHall
 * when that returns false. QQ binding goes through the Tencent SDK login when SSO is supported, or
 * through a web authorisation page whose script returns user info through a JavaScript bridge.
 * Both paths end in GameHall binding calls, and the "ACTION_USERINFO_UPDATED" local broadcast
 * redraws the views and hides the wait and QR layers.
 */
package com.symera.tiemu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.BindQQModel;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.wxapi.BindWechatCallBack;
import com.symera.tiemu.wxapi.LogonToWeChat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the profile and account binding; the WeChat QR layer, the QQ web page and the wait
 * overlay are shown and hidden by the click handlers, callbacks, the receiver and the back key.
 */
public class ProfileActivity extends Activity {
	
	private static final String TAG = "ProfileActivity";
	
	private ImageView photoImage;
	private TextView nameText;
	private TextView pointsText;
	private Button weixinBindButton;
	private Button qqBindButton;
	private Button rechargeButton;
	private RelativeLayout waitLayout;
	private RelativeLayout qrBgLayout;
	private WebView wechatQrWebView;				//显示二维码的webView
	private LogonToWeChat wechatLogon;		//微信授权登陆
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here touch
	 * views safely.
	 */
	private Handler wechatHandler = new Handler();
	/**
	 * Also main-thread bound; used both for the QQ page task and for hiding the QQ WebView after
	 * the bridge call.
	 */
	private Handler qqHandler = new Handler();
	
	private UserInfo qqUserInfo;
	
	private TiAlertDialog _alert;
	
	//QQ登陆
	public static String mAppid = "YOUR_QQ_APP_ID";
	/**
	 * Static, so one SDK instance is created on first onCreate and reused by later instances of
	 * this screen and by the static initOpenidAndToken.
	 */
	public static Tencent mTencent;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null, so the framework restores no saved view state and every start rebuilds the
		// screen from SymeraUser.
		super.onCreate(null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.activity_profile);
		//显示用户资料
		
		Consts.initImageLoader(this);
		
		// Both outcomes only hide the wait and QR layers; the profile redraw itself comes from the
		// broadcast receiver.
		wechatLogon = new LogonToWeChat(this, new BindWechatCallBack() {
			@Override
			public void onBindSuccess() {
				// 绑定成功
				waitLayout.setVisibility(View.INVISIBLE);
				qrBgLayout.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onBindFailed() {
				// 绑定失败
				waitLayout.setVisibility(View.INVISIBLE);
				qrBgLayout.setVisibility(View.INVISIBLE);
			}
		});
		
		// Guarded so the shared SDK instance survives across activity instances instead of being
		// recreated.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(mAppid, this);
		}
    	
		photoImage = (ImageView) findViewById(R.id.profile_photo_image);
		nameText = (TextView) findViewById(R.id.profile_name_text);
		pointsText = (TextView) findViewById(R.id.profile_points_text);
		weixinBindButton = (Button) findViewById(R.id.profile_bind_weixin_btn);
		qqBindButton = (Button) findViewById(R.id.profile_bind_qq_btn);
		rechargeButton = (Button) findViewById(R.id.profile_recharge_btn);
		waitLayout = (RelativeLayout) findViewById(R.id.profile_wait_framelayout);
		waitLayout.setVisibility(View.INVISIBLE);
		
		qrBgLayout = (RelativeLayout) findViewById(R.id.profile_webview_qr_bg_framelayout);
		wechatQrWebView = (WebView) findViewById(R.id.profile_wechat_qr_webview);
		qrBgLayout.setVisibility(View.INVISIBLE);
		qqQrWebView = (WebView) findViewById(R.id.profile_qq_qr_webview);
		// The QQ page stays hidden until its load reaches 100 percent in loadQqAuthPage.
		qqQrWebView.setVisibility(View.INVISIBLE);
		
		refreshViews();
		
		//注册收取微信信息的广播过滤器
		IntentFilter filter = new IntentFilter("ACTION_USERINFO_UPDATED");
		// _receiver is a field initialiser, so it is already non-null here; onDestroy unregisters
		// it.
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);

		//绑定微信按钮按下
		this.findViewById(R.id.profile_bind_weixin_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (SymeraUser.getInstance() != null) {
					// The same button both unbinds and binds depending on the current bind state,
					// matching the text set in updateBindButtons.
					if (SymeraUser.getInstance().isBinded()) {	//解绑微信账户
						//弹出提示
						_alert = new TiAlertDialog(ProfileActivity.this
								, getString(R.string.alertdialog_alert)
								, getString(R.string.alert_unbind_alert)
								, getString(R.string.profile_bind_logout)
								, getString(R.string.alertdialog_cancel));
						_alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if (dialogInterface != null) {
									TiAlertDialog alert = (TiAlertDialog)dialogInterface;
									// A null isOk means the dialog closed without either button
									// deciding, so nothing happens and _alert is left as is.
									if (alert.isOk == null) return;
									if (alert.isOk) {
										//退出
										GameHall.unBind(new GetDataCallBack<SymeraUser>() {
											
											@Override
											public void onResultOK() {
											}
											
											@Override
											public void onFailed() {
											}
										});
									}
									_alert = null;
								}
							
							}
						});
						_alert.show();
					}else { //绑定微信账户,弹出授权
						// A true return means the WeChat app handles authorisation; the wait
						// overlay stays until onResume or a callback hides it.
						if (wechatLogon.logon()) {
							waitLayout.setVisibility(View.VISIBLE);	
						}
						else {	//手机端没安装微信,从网络获取二维码
							waitLayout.setVisibility(View.VISIBLE);
							GameHall.getWXAuthQRCode(new GetDataCallBack<String>() {
								@Override
								public void onResultOK() {
									// ret is filled by GetDataCallBack before onResultOK; an empty
									// list leaves the wait overlay showing.
									if (ret.size() > 0) {
										// Removing first keeps at most one pending display task if
										// the callback fires more than once.
										wechatHandler.removeCallbacks(showQrTask);
										wechatHandler.post(showQrTask);
									}
								}
								
								@Override
								public void onFailed() {
								}
								
								//在主线程里显示微信二维码
								private Runnable showQrTask = new Runnable() {
									@Override
									public void run() {
										//加载网络二维码
										String urlString = ret.get(0);
										showWechatQr(urlString);
									}
								};
								
							});
						}
					}
				
				}
			}
		});
		
		//绑定QQ按钮按下
		this.findViewById(R.id.profile_bind_qq_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the SDK login when supported; otherwise fetches an authorisation page URL
				// and loads it in the QQ WebView.
				if (isSsoLoginSupported()) {
					//启动QQ授权登陆
					startQqLogin();
					waitLayout.setVisibility(View.VISIBLE);
				}else {
					//手机端没安装手Q,从网络获取二维码
					GameHall.getQQAuthUrl(new GetDataCallBack<String>() {
						@Override
						public void onResultOK() {
							// Only the first returned string is used, posted to the main thread
							// because the callback thread is not shown to be the UI thread.
							if (ret.size() > 0) {
								qqHandler.removeCallbacks(showAuthPageTask);
								qqHandler.post(showAuthPageTask);
							}
						}
						
						@Override
						public void onFailed() {
						}
						
						//在主线程里加载qq授权登陆页面
						private Runnable showAuthPageTask = new Runnable() {
							@Override
							public void run() {
								//加载网络二维码
								String urlString = ret.get(0);
								loadQqAuthPage(urlString);
							}
						};
						
					});
				}
			}
		});
		
		//充值按钮按下
		this.rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recharge is allowed only for a bound account; unbound users get a toast, and a
				// null user does nothing.
				if (SymeraUser.getInstance() != null) {
					if (SymeraUser.getInstance().isBinded()) {
						Intent intent = new Intent(ProfileActivity.this, ProductActivity.class);
						ProfileActivity.this.startActivity(intent);
					} else {
						Toast.makeText(ProfileActivity.this, getString(R.string.profile_bind_alert), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	}
	
	//刷新视图
	private void refreshViews() {
		
		// Order is display-only; each helper reads SymeraUser again and does nothing when it is
		// null.
		updateAvatar();
		updateName();
		updatePoints();
		updateBindButtons();
		
	}
	
	//显示微信二维码
	private void showWechatQr (String urlString) {
		wechatQrWebView = (WebView) findViewById(R.id.profile_wechat_qr_webview);
		// The string is passed as the page's HTML content, not as an address, so the QR comes from
		// whatever markup the server returned.
		wechatQrWebView.loadData(urlString, "text/html", "UTF-8");
		wechatQrWebView.clearCache(true);
		wechatQrWebView.getSettings().setJavaScriptEnabled(true);
		wechatQrWebView.setHorizontalScrollBarEnabled(false);
		wechatQrWebView.setVerticalScrollBarEnabled(false);
		// Keeps any link followed from the QR page inside this WebView rather than handing it to a
		// browser.
		wechatQrWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		//显示二维码
		qrBgLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Declared here but assigned in onCreate before any click can reach loadQqAuthPage or
	 * onKeyDown.
	 */
	private WebView qqQrWebView;

	//加载QQ授权页面
	private void loadQqAuthPage(String url) {
        //修改useragent设置访问模式
        WebSettings webSettings = qqQrWebView.getSettings();
        String userAgent=webSettings.getUserAgentString();
        // A desktop browser user agent is set so the authorisation server serves its desktop-mode
        // page.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36");
        //禁用H5页面缓存
        qqQrWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);   
        // Cache, form data, history and every cookie are cleared so no earlier QQ session is
        // reused and the user must authorise again.
        qqQrWebView.clearCache(true);
        qqQrWebView.clearFormData();
        qqQrWebView.clearHistory();
        CookieManager.getInstance().removeAllCookie();
        
		// Exposes UserInterface.setUserInfo to page script under the name "UserInterface"; this is
		// how the web flow returns user info.
		qqQrWebView.addJavascriptInterface(new UserInterface(), "UserInterface");
		qqQrWebView.getSettings().setJavaScriptEnabled(true);  
		// Captured once from the initial URL; later navigations are compared with it by host only,
		// so any path on that host stays in the WebView.
		final String authHost = Uri.parse(url).getHost();
        qqQrWebView.setWebViewClient(new WebViewClient() {        
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                        String url) {
                        // Only the authorisation page's host reaches the bridge; other links open in the browser.
                        if (TextUtils.equals(Uri.parse(url).getHost(), authHost))
                            view.loadUrl(url); 
                        else
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                }
        });
        // The page becomes visible and the wait overlay hides only when progress reaches 100, so
        // partial loads stay behind the overlay.
        qqQrWebView.setWebChromeClient(new WebChromeClient(){
        	//回调，超文本页面载入加载进度
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		if (newProgress == 100) {
        			qqQrWebView.setVisibility(View.VISIBLE);
                	waitLayout.setVisibility(View.INVISIBLE); 
        		}
        		super.onProgressChanged(view, newProgress);
        	}
        });

		qqQrWebView.loadUrl(url);

        //显示等待提示
        waitLayout.setVisibility(View.VISIBLE);  
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the WeChat app lands here, so pending WeChat user info is requested and
		// the wait overlay is hidden.
		wechatLogon.getUserinfo();
		waitLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the QQ page, then the WeChat QR layer, consuming the key each time;
		// only with neither showing does the activity handle back normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			//等于返回键时如果授权页面或二维码正在显示，就撤销然后直接返回
			if (qqQrWebView.getVisibility() == View.VISIBLE) {
				waitLayout.setVisibility(View.INVISIBLE);
				qqQrWebView.setVisibility(View.INVISIBLE);
				return true;
			} else if (qrBgLayout.getVisibility() == View.VISIBLE) {
				waitLayout.setVisibility(View.INVISIBLE);
				qrBgLayout.setVisibility(View.INVISIBLE);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the local broadcast manager drops its
		// reference to this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request and result code pair is forwarded to the SDK, which then calls
		// qqLoginListener.
		if (requestCode == 10100 &&
				resultCode == 10101) {
			Tencent.handleResultData(data, qqLoginListener);
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/********************************    交互    ****************************************/
	//更新头像
	private void updateAvatar() {
		if (SymeraUser.getInstance() != null) {
			if (SymeraUser.getInstance().isBinded()) {
				String headImgURLString = SymeraUser.getInstance().headimgurl;
				// A bound user without an avatar URL keeps whatever image was already shown.
				if (headImgURLString != null) {
					ImageLoader.getInstance().displayImage(headImgURLString, photoImage, Consts.PLAYERIMGOPTION);
				}
			}else {
				// Cancelling first stops a still-running download from replacing the default icon
				// after an unbind.
				ImageLoader.getInstance().cancelDisplayTask(photoImage);
				photoImage.setImageResource(R.drawable.ic_launcher);
			}

			
		}
	}
	
	//显示用户昵称
	private void updateName () {
		if (SymeraUser.getInstance() != null) {
			nameText.setText(SymeraUser.getInstance().getNickName());
		}
	}
	
	//显示点数信息
	private void updatePoints () {
		if (SymeraUser.getInstance() != null) {
			if (SymeraUser.getInstance().isBinded()) 
				pointsText.setText(getString(R.string.profile_point_balance) + SymeraUser.getInstance().point);
			else
				pointsText.setText(getString(R.string.profile_point_balance)+SymeraUser.getInstance().point);
		}
	}
	
	//更新绑定按钮
	private void updateBindButtons () {
		if (SymeraUser.getInstance() != null) {
			// A bound account shows the logout text on the WeChat button and hides QQ binding
			// entirely.
			if (SymeraUser.getInstance().isBinded()) {
				weixinBindButton.setText(getString(R.string.profile_bind_logout));
				qqBindButton.setVisibility(View.GONE);
			} else {
				weixinBindButton.setText(getString(R.string.profile_bind_wechat));
				qqBindButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//接收用户信息更新的广播接收器在这里实现
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes from SymeraUser and hides the wait and QR layers; QqLoginListener sends
			// this action on error or cancel so the overlay clears.
			if (intent.getAction().equals("ACTION_USERINFO_UPDATED")) {
				//显示登录用户的头像,姓名和点数
				refreshViews();
				//隐藏等待提示和二维码
				waitLayout.setVisibility(View.INVISIBLE);
				qrBgLayout.setVisibility(View.INVISIBLE);
			}
		}
		
	};
	
	
	/********************************    QQ    ****************************************/
	public class UserInterface {
		
		/**
		 * Called by page script, which runs on a WebView thread rather than the main thread, hence
		 * the posted hide below.
		 */
		@JavascriptInterface
		public void setUserInfo(final String info) {
			try {
				// Malformed JSON skips binding but still reaches the finally block, so the page is
				// hidden either way.
				JSONObject userInfo = new JSONObject(info);
				bindQqAccount(userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Hides the QQ page 100 ms later on the main thread, whether or not parsing
				// succeeded.
				qqHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						qqQrWebView.setVisibility(View.INVISIBLE);
					}
				}, 100);
			}
		}
	}
	
	private boolean isSsoLoginSupported() {
		// Relies on mTencent having been created in onCreate.
		return mTencent.isSupportSSOLogin(this);
	}
	
    /**
     * Subclass supplying the success hook: store the token first so the session is valid before
     * fetchQqUserInfo checks it.
     */
    IUiListener qqLoginListener = new QqLoginListener() {
        @Override
        protected void onAuthResult(JSONObject json) {
            initOpenidAndToken(json);
            fetchQqUserInfo();
        }
    };
    
    /**
     * Any missing key throws and is caught, leaving the SDK unchanged; e.g.
     * {"access_token":"a","expires_in":"","openid":"o"} sets nothing because expires_in is empty.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
	private void startQqLogin() {
		//先注销上次的授权
		mTencent.logout(this);
        // Logging out first clears the previous authorisation so this login asks again; "all" is
        // the requested permission scope.
        mTencent.login(this, "all", qqLoginListener);
	}
	
	private void fetchQqUserInfo() {
        // Skipped entirely when the session is not valid, for example when initOpenidAndToken
        // stored nothing.
        if (mTencent != null && mTencent.isSessionValid()) {
        	IUiListener listener = new IUiListener() {
        		
                @Override
                public void onError(UiError e) {

                }

				@Override
				public void onComplete(Object response) {
					JSONObject userInfo = (JSONObject) response;
					bindQqAccount(userInfo);
				}

				@Override
				public void onCancel() {
					
				}   
            };
            // Built from the token stored by initOpenidAndToken and kept in a field while the
            // request is running.
            qqUserInfo = new UserInfo(this, mTencent.getQQToken());
            qqUserInfo.getUserInfo(listener);
            
        }
	}
	    
	private void bindQqAccount (JSONObject userInfo) {
		try {
			BindQQModel qqModel = new BindQQModel();
			// Starts from the SDK's token and openid; on the web path these may be whatever the
			// SDK last held.
			qqModel.accesstoken = mTencent.getAccessToken();
			qqModel.openid = mTencent.getOpenId();
			// isNull is true for absent or JSON null keys, so only present values override, e.g.
			// an "openid" in the page's JSON replaces the SDK one.
			if (!userInfo.isNull("openid")) qqModel.openid = userInfo.getString("openid");
			if (!userInfo.isNull("nickname")) qqModel.nickname = userInfo.getString("nickname");
			if (!userInfo.isNull("figureurl_qq_2")) qqModel.headimgurl = userInfo.getString("figureurl_qq_2");
			if (!userInfo.isNull("city")) qqModel.city = userInfo.getString("city");
			if (!userInfo.isNull("province")) qqModel.province = userInfo.getString("province");
			if (!userInfo.isNull("country")) qqModel.country = userInfo.getString("country");
			if (!userInfo.isNull("gender")) qqModel.sex = userInfo.getString("gender");
			
			//调用绑定接口
			GameHall.bindQQ(qqModel, new GetDataCallBack<SymeraUser>() {
				@Override
				public void onResultOK() {
					// Feedback goes through the application object, so it still shows if this
					// activity has been closed.
					TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.bind_success));
				}
				
				@Override
				public void onFailed() {
					TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.bind_failed));
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    private class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        	// A null or empty response counts as failure; anything else shows success before
        	// onAuthResult runs.
        	if (response == null) {
        		Toast.makeText(ProfileActivity.this, getString(R.string.profile_qq_bind_false), Toast.LENGTH_SHORT).show();
              return;
            }
            final JSONObject json = (JSONObject) response;
            if (null != json && json.length() == 0) {
            	Toast.makeText(ProfileActivity.this, getString(R.string.profile_qq_bind_false), Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(ProfileActivity.this, getString(R.string.profile_qq_bind_success), Toast.LENGTH_SHORT).show();
            onAuthResult(json);
        }

        @Override
        public void onError(UiError e) {
        	// Broadcasting the update action makes _receiver refresh the views and hide the wait
        	// overlay after a failed login.
        	Intent intent = new Intent("ACTION_USERINFO_UPDATED");
			LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(intent);
        	Toast.makeText(ProfileActivity.this, getString(R.string.profile_qq_bind_false), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
			// Same reset as onError so a cancelled login does not leave the wait overlay showing.
			Intent intent = new Intent("ACTION_USERINFO_UPDATED");
			LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(intent);
        	Toast.makeText(ProfileActivity.this, getString(R.string.profile_qq_bind_cancel), Toast.LENGTH_SHORT).show();
        }

        /**
         * No-op by default; qqLoginListener overrides it to store the token and fetch user info.
         */
        protected void onAuthResult(JSONObject json) {
        	
        }
    }

}
