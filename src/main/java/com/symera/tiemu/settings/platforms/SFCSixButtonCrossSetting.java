package com.symera.tiemu.settings.platforms;

import com.symera.tiemu.R;

/**
 * SFC face buttons as a diamond round an empty centre (X top, Y left, A right, B bottom, as on the
 * pad), with L and R in the free top corners.
 */
public class SFCSixButtonCrossSetting extends SFCSixButtonDefaultSetting {
	public SFCSixButtonCrossSetting() {
		layoutName = getString(R.string.cross);
		// Order Y, X, L, B, A, R as in the default grid.
		int[][] margins = {{124, 70}, {70, 124}, {124, 124}, {70, 16}, {16, 70}, {16, 124}};
		for (int i = 0; i < 6; i++) {
			buttonSettings.get(i).xMargin = margins[i][0];
			buttonSettings.get(i).yMargin = margins[i][1];
		}
		// 196 = 124 + 72, as in ArcadeFourButtonCrossSetting.
		voiceButtonSetting.yMargin = 196;
	}
}
