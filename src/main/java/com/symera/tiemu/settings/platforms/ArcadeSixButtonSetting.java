package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeSixButtonSetting extends PadLayoutSetting {
	public ArcadeSixButtonSetting() {
		layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.default_layout);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		directionSetting.directionTheme = 1;
		
		// Values 16, 32, 64, 128, 256, 512 are distinct powers of two, so each face button has its
		// own bit, and none overlaps 0x10000 or 0x20000 used by the function buttons.
		buttonSettings.add(new ButtonSetting(2, 160, 16, "X", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 16, "Y", 256, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 16, "Z", 512, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		// The lower row reuses the upper row's second arguments 160, 88, 16 and differs only in
		// the third, 88 instead of 16, so the grid spacing is 72 both ways.
		buttonSettings.add(new ButtonSetting(2, 160, 88, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 88, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 88, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		// 160 is one 72 step past the lower row's 88.
		voiceButtonSetting.yMargin = 160;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
