package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * MD six-button pad: the arcade two-row layout with a cross pad and mode in place of coin.
 */
public class MDSixButtonDefaultSetting extends ArcadeSixButtonSetting {
	public MDSixButtonDefaultSetting() {
		layoutName = getString(R.string.six_button_default);
		directionSetting.directionTheme = 0;
		functionButtonSetting.get(0).keyName = getString(R.string.btn_mode);
	}
}
