package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * MD six-button pad: the inclined arcade layout with a cross pad and mode in place of coin.
 */
public class MDSixButtonInclinedSetting extends ArcadeSixButtonInclinedSetting {
	public MDSixButtonInclinedSetting() {
		layoutName = getString(R.string.six_button_inclined);
		directionSetting.directionTheme = 0;
		functionButtonSetting.get(0).keyName = getString(R.string.btn_mode);
	}
}
