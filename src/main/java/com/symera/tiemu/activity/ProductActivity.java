/*
 * Shows a list of purchasable products and starts payment for the one tapped. onAttachedToWindow
 * asks GameHall for the products and posts adapter creation through _handler. Tapping a row opens
 * a two-button dialog whose dismissal either forwards the product to ProductDetailActivity or
 * orders it through Alipay. With the Alipay app installed, the returned order becomes a quoted,
 * signed parameter string passed to PayTask on a worker thread, and the result comes back through
 * the static mHandler to whichever activity Instance holds; otherwise server HTML is shown in a
 * WebView. A broadcast receiver updates the shared waiting overlay from wx pay result broadcasts.
 */
package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.alipay.PayResult;
import com.symera.tiemu.alipay.SignUtils;
import com.symera.tiemu.datamodel.AliPayOrderReq;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends Activity {

	/**
	 * Hidden until loadQrCode shows the server-supplied page; while it is visible, BACK hides it
	 * instead of leaving the activity.
	 */
	private WebView alipayQrWebView;
	
	private ListView productList;

	/**
	 * Static so the static mHandler can hide it after an Alipay result; it holds the view of the
	 * activity that most recently ran onCreate.
	 */
	private static RelativeLayout payWaitingLayout;
	private TextView payWaitingText;
	/**
	 * Set in onCreate and cleared in onDestroy; mHandler delivers Alipay results only while it is
	 * non-null.
	 */
	protected static ProductActivity Instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of savedInstanceState, so the framework restores no saved view or
		// fragment state when the activity is recreated.
		super.onCreate(null);
		Instance = this;
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);   //取消状态栏
		setContentView(R.layout.activity_product);
		
		// The image loader has to be configured before ProductViewHolder.bind calls
		// ImageLoader.getInstance().displayImage.
		Consts.initImageLoader(this);
		payWaitingLayout = (RelativeLayout) findViewById(R.id.pay_waiting_layout);
		payWaitingText = (TextView) findViewById(R.id.pay_waiting_text);
		// Starts as the wx waiting message; showResultRunnable later replaces it with the outcome.
		payWaitingText.setText(R.string.wx_pay_waiting);
		payWaitingLayout.setVisibility(View.INVISIBLE);
		
		/*
		 * 显示二维码的WebView初始化
		 */
		alipayQrWebView = (WebView) findViewById(R.id.product_alipay_qr_webview);
		alipayQrWebView.setVisibility(View.INVISIBLE);

		/*
		 * 显示产品配置的列表
		 */
		productList = (ListView) findViewById(R.id.product_list);
		productList.setDividerHeight(0);
        // The empty-text view shows while no adapter is set, which is the case until the product
        // request succeeds, and also when the returned list is empty.
        productList.setEmptyView(findViewById(R.id.product_txt_empty));
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                long id) {
            	
            	// Two-button payment choice; the result is read from isOk only when the dialog is
            	// dismissed.
            	TiAlertDialog d = new TiAlertDialog(ProductActivity.this, 
            		getString(R.string.alertdialog_alert), getString(R.string.product_pay_select),
            		getString(R.string.product_pay_wechat), getString(R.string.product_pay_alipay),
            		R.drawable.keysetting_green_imagebutton, R.drawable.keysetting_green_imagebutton);
            	
            	d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						TiAlertDialog pd = (TiAlertDialog) dialog;
						// When isOk is null, no button result was recorded, so the dismissal
						// starts nothing.
						if (pd.isOk == null)
							return;
						
						if (pd.isOk) {
							// position was captured at click time and the adapter is read again at
							// dismissal, so the adapter must still hold the same list.
							ProductOuter item = (ProductOuter) productAdapter.getItem(position);
							
	                    	Intent detailIntent = new Intent(ProductActivity.this,
	                    			ProductDetailActivity.class);
	                    	// The product crosses to ProductDetailActivity as bytes from
	                    	// TiObjectConverter under "selectedproduct", with IsWXPay set to true.
	                    	detailIntent.putExtra("selectedproduct", 
	                    			TiObjectConverter.getBytes(item));
	                        detailIntent.putExtra("IsWXPay", true);
							startActivity(detailIntent);
						} else {
							ProductOuter item = (ProductOuter) productAdapter.getItem(position);
							
				            /* 支付宝支付 */
							if (isAppInstalled(ProductActivity.this, "com.eg.android.AlipayGphone")) {
								// Shown before the order request; mHandler hides it when the
								// PayTask result arrives.
								payWaitingLayout.setVisibility(View.VISIBLE);
								GameHall.orderProductByAlipay(item, new GetDataCallBack<AliPayOrderReq>() { 
                		    		
            						@Override
            						public void onFailed() {
                        				Toast toast = Toast.makeText(ProductActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT);
                        				toast.show();
                        			}
    								@Override
    								public void onResultOK() {
                        				// Only the first order in ret is used, and an empty result
                        				// gets the same toast as a failure.
                        				if (ret.size() > 0) {
	                        				AliPayOrderReq order = ret.get(0);
	                        				
	                        				startAlipayPay(order);
	                        			} else {
	                        				Toast toast = Toast.makeText(ProductActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT);
	                        				toast.show();
	                        			}
    								}
            					});
							} else {
								
								GameHall.orderProductByAlipayQRCode(item, new GetDataCallBack<String>() { 
            						// Posted through _handler so the WebView is loaded on the
            						// thread that created _handler. It reads ret only when it runs
            						// and treats the first string as HTML.
            						private Runnable loadQrRunnable = new Runnable() {
		        			            @Override
		        		                public void run() {
		        			            	String html = ret.get(0);
		        			            	
		        			            	loadQrCode(html);
		        			            }
		        			        };
		        			        
									@Override
									public void onResultOK() {
                        				if (ret.size() > 0) {

		        			            	// Removing before posting keeps at most one pending
		        			            	// load if results arrive twice.
		        			            	_handler.removeCallbacks(loadQrRunnable);
		        			    			_handler.post(loadQrRunnable);
	                        			} else {
	                        				Toast toast = Toast.makeText(ProductActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT);
	                        				toast.show();
	                        			}
									}

            						@Override
            						public void onFailed() {
                        				Toast toast = Toast.makeText(ProductActivity.this, getString(R.string.wx_pay_getorder_false), Toast.LENGTH_SHORT);
                        				toast.show();
                        			}
            					});
							}
						}
					}
				});
            	
            	d.show();
            }
        });
	}
	
	/**
	 * Null until the product list arrives; rows, and so clicks, exist only after it is set.
	 */
	private ProductAdapter productAdapter;
	
	/**
	 * Loads the server HTML as data, enables JavaScript, and keeps link navigation inside this
	 * WebView by loading each URL itself and returning true.
	 */
	private void loadQrCode(String qrHtml) {
		alipayQrWebView.loadData(qrHtml, "text/html", "UTF-8");
		
		WebSettings settings = alipayQrWebView.getSettings();
        settings.getUserAgentString();
        settings.setUserAgentString("betaUAteststring");

        alipayQrWebView.getSettings().setJavaScriptEnabled(true);
        alipayQrWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
		
        alipayQrWebView.setVisibility(View.VISIBLE);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
            // The first BACK closes the QR page and consumes the event; only a BACK pressed while
            // it is hidden reaches Activity's default handling.
            if (alipayQrWebView.getVisibility() == View.VISIBLE) {
            	alipayQrWebView.setVisibility(View.INVISIBLE);
            	return true;
            } else {
        		return super.onKeyDown(keyCode, event);
            }
	    default:
    		return super.onKeyDown(keyCode, event);
	    }
	}
	
	private Handler _handler = new Handler();
	/**
	 * Turns wx pay broadcasts into overlay updates. The code extra is kept in wxPayResult, and on
	 * ACTION_FINISH_WX_PAY the text changes at once and the overlay hides two seconds later.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		
		// ONLOAD (1) marks "no pending result"; it matches none of the codes 0, -1, -2 that
		// showResultRunnable turns into text.
		int wxPayResult = ONLOAD;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra falls back to ONLOAD, so a finish broadcast without a code leaves
			// the text unchanged.
			wxPayResult = intent.getIntExtra("wxpayresult", ONLOAD);
			intent.getAction().equals("ACTION_START_WX_PAY");
			
			if (intent.getAction().equals("ACTION_FINISH_WX_PAY")) {
				_handler.removeCallbacks(showResultRunnable);
				_handler.post(showResultRunnable);
				
				// Removing and re-posting restarts the hide timer. For example, a second finish
				// broadcast 1.5 s after the first keeps the overlay up until 2 s after the second.
				_handler.removeCallbacks(hideRunnable);
				_handler.postDelayed(hideRunnable, 2 * 1000);
			}
		}

		Runnable hideRunnable = new Runnable() {

			@Override
			public void run() {
				payWaitingLayout.setVisibility(View.INVISIBLE);
			}
		};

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
				
				// Reset so that a later broadcast without a code does not repeat this outcome.
				wxPayResult = ONLOAD;
			}
		};
	};

	private static final int ONLOAD = 1;

	@Override
	protected void onDestroy() {
		// Cleared first so that a late Alipay result reaching mHandler is dropped rather than
		// handed to a destroyed activity.
		Instance = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		super.onDestroy();
	}
	
	/**
	 * Adapter over the list reference passed in from the product request; the context argument is
	 * not stored.
	 */
	private class ProductAdapter extends BaseAdapter {

		private ArrayList<ProductOuter> items;
		
		public ProductAdapter(Context ctx, ArrayList<ProductOuter> products) {
			this.items = products;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0; the click handler uses position, not id.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				view = LayoutInflater.from(ProductActivity.this).inflate(R.layout.item_product, null);
				// One holder per inflated row, kept in the tag and reused when the view is
				// recycled.
				view.setTag(new ProductViewHolder(view));
			}
			
			ProductOuter s = (ProductOuter) items.get(pos);
			ProductViewHolder holder = (ProductViewHolder) view.getTag();
			
			// Binding is skipped when the recycled row already shows this exact object, compared
			// by reference, so its image load is not restarted.
			if (s != holder.product) {
				holder.bind(view, s);
			}
			
			return view;
		}
		
	}
	
	private class ProductViewHolder {
		/**
		 * The object last bound to this row, compared by reference in getView.
		 */
		ProductOuter product;
		
		private ImageView image;
		private TextView name;
		private TextView description;
		
		public ProductViewHolder(View view) {
			image = (ImageView) view.findViewById(R.id.product_image);
			name = (TextView) view.findViewById(R.id.product_txt_name);
			description = (TextView) view.findViewById(R.id.product_txt_description);
		}
		
		public void bind(View view, ProductOuter s) {
			product = s;
			
			// For example, point 100 gives "100" followed by the point string.
			String productName = s.point + ProductActivity.this.getString(R.string.point);
			name.setText(productName);
			// fee is divided by 100f, so fee 1250 shows as 12.5 and fee 100 as 1.0, between the
			// RMB and yuan strings.
			description.setText(ProductActivity.this.getString(R.string.RMB) + product.fee/100f + ProductActivity.this.getString(R.string.yuan));
			
			String url = s.picurl;
			if (url != null) {
				// Cancelling first stops an earlier load for a recycled row from later overwriting
				// this image; a null url shows the launcher icon instead.
				ImageLoader.getInstance().cancelDisplayTask(image);
				ImageLoader.getInstance().displayImage(url, image, Consts.PLAYERIMGOPTION);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(image);
				image.setImageResource(R.drawable.ic_launcher);
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Requested each time the window attaches, replacing the adapter on success. onFailed
		// changes nothing, so before any success the empty view stays.
		GameHall.getProductOuter(new GetDataCallBack<ProductOuter>() {
            private Runnable setAdapterRunnable = new Runnable() {

                @Override
                public void run() {
                	// ret is read when the runnable runs, and the adapter keeps that same list.
                	productAdapter = new ProductAdapter(ProductActivity.this, ret);
                	productList.setAdapter(productAdapter);
                }
            };
            
			@Override
			public void onFailed() {
			}

			@Override
			public void onResultOK() {
				_handler.removeCallbacks(setAdapterRunnable);
				_handler.post(setAdapterRunnable);
			}
		});
	}

	private static final int SDK_PAY_FLAG = 1;
	
    /**
     * Static, so it holds no activity reference; it reaches the live activity through Instance.
     */
    private static Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// Hidden for every message, even when Instance is null and the result is dropped.
			payWaitingLayout.setVisibility(View.INVISIBLE);
			
    		switch (msg.what) {
    		case SDK_PAY_FLAG: {
    			if (Instance == null)
    				return;
    			
    			Instance.handlePayResult(msg);
    			
    			break;
    		}
    		default:
    			break;
    		}
    	};
    };

	private void handlePayResult(Message msg) {
		// PayResult parses the raw string returned by PayTask.pay, and only its status code
		// selects the toast; unlisted codes show the same text as cancellation.
		PayResult payResult = new PayResult((String) msg.obj);
		String resultInfo = payResult.getResultStatus();
		// 判断resultStatus 为9000则代表支付成功
		if (TextUtils.equals(resultInfo, "9000")) {
			Toast.makeText(this, getString(R.string.wx_pay_success), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultInfo, "8000")) {
			// 正在处理中
			Toast.makeText(this, getString(R.string.payment_confirmation), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultInfo, "4000")) {
			// 订单支付失败
			Toast.makeText(this, getString(R.string.wx_pay_false), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(resultInfo, "6001")) {
			// 用户中途取消
			Toast.makeText(this, getString(R.string.wx_pay_cancel), Toast.LENGTH_SHORT).show();
		} else {
			// 其它失败原因
			Toast.makeText(this, getString(R.string.wx_pay_cancel), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the parameter string, signs it with the key carried in the order, URL-encodes only
	 * the signature, then appends sign and sign_type. The blocking PayTask.pay runs on a new
	 * thread, and its result string goes to mHandler.
	 */
	private void startAlipayPay(AliPayOrderReq order) {
        String orderInfo = buildOrderParams(order);

        String sign = signOrder(orderInfo, order);
        try {
            /**
             * 仅需对sign 做URL编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding throws, the unencoded signature is appended as is.
            e.printStackTrace();
        }

        /**
         * 完整的符合支付宝参数规范的订单信息
         */
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + getSignType();

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(ProductActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                // 1 equals SDK_PAY_FLAG, the only value handleMessage acts on.
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    private String getSignType() {
        String getSignType = "sign_type=\"" + "RSA" + "\"";
        return getSignType;
    }
    
    /**
     * create the order info. 创建订单信息
     *
     */
    private String buildOrderParams(AliPayOrderReq order) {

        // Each value is wrapped in double quotes and joined with & in this fixed order. This exact
        // string is what gets signed, so any change alters the signature. Values go in unescaped,
        // and a null field becomes the text null.
        String orderInfo = "partner=" + "\"" + order.partner + "\"";
        orderInfo += "&seller_id=" + "\"" + order.seller_id + "\"";
        orderInfo += "&out_trade_no=" + "\"" + order.out_trade_no + "\"";
        orderInfo += "&subject=" + "\"" + order.subject + "\"";
        orderInfo += "&body=" + "\"" + order.body + "\"";
        orderInfo += "&total_fee=" + "\"" + order.total_fee + "\"";
        orderInfo += "&notify_url=" + "\"" + order.notify_url + "\"";

        // 接口名称
        orderInfo += "&service=" + "\"" + order.service + "\"";

        // 支付类型
        orderInfo += "&payment_type=\"" + order.payment_type + "\"";

        // 参数编码
        orderInfo += "&_input_charset=" + "\"" + order._input_charset + "\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=" + "\"" + order.it_b_pay + "\"";

        return orderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content 待签名订单信息
     */
    private String signOrder(String content, AliPayOrderReq order) {
        // Signs the exact string from buildOrderParams with the order's rsa_private value.
        return SignUtils.sign(content, order.rsa_private);
    }
    
    /**
     * 判断手机上是否有包名是packageName的应用
     */
    private boolean isAppInstalled(Context context, String packageName) {
        // Scans the whole installed-package list and compares names exactly; a null list counts as
        // not installed.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String n = pinfo.get(i).packageName;
                pName.add(n);
            }
        }
        return pName.contains(packageName);
    }
}
