/*
 * Registers an InputManager device listener through the application context. The null handler
 * means its callbacks arrive on the looper of the thread that built this helper.
 */
package com.symera.tiemu.imagine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;

public final class InputDeviceListenerHelper
{
	@SuppressWarnings("unused")
	private static final String logTag = "InputDeviceListenerHelper";

	@SuppressLint("NewApi")
	public InputDeviceListenerHelper(Activity act)
	{
		InputManager inputManager = (InputManager) act.getApplicationContext().getSystemService(Context.INPUT_SERVICE);
		inputManager.registerInputDeviceListener(new Listener(), null);
	}

	private native void deviceChange(int deviceId, int action);

	@SuppressLint("NewApi")
	private final class Listener implements InputManager.InputDeviceListener
	{
		@Override
		public void onInputDeviceAdded(int deviceId)
		{
		}

		@Override
		public void onInputDeviceChanged(int deviceId)
		{
		}

		@Override
		public void onInputDeviceRemoved(int deviceId)
		{
		}
	}
}
