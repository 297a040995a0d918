/*
 * Toggles the danmaku and vibration preferences held in the SymeraUser singleton from a small
 * settings dialog. Each toggle button flips its flag and then calls refreshToggles. refreshToggles
 * also runs on every attach, so the buttons reflect the stored values when shown. The screen
 * button only refreshes the toggles and changes no setting.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.utils.Consts;

public class SettingDialog extends Dialog {
	private Button closeButton;
	private Button danmakuButton;
	private Button vibrateButton;
	private Button screenButton;
	private TextView titleText;

	public SettingDialog(Context context) {
		super(context, R.style.Ti_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Consts.initImageLoader(getContext());
		this.setContentView(R.layout.dialog_settings);
		this.setCanceledOnTouchOutside(false);

		closeButton = (Button) findViewById(R.id.setting_close);
		danmakuButton = (Button) findViewById(R.id.setting_danmaku);
		screenButton = (Button) findViewById(R.id.setting_screen);
		vibrateButton = (Button) findViewById(R.id.setting_vibrate);

		titleText = (TextView) findViewById(R.id.dialog_title_text);
		titleText.setText(R.string.mask_settings);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		danmakuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current flag and writes its negation, so each tap flips danmaku on or
				// off.
				SymeraUser.getInstance().setShowDanmaku(
						!SymeraUser.getInstance().isShowDanmaku());
				refreshToggles();
			}
		});
		screenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshToggles();
			}
		});
		vibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SymeraUser.getInstance().setShouldVibrate(
						!SymeraUser.getInstance().shouldVibrate());
				refreshToggles();
			}
		});

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		refreshToggles();
	}

	/**
	 * Each button is labelled with the action a tap will take: while a setting is on it gets a red
	 * background and the hide or no-vibrate text, and while off a green background and the show or
	 * vibrate text.
	 */
	private void refreshToggles() {
		if (SymeraUser.getInstance().isShowDanmaku()) {
			danmakuButton
					.setBackgroundResource(R.drawable.keysetting_red_imagebutton);
			danmakuButton.setText(R.string.danmaku_hide);
		} else {
			danmakuButton
					.setBackgroundResource(R.drawable.keysetting_green_imagebutton);
			danmakuButton.setText(R.string.danmaku_show);
		}

		if (SymeraUser.getInstance().shouldVibrate()) {
			vibrateButton
					.setBackgroundResource(R.drawable.keysetting_red_imagebutton);
			vibrateButton.setText(R.string.no_vibrate);
		} else {
			vibrateButton
					.setBackgroundResource(R.drawable.keysetting_green_imagebutton);
			vibrateButton.setText(R.string.vibrate);
		}
	}
}
