/*
 * Layout fields shared by on-screen controls, each tagged with a TiFieldAnnotation id; subclasses
 * turn scale and display density into pixel sizes.
 */
package com.symera.tiemu.settings;

import android.content.Context;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public abstract class ControlSettingBase {

	@TiFieldAnnotation(id=1)
	public int direction;
	@TiFieldAnnotation(id=2)
	public int xMargin;
	@TiFieldAnnotation(id=3)
	public int yMargin;
	@TiFieldAnnotation(id=4)
	public int scale;
	@TiFieldAnnotation(id=5)
	public int alpha;

	
	abstract public int getWidth(Context context);
	abstract public int getHeight(Context context);

	public float getAlpha() {
	    // alpha is a percentage: 60 becomes 0.6f.
	    return (float) alpha / 100.0f;
	}
}
