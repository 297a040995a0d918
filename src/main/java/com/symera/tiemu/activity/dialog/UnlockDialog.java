/*
 * Shows the product needed to unlock a game and orders it when the user agrees. On attach the
 * dialog fetches product info for gameInfo.productid; the first result is stored and drawn on the
 * main thread through _handler. The unlock button places the order, shows a toast, records the
 * outcome in unlocked and dismisses, so callers read isUnlocked once the dialog is gone.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.ProductInner;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;

public class UnlockDialog extends Dialog {
	private GameInfo gameInfo;
	private TextView nameText;
	private TextView pointText;
	private TextView validDateText;
	private TextView descriptionText;
	private Button closeButton;
	private Button unlockButton;
	protected ProductInner _productInner;
	/**
	 * Stays false when the dialog is closed without ordering or when the order fails.
	 */
	private boolean unlocked;
	private Handler _handler;

	public UnlockDialog(Context context, GameInfo gameInfo) {
		super(context, R.style.Ti_dialog);
		this.gameInfo = gameInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Consts.initImageLoader(getContext());
		setContentView(R.layout.dialog_unlock);
		this.setCanceledOnTouchOutside(false);
		// Created in onCreate, so it is bound to the thread that creates the dialog's views, and
		// the product-info callback uses it to reach that thread.
		_handler = new Handler();
		closeButton = (Button) findViewById(R.id.unlock_close);
		unlockButton = (Button) findViewById(R.id.unlock_unlock);
		nameText = (TextView) findViewById(R.id.unlock_name);
		pointText = (TextView) findViewById(R.id.unlock_point);
		validDateText = (TextView) findViewById(R.id.unlock_validdate);
		descriptionText = (TextView) findViewById(R.id.unlock_descriptioninfo);
		TextView titleText = (TextView) findViewById(R.id.dialog_title_text);
		titleText.setText(gameInfo.name + getContext().getString(R.string.unlock));

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes after either outcome, so a failed order cannot be retried
				// without reopening it.
				GameHall.orderGame(gameInfo.productid, gameInfo.gameid, new GetDataCallBack<String>() {

					@Override
					public void onResultOK() {
						TiEmuApplication.getInstance().toast(
								getContext().getString(R.string.unlock_success));
						unlocked = true;
						dismiss();
					}

					@Override
					public void onFailed() {
						TiEmuApplication.getInstance().toast(
								getContext().getString(R.string.unlock_failed));
						unlocked = false;
						dismiss();
					}
				});
			}
		});

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs on every attach, so reopening the dialog fetches the product again.
		GameHall.getProductInfo(gameInfo.productid, new GetDataCallBack<ProductInner>() {

			@Override
			public void onResultOK() {
				// Only the first product in the result is used; the view update is posted because
				// the text views belong to the handler's thread.
				_productInner = ret.get(0);
				_handler.post(new Runnable() {

					@Override
					public void run() {
						showProductInfo();
					}
				});
			}

			// A failed lookup closes the dialog at once, so the unlock button cannot be used
			// without product info.
			@Override
			public void onFailed() {
				TiEmuApplication.getInstance().toast(
						getContext().getString(R.string.unlock_failed));
				dismiss();
			}
		});
	}

	private void showProductInfo() {
		nameText.setText(_productInner.name);
		// Labels are joined with the raw values, e.g. the point label followed by "100", and for
		// the valid date the days label comes after the number.
		pointText.setText(getContext().getString(R.string.unlock_point)
				+ _productInner.point);
		validDateText.setText(getContext().getString(R.string.unlock_validdate)
				+ _productInner.validdate
				+ getContext().getString(R.string.unlock_days));
		descriptionText.setText(_productInner.description);
	}

	public boolean isUnlocked() {
		return unlocked;
	}
}
