/*
 * Shows a dialog with three share targets (a WeChat chat, WeChat Moments and Weibo) plus close and
 * continue buttons for one game. One shared click listener first settles which image to attach,
 * then builds the share from the content record with key 1 and dismisses the dialog. The close and
 * continue buttons record their choice in isOk for whoever reads it after dismissal. setCancelable
 * must be called before the dialog is first shown, because onCreate reads the flag to decide
 * whether those two buttons appear.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.ShareContent;
import com.symera.tiemu.db.ShareContentProvider;
import com.symera.tiemu.sinaapi.SinaShareActivity;
import com.symera.tiemu.wxapi.SendToWeChat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ShareDialog extends Dialog {

	private View.OnClickListener mOnClick;

	private Button mClose = null, mContinue = null;

	private TextView mSessionTextView, mMomentsTextView, mWeiboTextView;

	private SendToWeChat mSendToWeChat;

	/**
	 * Stays null unless close (true) or continue (false) is pressed, so a dismissal caused by a
	 * share target leaves it null.
	 */
	public Boolean isOk = null;

	/**
	 * Read once in onCreate, so changing it after the dialog has been created does not show or
	 * hide the buttons again.
	 */
	private boolean cancelable = true;

	private GameInfo gameinfo;
	private String imgPath;

	public ShareDialog(Context context, GameInfo gameinfo, String imagePath) {
		super(context, R.style.Ti_dialog);
		this.gameinfo = gameinfo;
		this.imgPath = imagePath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		this.setCanceledOnTouchOutside(false);

		mSendToWeChat = new SendToWeChat(getContext());

		mClose = (Button) findViewById(R.id.share_close);
		mContinue = (Button) findViewById(R.id.share_continue);

		mSessionTextView = (TextView) findViewById(R.id.share_to_session);
		mMomentsTextView = (TextView) findViewById(R.id.share_to_moments);
		mWeiboTextView = (TextView) findViewById(R.id.share_to_weibo);

		mOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The image is picked in this order: the path given to the constructor if that
				// file exists, then the ImageLoader disk-cache file for gameinfo.gamepic, then
				// null, which the share calls receive unchanged.
				File f = imgPath != null ? new File(imgPath) : null;
				if (f == null || !f.exists()) {
					f = ImageLoader.getInstance().getDiskCache()
							.get(gameinfo.gamepic);
					if (f != null && f.exists()) {
						// The resolved path is written back to imgPath, so later clicks skip the
						// cache lookup as long as the file still exists.
						imgPath = f.getAbsolutePath();
					} else {
						imgPath = null;
					}
				}

				switch (v.getId()) {
				case R.id.share_to_session:
					// All three targets read content record 1, and its content is a format string
					// whose placeholder receives the game name.
					ShareContent content = ShareContentProvider
							.getContents(1);
					if (content != null) {
						mSendToWeChat.shareToWeChat(content.title,
								String.format(content.content, gameinfo.name),
								imgPath, content.url, false);
					}
					dismiss();
					break;
				case R.id.share_to_moments:
					content = ShareContentProvider
							.getContents(1);
					if (content != null) {
						// For Moments the formatted text is passed where the chat share passes the
						// title, the description is empty, and the last flag is true instead of
						// false.
						mSendToWeChat.shareToWeChat(
								String.format(content.content, gameinfo.name),
								"", imgPath, content.url, true);
					}
					dismiss();
					break;
				case R.id.share_to_weibo:
					content = ShareContentProvider
							.getContents(1);
					if (content != null) {
						// Weibo gets no title or text from the content record; only the image path
						// and the game name travel as extras. The dialog is dismissed only when
						// the record exists.
						Intent intent = new Intent(getContext(),
								SinaShareActivity.class);
						intent.putExtra("weiboshareurl", imgPath);
						intent.putExtra("weibosharegamename", gameinfo.name);
						getContext().startActivity(intent);
						dismiss();
					}
					break;
				}

			}
		};

		// A non-cancelable dialog hides both buttons, and super.setCancelable(false) also blocks
		// the back key, so only a share target can close it.
		if (!cancelable) {
			mClose.setVisibility(View.GONE);
			mContinue.setVisibility(View.GONE);
		} else {
			mClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isOk = true;
					dismiss();

				}
			});
			mContinue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isOk = false;
					dismiss();
				}
			});
		}
		mSessionTextView.setOnClickListener(mOnClick);
		mMomentsTextView.setOnClickListener(mOnClick);
		mWeiboTextView.setOnClickListener(mOnClick);

	}

	@Override
	public void setCancelable(boolean flag) {
		cancelable = flag;
		super.setCancelable(flag);
	}

}
