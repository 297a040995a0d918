/*
 * Shows one product and lets the user pay for it through WeChat or Alipay, picked by the "IsWXPay"
 * extra, which defaults to WeChat. On creation it decodes the product, fills the points, price and
 * icon labels, and asks GameHall for a QR order. For WeChat that order becomes a bitmap drawn from
 * a code URL; for Alipay it is HTML loaded into a WebView. The recharge button requests a second
 * order and starts in-app payment. WeChat uses a signed PayReq and reports back through a local
 * broadcast, while Alipay runs PayTask on a worker thread and hands the result to a static
 * handler. The static Instance and payWaitingLayout let that handler reach the live activity, and
 * onDestroy clears Instance.
 */
package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.symera.tiemu.R;
import com.symera.tiemu.alipay.PayResult;
import com.symera.tiemu.alipay.SignUtils;
import com.symera.tiemu.datamodel.AliPayOrderReq;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.datamodel.WXOrderInfo;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.wxapi.RandomStringGenerator;
import com.symera.tiemu.wxapi.Signature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class ProductDetailActivity extends Activity {

	/**
	 * Used both to create the WeChat API object and to register it again before each payment
	 * request.
	 */
	private static final String APP_ID = "YOUR_WX_APP_ID"; // 微信APP_ID

	private ImageView productIcon;
	private ImageView qrImage;
	private TextView pointsText;
	private TextView moneyText;
	private Button rechargeButton;
	private TextView qrAlertText;
	private WebView qrWebView;
	/**
	 * Static so the static mHandler can hide the waiting overlay without holding an activity;
	 * assigned in onCreate.
	 */
	private static RelativeLayout payWaitingLayout;
	private TextView payWaitingText;

	private PayReq payReq;
	private IWXAPI WXapi;

	/**
	 * Refers to the current activity from onCreate until onDestroy; while it is null, mHandler
	 * still hides the overlay but drops the Alipay result.
	 */
	protected static ProductDetailActivity Instance;
	private boolean isWxPay;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the base class restores no saved view
		// state when the activity is recreated.
		super.onCreate(null);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.activity_productdetail);
		Instance = this;

		Intent intent = getIntent();
		// The product arrives as a byte array under "selectedproduct"; this decoded object feeds
		// both order requests and the labels filled at the end of onCreate.
		final ProductOuter product = TiObjectConverter.getObject(ProductOuter.class, intent.getByteArrayExtra("selectedproduct"));
		isWxPay = intent.getBooleanExtra("IsWXPay", true);

		productIcon = (ImageView) findViewById(R.id.product_detail_icon);
		qrImage = (ImageView) findViewById(R.id.product_detail_qr);
		pointsText = (TextView) findViewById(R.id.product_detail_points);
		moneyText = (TextView) findViewById(R.id.product_detail_money);
		rechargeButton = (Button) findViewById(R.id.product_detail_recharge_btn);
		qrAlertText = (TextView) findViewById(R.id.product_detail_qr_alert);
		qrWebView = (WebView) findViewById(R.id.product_detail_qr_webview);
		payWaitingLayout = (RelativeLayout) findViewById(R.id.pay_waiting_layout);
		payWaitingText = (TextView) findViewById(R.id.pay_waiting_text);
		payWaitingText.setText(R.string.wx_pay_waiting);
		payWaitingLayout.setVisibility(View.INVISIBLE);

		if (isWxPay) {
			qrWebView.setVisibility(View.GONE);
			qrAlertText.setText(getString(R.string.product_detail_qr_wx_alert));
			rechargeButton.setText(getString(R.string.product_pay_wechat));

			// Both actions update the stored result code, but only ACTION_FINISH_WX_PAY changes
			// the UI; the receiver is registered only on this WeChat path.
			IntentFilter filter = new IntentFilter("ACTION_START_WX_PAY");
			filter.addAction("ACTION_FINISH_WX_PAY");
			LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);
			payReq = new PayReq();
			WXapi = WXAPIFactory.createWXAPI(this, APP_ID, true);

			// request wx pay order info
			requestWxPay(product);
		} else {
			qrImage.setVisibility(View.GONE);
			qrAlertText.setText(getString(R.string.product_detail_qr_alipay_alert));
			rechargeButton.setText(getString(R.string.product_pay_alipay));

			// The callback's result list ret is read inside the runnable when it runs, and only
			// its first entry is used as the HTML page.
			GameHall.orderProductByAlipayQRCode(product, new GetDataCallBack<String>() {
				private Runnable loadHtmlRunnable = new Runnable() {
					@Override
					public void run() {
						String qrCodeHtml = ret.get(0);
						loadQrCodeHtml(qrCodeHtml);
					}
				};

				@Override
				public void onResultOK() {
					if (ret.size() > 0) {
						// Removing before posting leaves at most one pending load on _handler if
						// results arrive again before the first load runs.
						_handler.removeCallbacks(loadHtmlRunnable);
						_handler.post(loadHtmlRunnable);
					} else {
						Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailed() {
					Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
				}
			});

		}

		// pay order click listener
		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isWxPay) {
					// Checked before the overlay is shown, so a missing WeChat app only produces a
					// toast.
					if (!WXapi.isWXAppInstalled()) {
						Toast.makeText(ProductDetailActivity.this, getString(R.string.profile_install_wechat), Toast.LENGTH_SHORT).show();
						return;
					}

					payWaitingLayout.setVisibility(View.VISIBLE);

					// Passes false where the QR request in requestWxPay passes true; the first
					// returned order is signed locally and sent straight to WeChat.
					GameHall.orderProductByWX(false, product, new GetDataCallBack<WXOrderInfo>() {
						@Override
						public void onResultOK() {
							if (ret.size() > 0) {
								WXOrderInfo wxOrderInfo = ret.get(0);
								fillWxPayRequest(wxOrderInfo);
								sendWxPayRequest();
							} else {
								Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailed() {
							Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					payWaitingLayout.setVisibility(View.VISIBLE);

					// The first returned order carries the fields and RSA key that
					// startAliPayPayment signs and submits.
					GameHall.orderProductByAlipay(product, new GetDataCallBack<AliPayOrderReq>() {
						@Override
						public void onResultOK() {
							if (ret.size() > 0) {
								AliPayOrderReq aliPayOrderReq = ret.get(0);
								startAliPayPayment(aliPayOrderReq);
							} else {
								Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailed() {
							Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		String pointAndUnitText = product.point + getString(R.string.point);
		pointsText.setText("    " + pointAndUnitText);

		// fee is in hundredths and divided as a float, so a fee of 1250 shows 12.5 and a fee of
		// 100 shows 1.0 between the RMB and yuan strings.
		String moneyAndUnitText = getString(R.string.RMB) + product.fee / (float) 100 + getString(R.string.yuan);
		moneyText.setText("    " + moneyAndUnitText);
		String pciUrl = product.picurl;
		// The icon is loaded only when a URL exists; cancelling first stops any earlier load still
		// targeting the same view.
		if (pciUrl != null) {
			ImageLoader.getInstance().cancelDisplayTask(productIcon);
			ImageLoader.getInstance().displayImage(pciUrl, productIcon, Consts.PLAYERIMGOPTION);
		}
	}

	/**
	 * Requests the QR variant of the WeChat order and renders its code_url as a 500 by 500 QR
	 * bitmap. If encoding throws, qrCode stays null and the image view is cleared.
	 */
	private void requestWxPay(ProductOuter product) {
		GameHall.orderProductByWX(true, product, new GetDataCallBack<WXOrderInfo>() {
			private Runnable showQrRunnable = new Runnable() {
				@Override
				public void run() {
					String codeUrl = ret.get(0).code_url;
					Bitmap qrCode = null;
					try {
						qrCode = createQrBitmap(codeUrl, 500);
					} catch (WriterException e) {
						e.printStackTrace();
					}
					qrImage.setImageBitmap(qrCode);
				}
			};

			@Override
			public void onResultOK() {
				if (ret.size() > 0) {
					_handler.removeCallbacks(showQrRunnable);
					_handler.post(showQrRunnable);
				} else {
					Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailed() {
				Toast.makeText(ProductDetailActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * callbacks and the receiver use it for UI changes.
	 */
	private Handler _handler = new Handler();
	private int qrWidth = 200;
	private int qrHeight = 200;

	/**
	 * Receives the Alipay result that startAliPayPayment's worker thread sends as what 1. Any
	 * message hides the overlay, but only what 1 is forwarded, and only while Instance is set.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			payWaitingLayout.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case 1: {
				if (Instance != null)
					Instance.handlePayResult(msg);
				break;
			}
			}

		}
	};

	/**
	 * Encodes the string as a QR matrix at the requested size and copies it row by row into a
	 * pixel array, then into an ARGB bitmap of the matrix's own dimensions. For example, with a
	 * width of 500 the module at x 3, y 2 lands at index 2 * 500 + 3 = 1003.
	 */
	private Bitmap createQrBitmap(String str, int widthAndHeight) throws WriterException {
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Set modules become opaque black; every other entry keeps its initial 0,
					// which is fully transparent in ARGB_8888.
					pixels[y * width + x] = 0xff000000;
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// 通过像素数组生成bitmap
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	@Override
	protected void onDestroy() {
		Instance = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		super.onDestroy();
	}

	/**
	 * Copies the server order's app id, merchant id and prepay id, then adds a fixed package
	 * value, a 32-character nonce and a timestamp in seconds. getSign runs last so it sees every
	 * field already set, using the key that came with the order; if it throws
	 * IllegalAccessException, sign is left null.
	 */
	private void fillWxPayRequest(WXOrderInfo wxOrderInfo) {
		payReq.appId = wxOrderInfo.appid;
		payReq.partnerId = wxOrderInfo.mch_id;
		payReq.prepayId = wxOrderInfo.prepay_id;
		payReq.packageValue = "Sign=WXPay";
		payReq.nonceStr = RandomStringGenerator.getRandomStringByLength(32);
		// Whole seconds with the remainder dropped, so 12,345,678 ms becomes "12345".
		payReq.timeStamp = String.valueOf(currentTimeSeconds());
		String sign = null;
		try {
			sign = Signature.getSign(payReq, wxOrderInfo.key);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		payReq.sign = sign;
	}

	private long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	private void sendWxPayRequest() {
		// Registration is repeated before every send rather than done once in onCreate.
		WXapi.registerApp(APP_ID);
		WXapi.sendReq(payReq);
	}

	/**
	 * Loads the Alipay QR page and applies a custom user agent and JavaScript. The touch listener
	 * returns true, which consumes every touch so the page cannot be scrolled or tapped.
	 */
	private void loadQrCodeHtml(String qrCodeHtml) {
		qrWebView.loadData(qrCodeHtml, "text/html", "UTF-8");
		WebSettings webSettings = qrWebView.getSettings();
		webSettings.getUserAgentString();
		webSettings.setUserAgentString("betaUAteststring");
		qrWebView.getSettings().setJavaScriptEnabled(true);
		qrWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		qrWebView.setHorizontalScrollBarEnabled(false);

		// 取消滚动条
		qrWebView.setVerticalScrollBarEnabled(false);

		// Returning true after loadUrl keeps any navigation inside this WebView rather than
		// handing it to another app.
		qrWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Parses the raw PayTask string into PayResult and maps its status to a toast. 9000 shows
	 * success, 8000 shows the confirmation message and 4000 shows failure, while 6001 and any
	 * unrecognised status, including null, show the cancel message.
	 */
	private void handlePayResult(Message msg) {
		PayResult payResult = new PayResult((String) msg.obj);
		String resultStatus = payResult.getResultStatus();
		if (TextUtils.equals(resultStatus, "9000")) {
			Toast.makeText(this, getString(R.string.wx_pay_success), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultStatus, "8000")) {
			Toast.makeText(this, getString(R.string.payment_confirmation), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultStatus, "4000")) {
			Toast.makeText(this, getString(R.string.wx_pay_false), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultStatus, "6001")) {
			Toast.makeText(this, getString(R.string.wx_pay_cancel), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.wx_pay_cancel), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Signs the built order string with the server-supplied RSA key, URL-encodes the signature,
	 * and appends it together with the sign type. pay() returns its result only when done, so it
	 * runs on a new thread and the result is posted to mHandler.
	 */
	private void startAliPayPayment(AliPayOrderReq aliPayOrderReq) {
		String orderInfo = buildAliPayOrderInfo(aliPayOrderReq);
		String sign = signAliPayOrder(orderInfo, aliPayOrderReq);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The signature covers only orderInfo; the result looks like
		// orderInfo&sign="<encoded>"&sign_type="RSA".
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignTypeParam();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(ProductDetailActivity.this);
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				// Must match the case 1 branch in mHandler, or the result is never shown.
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * create the order info. 创建订单信息
	 */
	private String buildAliPayOrderInfo(AliPayOrderReq aliPayOrderReq) {
		// Each value is wrapped in double quotes and joined with & in a fixed order, and this
		// exact string is what gets signed. A null field concatenates as the text null, for
		// example partner="null".
		String orderInfo = "partner=" + "\"" + aliPayOrderReq.partner + "\"";

		orderInfo += "&seller_id=" + "\"" + aliPayOrderReq.seller_id + "\"";

		orderInfo += "&out_trade_no=" + "\"" + aliPayOrderReq.out_trade_no + "\"";

		orderInfo += "&subject=" + "\"" + aliPayOrderReq.subject + "\"";

		orderInfo += "&body=" + "\"" + aliPayOrderReq.body + "\"";

		orderInfo += "&total_fee=" + "\"" + aliPayOrderReq.total_fee + "\"";

		orderInfo += "&notify_url=" + "\"" + aliPayOrderReq.notify_url + "\"";

		orderInfo += "&service=" + "\"" + aliPayOrderReq.service + "\"";

		orderInfo += "&payment_type=" + "\"" + aliPayOrderReq.payment_type + "\"";

		orderInfo += "&_input_charset=" + "\"" + aliPayOrderReq._input_charset + "\"";

		orderInfo += "&it_b_pay=" + "\"" + aliPayOrderReq.it_b_pay + "\"";
		return orderInfo;
	}

	private String signAliPayOrder(String orderInfo, AliPayOrderReq aliPayOrderReq) {
		// Uses the private key delivered inside the order request rather than one stored in the
		// app.
		return SignUtils.sign(orderInfo, aliPayOrderReq.rsa_private);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 */
	private String getSignTypeParam() {
		// Appended after the sign parameter and kept out of the signed string.
		return "sign_type=\"RSA\"";
	}

	/**
	 * Any received action stores "wxpayresult", defaulting to 1, but only the finish action posts
	 * the result text and then hides the overlay after a delay.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			wxPayResult = intent.getIntExtra("wxpayresult", 1);

			if (intent.getAction().equals("ACTION_FINISH_WX_PAY")) {
				_handler.removeCallbacks(showResultRunnable);
				_handler.post(showResultRunnable);

				_handler.removeCallbacks(hideWaitingRunnable);
				// The result text stays visible for 2000 ms; a second finish broadcast restarts
				// that delay instead of stacking another hide.
				_handler.postDelayed(hideWaitingRunnable, 2000);
			}

		}

		// 1 matches none of the branches below, so a missing extra leaves the waiting text
		// unchanged.
		int wxPayResult = 1;

		// 0 payment success
		// -1 payment failure
		// -2 user cancel
		Runnable showResultRunnable = new Runnable() {
			@Override
			public void run() {
				if (wxPayResult == 0) {
					payWaitingText.setText(getString(R.string.wx_pay_success));
				} else if (wxPayResult == -1) {
					payWaitingText.setText(getString(R.string.wx_pay_false));
				} else if (wxPayResult == -2) {
					payWaitingText.setText(getString(R.string.wx_pay_cancel));
				}
				// Reset to the neutral 1 after showing, so running the same runnable again leaves
				// the text as it is.
				wxPayResult = 1;
			}
		};

		Runnable hideWaitingRunnable = new Runnable() {
			@Override
			public void run() {
				payWaitingLayout.setVisibility(View.INVISIBLE);
			}
		};

	};

}
