/*
 * A top bar that shows a downloads link, a messages label that blinks when a new message is
 * flagged, the number of connected game controllers, and the user's name and avatar. The bar reads
 * its first values from the SymeraUser singleton and InputDeviceManager.devices when it is built.
 * After that, a local broadcast receiver keeps it current, but only while the bar is attached to a
 * window. Tapping the name, the avatar, the downloads link or the messages label starts the
 * matching activity, unless the hosting context already is that activity.
 */
package com.symera.tiemu.item;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.DownloadManagerActivity;
import com.symera.tiemu.activity.MessageManagerActivity;
import com.symera.tiemu.activity.ProfileActivity;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TiTopTitleBar extends RelativeLayout {
	private TextView downloadText;
	private TextView messageText;
	private TextView gamepadText;
	private ImageView gamepadIcon;
	private TextView userNameText;
	private ImageView userIcon;
	private View rootView;

	/**
	 * The context the bar was built with. The click handlers check it against activity classes so
	 * they don't relaunch the screen already showing.
	 */
	private Context _context;
	private AlphaAnimation blinkAnimation;

	public TiTopTitleBar(Context context) {
		super(context);
		initLayout(getContext());
	}

	public TiTopTitleBar(Context context, AttributeSet attr) {
		super(context, attr);
		initLayout(getContext());
	}

	/**
	 * Each action is checked separately. A user-info update refreshes the name, the avatar and the
	 * message state. A controller change recounts the devices. A new message starts the blink
	 * without checking the user object.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_USERINFO_UPDATED")) {
				updateUserName();
				updateUserIcon();
				refresh();
			}

			if (intent.getAction().equals("ACTION_GAMECONTROLLER_CHANGED")) {
				initGamePadCount();
			}

			if (intent.getAction().equals("ACTION_NEWMESSAGE")) {
				messageText.setText(getContext().getString(R.string.message_new));
				messageText.setAnimation(blinkAnimation);
				blinkAnimation.start();
			}
		}
	};

	private void updateUserIcon() {
		if (SymeraUser.getInstance() == null) {
			return;
		}
		// For a bound account, the trailing size segment of the avatar URL is rewritten before
		// loading: ".../0" becomes ".../46" and ".../100" becomes ".../40". Other URLs load
		// unchanged, and a null URL leaves the icon as it is.
		if (SymeraUser.getInstance().isBinded()) {
			String headimgurl = SymeraUser.getInstance().headimgurl;
			if (headimgurl != null) {
				if (headimgurl.endsWith("/0")) {
					headimgurl = headimgurl.substring(0, headimgurl.length() - 2) + "/46";
				} else if (headimgurl.endsWith("/100")) {
					headimgurl = headimgurl.substring(0, headimgurl.length() - 4) + "/40";
				}
				ImageLoader.getInstance().displayImage(headimgurl, userIcon, Consts.IMGOPTION);
			}
		} else {
			// For an unbound account, any pending image load is cancelled first, so it can't
			// finish later and replace the default icon.
			if (userIcon != null) {
				ImageLoader.getInstance().cancelDisplayTask(userIcon);
			}
			userIcon.setImageResource(R.drawable.ic_launcher);
		}
	}

	private void updateUserName() {
		// The name is written only for a logged-in user; otherwise the text set by the layout or
		// an earlier call stays. A user without a nickname sees the bind prompt string instead.
		if (SymeraUser.getInstance() == null || !SymeraUser.getInstance().logoned) {
			return;
		}
		if (SymeraUser.getInstance().hasNickName()) {
			userNameText.setText(SymeraUser.getInstance().getNickName());
		} else {
			String notUseAnonymous = getContext().getString(R.string.title_bind_wx_qq);
			userNameText.setText(notUseAnonymous);
		}
	}

	/**
	 * Sets the messages label and the blink from the user's new-message flag. The receiver and
	 * initLayout call this after updating the user info.
	 */
	public void refresh() {
		if (SymeraUser.getInstance() == null)
			return;
		if (SymeraUser.getInstance().hasNewMessage()) {
			messageText.setText(getContext().getString(R.string.message_new));
			messageText.setAnimation(blinkAnimation);
			blinkAnimation.start();
		} else {
			messageText.setText(getContext().getString(R.string.messages));
			messageText.clearAnimation();
		}
	}

	private void initLayout(Context context) {
		_context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.ti_top_bar, this);

		downloadText = (TextView) rootView.findViewById(R.id.title_bar_download_text);
		userNameText = (TextView) findViewById(R.id.title_bar_user_name);
		userIcon = (ImageView) findViewById(R.id.title_bar_user_icon);
		messageText = (TextView) findViewById(R.id.title_bar_message_text);

		// Fades between 10% and full opacity over 500 ms, then reverses, so one dim-and-back cycle
		// takes a second. It repeats until clearAnimation is called.
		blinkAnimation = new AlphaAnimation(0.1f, 1.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		userIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping here while the profile screen is already showing does nothing, so a
				// second copy of that screen is not opened.
				if (getContext() instanceof ProfileActivity) {
					return;
				}
				Intent toProfileIntent = new Intent(getContext(), ProfileActivity.class);
				getContext().startActivity(toProfileIntent);
			}
		});

		userNameText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof ProfileActivity) {
					return;
				}
				Intent toProfileIntent = new Intent(getContext(), ProfileActivity.class);
				getContext().startActivity(toProfileIntent);
			}
		});

		downloadText.setClickable(true);
		downloadText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(_context instanceof DownloadManagerActivity)) {
					Intent intent = new Intent(_context, DownloadManagerActivity.class);
					_context.startActivity(intent);
				}
			}
		});

		gamepadText = (TextView) rootView.findViewById(R.id.title_bar_gamepad_text);
		gamepadIcon = (ImageView) rootView.findViewById(R.id.title_bar_gamepad_icon);
		// The controller count is set even in the layout editor's preview. The user lookups below
		// are skipped there, because isInEditMode is true only inside the editor.
		initGamePadCount();
		if (!this.isInEditMode()) {
			this.updateUserName();
			this.updateUserIcon();
			this.refresh();
		}
		messageText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(_context instanceof MessageManagerActivity)) {
					// The new-message flag is cleared and the blink stopped before leaving, so the
					// next refresh shows the plain label.
					messageText.setText(getContext().getString(R.string.messages));
					messageText.clearAnimation();
					if (SymeraUser.getInstance() != null) {
						SymeraUser.getInstance().setHasNewMessage(false);
					}
					Intent intent = new Intent(_context, MessageManagerActivity.class);
					_context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Example: two connected devices show "2" with the highlighted icon and blue text; no devices
	 * show "0" with the plain icon and light-blue text.
	 */
	private void initGamePadCount() {
		gamepadText.setText(String.valueOf(InputDeviceManager.devices.size()));
		if (InputDeviceManager.devices.size() > 0) {
			gamepadIcon.setImageResource(R.drawable.icon_gamepad_hl);
			gamepadText.setTextColor(_context.getResources().getColor(R.color.ti_blue));
		} else {
			gamepadIcon.setImageResource(R.drawable.icon_gamepad);
			gamepadText.setTextColor(_context.getResources().getColor(R.color.ti_light_blue));
		}
	}

	/**
	 * Gives the four clickable views one shared down-focus target; the gamepad views keep theirs.
	 */
	public void setNextFocusDown(int focusId) {
		downloadText.setNextFocusDownId(focusId);
		userNameText.setNextFocusDownId(focusId);
		userIcon.setNextFocusDownId(focusId);
		messageText.setNextFocusDownId(focusId);
	}

	@Override
	protected void onAttachedToWindow() {
		// Paired with uninitialize in onDetachedFromWindow, so each attach starts the device
		// manager once and each detach stops it.
		InputDeviceManager.initialize();
		// Registered on each attach and unregistered in onDetachedFromWindow.
		IntentFilter filter = new IntentFilter("ACTION_GAMECONTROLLER_CHANGED");
		filter.addAction("ACTION_USERINFO_UPDATED");
		filter.addAction("ACTION_NEWMESSAGE");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(_receiver, filter);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		InputDeviceManager.uninitialize();
		// Unregistering stops broadcasts from updating a bar that is no longer on screen; each new
		// attach registers the receiver again.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_receiver);
		super.onDetachedFromWindow();
	}
}
