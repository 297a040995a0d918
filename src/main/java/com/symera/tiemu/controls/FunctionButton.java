/*
 * Shows a two-image button whose released (index 0) and pressed (index 1) images come from the
 * shared BUTTONS skin table, looked up by the setting's key name with a fallback to the "Default"
 * entry; the touch callbacks swap between the two images.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;

public class FunctionButton extends EditableView {
	private final BitmapDrawable[] drawables = new BitmapDrawable[2];

	public FunctionButton(Context context) {
		super(context);
	}

	public void onTouchDown() {
		setImageDrawable(drawables[1]);
	}

	public void onTouchUp() {
		setImageDrawable(drawables[0]);
	}

	@Override
	public FunctionButtonSetting getSetting() {
		return (FunctionButtonSetting) _setting;
	}

	/**
	 * Stores the parent width for the base class and shows the released image before the base
	 * class builds the layout. If neither the key nor "Default" has an entry, the drawables held
	 * from an earlier call stay in place.
	 */
	public RelativeLayout.LayoutParams setSetting(int parentWidth, FunctionButtonSetting setting, float scale) {
		_parentWidth = parentWidth;

		BitmapDrawable[] buttons = ControlSettingConsts.BUTTONS.get(setting.keyName);
		if (buttons == null) {
			buttons = ControlSettingConsts.BUTTONS.get("Default"); // 默认皮肤
			if (buttons != null) {
				drawables[0] = buttons[0];
				drawables[1] = buttons[1];
			}
		} else {
			drawables[0] = buttons[0];
			drawables[1] = buttons[1];
		}
		onTouchUp();
		return super.setSetting(setting, scale);
	}
}
