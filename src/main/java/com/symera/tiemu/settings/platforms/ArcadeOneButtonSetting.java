/*
 * Builds the default one-button arcade pad: a direction control, a single face button, a voice
 * button and a pair of function buttons. All of it is written during construction into fields
 * inherited from PadLayoutSetting.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeOneButtonSetting extends PadLayoutSetting {
	public ArcadeOneButtonSetting() {
		// The name is read from the application's string resources, so
		// TiEmuApplication.getInstance() must return a live instance before this layout is
		// created.
		layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.default_layout);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		directionSetting.directionTheme = 1;
		
		// The lone button carries 16, the same value the A button has in every other layout in
		// this package.
		buttonSettings.add(new ButtonSetting(2, 16, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		voiceButtonSetting.yMargin = 124;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
