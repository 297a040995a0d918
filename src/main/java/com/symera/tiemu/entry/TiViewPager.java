/*
 * Provides a ViewPager that can be frozen: scrollTo calls are dropped while scrollEnabled is
 * false, keeping the visible page offset where it is. Scrolling starts enabled, and setScrollble
 * toggles it.
 */
package com.symera.tiemu.entry;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class TiViewPager extends ViewPager {

	private boolean scrollEnabled = true;
	
	public TiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TiViewPager(Context context) {
		super(context);
	}

	@Override
	public void scrollTo(int x, int y) {
		if(scrollEnabled)
			super.scrollTo(x, y);
	}

	/**
	 * @return whether scrolling is enabled
	 */
	public boolean isScrollble() {
		return scrollEnabled;
	}

	/**
	 * @param tabScrollble
	 *            whether scrolling is enabled
	 */
	public void setScrollble(boolean tabScrollble) {
		this.scrollEnabled = tabScrollble;
	}
}
