package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * The default SFC grid turned upright: two columns of three, Y, X, L beside B, A, R.
 */
public class SFCSixButtonVerticalSetting extends SFCSixButtonDefaultSetting {
	public SFCSixButtonVerticalSetting() {
		layoutName = getString(R.string.vertical);
		// Each row of the default grid becomes a column (xMargin 88, then 16), read from the top down.
		for (int i = 0; i < 6; i++) {
			buttonSettings.get(i).xMargin = i < 3 ? 88 : 16;
			buttonSettings.get(i).yMargin = 160 - 72 * (i % 3);
		}
		// 232 = 160 + 72, one step above the top row.
		voiceButtonSetting.yMargin = 232;
	}
}
