/*
 * Two-image button whose released and pressed images always come from the "VOICE" entry of the
 * BUTTONS table; the touch callbacks swap between them.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.VoiceButtonSetting;

public class VoiceButton extends EditableView {
	private final BitmapDrawable[] drawables = new BitmapDrawable[2];

	public VoiceButton(Context context) {
		super(context);
	}

	public void onTouchDown() {
		setImageDrawable(drawables[1]);
	}

	public void onTouchUp() {
		setImageDrawable(drawables[0]);
	}

	@Override
	public VoiceButtonSetting getSetting() {
		return (VoiceButtonSetting) _setting;
	}

	/**
	 * Shows the released image before the base class computes the layout from the setting and the
	 * scale.
	 */
	public RelativeLayout.LayoutParams setSetting(VoiceButtonSetting setting, float scale) {
		BitmapDrawable[] buttons = ControlSettingConsts.BUTTONS.get("VOICE");
		drawables[0] = buttons[0];
		drawables[1] = buttons[1];
		onTouchUp();
		return super.setSetting(setting, scale);
	}
}
