/*
 * Shows a title, a progress bar and retry and quit buttons for a step that may be retried. Unlike
 * the other dialogs, it inflates and wires its views in the constructor, so callers can use
 * getLeftButton, getRightButton and showProgress before show. Quit sets shouldQuit to true and
 * dismisses. The retry button gets no listener here and is left to the caller through
 * getLeftButton.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symera.tiemu.R;

public class ProgressingDialog extends Dialog {
	private Button retryButton;
	private Button quitButton;
	private TextView titleText;
	private ProgressBar progressBar;
	private int titleRes;
	private int retryRes;

	/**
	 * Stays null until quit is pressed; it is never set to false here.
	 */
	public Boolean shouldQuit;

	public ProgressingDialog(Context context, int title, int retry) {
		super(context, R.style.Ti_dialog);
		titleRes = title;
		retryRes = retry;
		this.setContentView(R.layout.dialog_progressing);
		this.setCanceledOnTouchOutside(false);

		quitButton = (Button) this.findViewById(R.id.init_quit);
		retryButton = (Button) this.findViewById(R.id.init_retry);
		titleText = (TextView) this.findViewById(R.id.dialog_title_text);
		progressBar = (ProgressBar) this.findViewById(R.id.init_progress);

		titleText.setText(titleRes);
		retryButton.setText(retryRes);
		quitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shouldQuit = true;
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public Button getLeftButton() {
		return retryButton;
	}

	public Button getRightButton() {
		return quitButton;
	}

	/**
	 * GONE rather than INVISIBLE lets the bar give up its space; textRes replaces the title either
	 * way.
	 */
	public void showProgress(boolean show, int textRes) {
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		titleText.setText(textRes);
	}
}
