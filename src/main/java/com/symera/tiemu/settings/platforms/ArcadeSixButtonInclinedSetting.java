package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeSixButtonInclinedSetting extends PadLayoutSetting {
	public ArcadeSixButtonInclinedSetting() {
		layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.inclined);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		directionSetting.directionTheme = 1;
		
		// Each row keeps the second argument at 160, 88, 16 while the third grows by 18 per step,
		// so X, Y, Z get 16, 34, 52 and tilt the row; the lower row A, B, C repeats this from 88
		// as 88, 106, 124.
		buttonSettings.add(new ButtonSetting(2, 160, 16, "X", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 34, "Y", 256, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 52, "Z", 512, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 160, 88, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 106, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 124, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		// 196 is 124, the largest third argument among the face buttons, plus 72.
		voiceButtonSetting.yMargin = 196;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
