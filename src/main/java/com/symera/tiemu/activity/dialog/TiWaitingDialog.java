/*
 * Shows a non-touch-dismissable dialog with a single line of waiting text, and the text can be
 * changed while it is shown.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.symera.tiemu.R;

public class TiWaitingDialog extends Dialog {
	boolean cancelable;

	private TextView waitingText;

	private String waitString;

	public TiWaitingDialog(Context context, String text) {
		super(context, R.style.Ti_dialog);
		waitString = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waiting);
		this.setCanceledOnTouchOutside(false);
		waitingText = (TextView) findViewById(R.id.waiting_text);
		waitingText.setText(waitString);
	}

	@Override
	public void setCancelable(boolean flag) {
		cancelable = flag;
		super.setCancelable(flag);
	}

	/**
	 * Calls made before onCreate are ignored, and the text passed to the constructor is shown
	 * instead.
	 */
	public void setWaitString(String text) {
		if (waitingText != null) {
			waitingText.setText(text);
		}
	}

}
