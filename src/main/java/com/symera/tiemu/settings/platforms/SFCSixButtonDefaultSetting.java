/*
 * Builds the default SFC touch-pad layout: a direction pad, six buttons in a grid whose columns
 * and rows are 72 apart, a voice button beside the upper row, and select and start. The cross and
 * vertical layouts extend this one and move buttons by list index, so the order of the adds below
 * (Y, X, L, B, A, R) is what they rely on.
 */
package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;

/**
 * SFC six buttons in two rows of three: Y, X, L above B, A, R. The codes follow KeyMap.initsfc,
 * which stores A, B, X, Y, L, R in the bits 16 to 512.
 */
public class SFCSixButtonDefaultSetting extends PadLayoutSetting {
	public SFCSixButtonDefaultSetting() {
		layoutName = getString(R.string.default_layout);
		
		directionSetting.direction = 1;
		directionSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		directionSetting.xMargin = 32;
		directionSetting.yMargin = 32;
		directionSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// The upper row sits at 88 and the lower at 16, with columns at 160, 88 and 16; each code
		// is a different single bit between 16 and 512.
		buttonSettings.add(new ButtonSetting(2, 160, 88, "Y", 128, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 88, "X", 64, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 88, "L", 256, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 160, 16, "B", 32, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 88, 16, "A", 16, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		buttonSettings.add(new ButtonSetting(2, 16, 16, "R", 512, ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		
		voiceButtonSetting.direction = 2;
		voiceButtonSetting.scale = ControlSettingConsts.SCALE_NORMAL;
		voiceButtonSetting.xMargin = 16;
		// 160 = 88 + 72, one step below the upper row.
		voiceButtonSetting.yMargin = 160;
		voiceButtonSetting.alpha = ControlSettingConsts.ALPHA_NORMAL;
		
		// Function Buttons
		functionButtonSetting.add(new FunctionButtonSetting(3, 40, 0x10000, getString(R.string.btn_select), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
		functionButtonSetting.add(new FunctionButtonSetting(3, -40, 0x20000, getString(R.string.btn_start), ControlSettingConsts.SCALE_NORMAL, ControlSettingConsts.ALPHA_NORMAL));
	}
}
