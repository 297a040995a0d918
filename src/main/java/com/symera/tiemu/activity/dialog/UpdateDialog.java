/*
 * Shows a modal dialog that downloads a file from a remote URL to a local path, or closes at once
 * if the local file already exists. Once attached to a window it starts a Downloader that reports
 * progress to the handler. The handler moves the progress bar and, on completion, sets
 * isDownloaded and dismisses. The cancel button stops the downloader and closes the dialog.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.utils.Downloader;

import java.io.File;

public class UpdateDialog extends Dialog {

	public boolean isDownloaded = false;
	private RelativeLayout updateLayout;
	private ProgressBar progressBar;
	private Button cancelButton;
	private Downloader downloader;

	private Handler _handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Progress comes in arg1 and the total in arg2. Equal values mark completion,
			// including 0 and 0. For example, 512 of 2048 shows a quarter-full bar.
			if (msg.arg2 == msg.arg1) {
				isDownloaded = true;
				dismiss();
			} else {
				// The bar is null until onCreate has found it.
				if (progressBar != null) {
					progressBar.setMax(msg.arg2);
					progressBar.setProgress(msg.arg1);
				}
			}
			return true;
		}
	});
	private String localUrl;
	private String remoteUrl;

	public UpdateDialog(Context context, String localUrlStr, String remoterUrlStr) {
		super(context, R.style.Ti_dialog);
		localUrl = localUrlStr;
		remoteUrl = remoterUrlStr;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		File file = new File(localUrl);
		// Only the file's presence is checked, not its contents.
		if (file.exists()) {
			isDownloaded = true;
			dismiss();
		} else {
			downloader = new Downloader(localUrl, remoteUrl);
			downloader.setHandler(_handler);
			downloader.download();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		updateLayout = (RelativeLayout) findViewById(R.id.update_dialog_layout);
		progressBar = (ProgressBar) findViewById(R.id.update_dialog_progressbar);
		cancelButton = (Button) findViewById(R.id.update_dialog_cancel);
		// The layout fades in over 500 ms, and fillAfter keeps it fully opaque afterwards.
		Animation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		alphaAnimation.setFillAfter(true);
		updateLayout.setAnimation(alphaAnimation);
		updateLayout.startAnimation(alphaAnimation);
		updateLayout.setVisibility(View.VISIBLE);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloader.cancel();
				dismiss();
			}
		});
	}

}
