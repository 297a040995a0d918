/*
 * Shows and drives one game download. onCreate looks up the Downloader for the given key and
 * GameInfo, attaches _handler, starts the download and fades in the progress panel. The pause
 * button toggles between pause and continue, cancel stops the download and closes, and close only
 * hides the dialog. Progress arrives through _handler, and when it reports completion the dialog
 * sets isDownloaded and dismisses itself.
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
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.utils.Downloader;

public class DownloadDialog extends Dialog {

	private Downloader downloader;
	private TextView titleView;
	private Button pauseButton;
	private Button cancelButton;
	private Button closeButton;
	private ProgressBar progressBar;
	private RelativeLayout layout;
	private GameInfo gameInfo;
	private String downloadKey;
	/**
	 * Read by the owner after dismissal; stays false when the user cancels or closes early.
	 */
	public boolean isDownloaded;

	public DownloadDialog(Context context, String key, GameInfo gameInfo) {
		super(context, R.style.Ti_dialog);
		this.gameInfo = gameInfo;
		this.downloadKey = key;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_downloader);
		setCanceledOnTouchOutside(false);
		layout = (RelativeLayout) findViewById(R.id.gamedetail_download_layout);
		progressBar = (ProgressBar) findViewById(R.id.gamedetail_download_progressbar);
		cancelButton = (Button) findViewById(R.id.gamedetail_download_cancel);
		pauseButton = (Button) findViewById(R.id.gamedetail_download_pause);
		closeButton = (Button) findViewById(R.id.gamedetail_download_close);
		titleView = (TextView) findViewById(R.id.dialog_title_text);
		downloader = Downloader.getDownloader(downloadKey, gameInfo);
		// The handler is attached before download() so progress from the start reaches this
		// dialog.
		downloader.setHandler(_handler);
		downloader.download();
		Animation animation = new AlphaAnimation(0.f, 1.0f);
		animation.setDuration(500);
		animation.setFillAfter(true);
		titleView.setText(gameInfo.name + " - "
				+ getContext().getString(R.string.download));
		layout.setAnimation(animation);
		layout.startAnimation(animation);
		layout.setVisibility(View.VISIBLE);
		pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's text is the state: showing continue means paused. It switches back
				// to pause only when download() returns true, so a failed resume leaves it on
				// continue.
				if (pauseButton.getText().equals(
						getContext().getString(R.string.continued))) {
					if (downloader.download()) {
						pauseButton.setText(getContext().getString(
								R.string.pause));
					}
				} else {
					downloader.pause();
					pauseButton.setText(getContext().getString(
							R.string.continued));
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel calls the downloader before dismissing; close below calls nothing on it.
				downloader.cancel();
				dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Built when the dialog is constructed, so its callbacks run on that thread's Looper; msg.arg1
	 * carries progress and msg.arg2 the total.
	 */
	private Handler _handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Equal values mean done, e.g. arg1 = arg2 = 2048 sets isDownloaded and closes the
			// dialog without updating the bar.
			if (msg.arg2 == msg.arg1) {
				isDownloaded = true;
				dismiss();
				return true;
			}
			// Guards messages that arrive before onCreate has found the progress bar.
			if (progressBar != null) {
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
			}
			return true;
		}
	});
}
