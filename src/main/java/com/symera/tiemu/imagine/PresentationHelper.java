package com.symera.tiemu.imagine;

import android.app.Activity;
import android.app.Presentation;
import android.view.Display;

/**
 * Presentation on a secondary display, made for the native host by BaseActivity.presentation.
 */
public final class PresentationHelper extends Presentation
{
	public PresentationHelper(Activity act, Display display, long frameTimeNanos)
	{
		super(act, display);
	}
}
