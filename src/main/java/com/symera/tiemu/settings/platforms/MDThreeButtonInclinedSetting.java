package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * The three-button row sloped like the inclined six-button layout: 18 lower per column.
 */
public class MDThreeButtonInclinedSetting extends MDThreeButtonDefaultSetting {
	public MDThreeButtonInclinedSetting() {
		layoutName = getString(R.string.three_button_inclined);
		buttonSettings.get(1).yMargin = 34;
		buttonSettings.get(2).yMargin = 52;
	}
}
