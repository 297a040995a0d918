package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

public class ArcadeThreeButtonTriangleSetting extends PadLayoutSetting {
	public ArcadeThreeButtonTriangleSetting() {
		layoutName = TiEmuApplication.getInstance().getResources().getString(R.string.triangle);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		directionSetting.directionTheme = 1;
		
		buttonSettings.add(new ButtonSetting(2, 88, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		// C shares B's second argument 16 but moves the third from 16 to 88, leaving A and B alone
		// at 16.
		buttonSettings.add(new ButtonSetting(2, 16, 88, "C", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		// 160 is C's 88 plus 72, the same spacing used between the buttons.
		voiceButtonSetting.yMargin = 160;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_coin), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
