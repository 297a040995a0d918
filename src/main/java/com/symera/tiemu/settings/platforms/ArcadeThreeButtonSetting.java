package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeThreeButtonSetting extends PadLayoutSetting {
	public ArcadeThreeButtonSetting() {
		layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.default_layout);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		directionSetting.directionTheme = 1;
		
		// The second argument runs 160, 88, 16 in steps of 72 while the third stays at 16; the
		// values 16, 32, 64 match A, B and C in the six-button layouts.
		buttonSettings.add(new ButtonSetting(2, 160, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 16, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		// 124 matches the voice offset of the one- and two-button layouts, which also have a
		// single row at 16.
		voiceButtonSetting.yMargin = 124;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
