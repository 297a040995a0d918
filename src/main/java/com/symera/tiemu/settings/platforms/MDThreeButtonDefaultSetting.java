package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * MD three-button pad: A, B, C in one row, a cross pad and mode in place of coin.
 */
public class MDThreeButtonDefaultSetting extends ArcadeThreeButtonSetting {
	public MDThreeButtonDefaultSetting() {
		layoutName = getString(R.string.three_button_default);
		directionSetting.directionTheme = 0;
		functionButtonSetting.get(0).keyName = getString(R.string.btn_mode);
	}
}
