/*
 * Saved layout of the direction control, with a theme value, sized as a square of 144 dp times
 * scale/1000. Scale 1000 gives 144 and scale 700 gives 100 after integer truncation, both before
 * the density multiply.
 */
package com.symera.tiemu.settings;

import android.content.Context;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class DirectionSetting extends ControlSettingBase {

	@TiFieldAnnotation(id=10)
	public int directionTheme;
	
	@Override
	public int getWidth(Context context) {
		return (int) ((144000 * scale / 1000000) * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getHeight(Context context) {
		return (int) ((144000 * scale / 1000000) * context.getResources().getDisplayMetrics().density);
	}
}
