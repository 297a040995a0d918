/*
 * Shows a list of purchasable point packages and starts an in-app payment through the WeChat SDK
 * when one is tapped. The list is fetched from GameHall each time the dialog is attached to a
 * window and installed on the ListView through a Handler. Tapping an item asks GameHall for an
 * order. The first returned WXOrderInfo fills the shared payReq, which is signed with the order's
 * key and sent through the IWXAPI created in onCreate. The OK button is hidden, and cancel sets
 * isOk to false before dismissing.
 */
package com.symera.tiemu.activity.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.datamodel.WXOrderInfo;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.wxapi.RandomStringGenerator;
import com.symera.tiemu.wxapi.Signature;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class ProductListDialog extends Dialog {
	private Button okButton;
	private Button cancelButton;
	private TextView titleText;
	private ListView listView;
	/**
	 * Result flag for the caller; set true only by the OK button, which onCreate hides.
	 */
	public Boolean isOk = false;
	private ProductAdapter adapter;
	/**
	 * Read once in onCreate, so setCancelable must be called before the dialog is first shown to
	 * hide or keep the cancel button.
	 */
	private boolean cancelable = true;
	/**
	 * Created on the thread that constructs the dialog, so posted work runs on that thread's
	 * looper.
	 */
	private Handler _handler = new Handler();
	private String title;
	private String okText;
	private String cancelText;

	public ProductListDialog(Context context, String title, String okText,
			String cancelText) {
		super(context, R.style.Ti_dialog);
		this.title = title;
		this.okText = okText;
		this.cancelText = cancelText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_productlist);
		this.setCanceledOnTouchOutside(false);

		// Both payment objects are created here, so fillPayRequest and sendPayRequest work only
		// after onCreate.
		payReq = new PayReq();
		WXapi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", true);

		titleText = (TextView) this.findViewById(R.id.productlist_title_text);
		okButton = (Button) findViewById(R.id.alertdialog_ok_btn);
		okButton.setVisibility(View.GONE);
		cancelButton = (Button) findViewById(R.id.alertdialog_cancel_btn);
		listView = (ListView) findViewById(R.id.product_recharge_listview);
		listView.setDividerHeight(0);
		listView.setEmptyView(findViewById(R.id.store_txt_empty));
		listView.setItemsCanFocus(true);

		if (!cancelable) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isOk = false;
					dismiss();
				}
			});
		}

		if (okText != null) {
			okButton.setText(okText);
		}
		if (cancelText != null) {
			cancelButton.setText(cancelText);
		}

		if (title != null) {
			titleText.setText(title);
		} else {
			titleText.setText(getContext().getString(R.string.alertdialog_alert));
		}

		// Each tap places an order for the tapped product; an empty result and an outright failure
		// both show the same toast.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GameHall.orderProductByWX(false,
						(ProductOuter) adapter.getItem(position),
						new GetDataCallBack<WXOrderInfo>() {

							@Override
							public void onResultOK() {
								// Only the first order info is used when several are returned.
								if (ret.size() > 0) {
									WXOrderInfo wxOrderInfo = ret.get(0);
									fillPayRequest(wxOrderInfo);

									sendPayRequest();

								} else {
									Toast.makeText(
											getContext(),
											getContext()
													.getString(
															R.string.wx_pay_getorder_false),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailed() {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.wx_pay_getorder_false),
										Toast.LENGTH_SHORT).show();
							}
						});

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOk = true;
				dismiss();
			}
		});

	}

	@Override
	public void setCancelable(boolean flag) {
		cancelable = flag;
		super.setCancelable(flag);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs on every attach, so reopening the dialog fetches the product list again and
		// replaces the adapter.
		GameHall.getProductOuter(new GetDataCallBack<ProductOuter>() {
			private Runnable populateTask = new Runnable() {
				@Override
				public void run() {
					adapter = new ProductAdapter(getContext(), ret);
					listView.setAdapter(adapter);
				}
			};

			@Override
			public void onResultOK() {
				// Removing before posting keeps at most one pending population task, and posting
				// moves the adapter swap onto the handler's thread rather than whichever thread
				// delivers the callback.
				_handler.removeCallbacks(populateTask);
				_handler.post(populateTask);
			}

			// On failure the list is left unchanged; the empty view set in onCreate covers the
			// case where nothing was loaded.
			@Override
			public void onFailed() {

			}
		});
	}

	// 微信支付
	private PayReq payReq;

	private IWXAPI WXapi;

	/**
	 * All other fields must be set before Signature.getSign, which signs the filled request; if it
	 * throws, sign stays null and that null is what the request carries.
	 */
	private void fillPayRequest(WXOrderInfo wxOrderInfo) {
		payReq.appId = wxOrderInfo.appid;
		payReq.partnerId = wxOrderInfo.mch_id;
		payReq.prepayId = wxOrderInfo.prepay_id;
		payReq.packageValue = "Sign=WXPay";
		// A fresh 32-character nonce and timestamp per order make each signed request differ.
		payReq.nonceStr = RandomStringGenerator.getRandomStringByLength(32);
		payReq.timeStamp = String.valueOf(timestamp());

		String sign = null;
		try {
			sign = Signature.getSign(payReq, wxOrderInfo.key);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		payReq.sign = sign;
	}

	private long timestamp() {
		// Seconds since the epoch; e.g. 12,345 ms yields 12, with the fraction dropped by integer
		// division.
		return System.currentTimeMillis() / 1000;
	}

	private void sendPayRequest() {
		// The app is registered with the API just before every send.
		WXapi.registerApp("YOUR_WX_APP_ID");
		WXapi.sendReq(payReq);
	}

	private class ProductAdapter extends BaseAdapter {
		private ArrayList<ProductOuter> items = null;

		public ProductAdapter(Context context, ArrayList<ProductOuter> data) {
			items = data;
		}

		@Override
		public int getCount() {
			// items is the callback's list as given, so it must be non-null.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; items are looked up by position instead.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored on a recycled row and rebinds only when the row's product
			// object changes, compared by reference.
			ProductViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_product, null);

				holder = new ProductViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}

			ProductOuter info = (ProductOuter) items.get(position);
			if (info != holder.product) {
				holder.bind(convertView, info);
			}
			return convertView;
		}
	}

	private class ProductViewHolder {
		ProductOuter product;
		private ImageView image;
		private TextView nameText;
		private TextView descriptionText;

		public ProductViewHolder(View item) {
			image = (ImageView) item.findViewById(R.id.product_image);
			nameText = (TextView) item.findViewById(R.id.product_txt_name);
			descriptionText = (TextView) item
					.findViewById(R.id.product_txt_description);
		}

		public void bind(View item, ProductOuter productOuter) {
			product = productOuter;

			String point = productOuter.point
					+ getContext().getString(R.string.point);
			nameText.setText(point);

			// fee is divided by 100 for display, e.g. 650 shows as 6.5 between the currency
			// strings.
			descriptionText.setText(getContext().getString(R.string.RMB)
					+ product.fee / 100.00f
					+ getContext().getString(R.string.yuan));

			String imgUrl = productOuter.picurl;
			if (imgUrl != null) {
				// Cancelling first stops a load started for the row's previous product from
				// landing on the recycled image; with no URL the launcher icon is shown.
				ImageLoader.getInstance().cancelDisplayTask(image);
				ImageLoader.getInstance().displayImage(imgUrl, image,
						Consts.IMGOPTION);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(image);
				image.setImageResource(R.drawable.ic_launcher);
			}
		}
	}
}
