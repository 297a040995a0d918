package com.symera.tiemu.stub;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the system's input dispatcher (a Robolectric shadow): an event an app injects through
 * InputManagerGlobal (Instrumentation.sendKeySync) is delivered, with its input device, to the app's focused window
 * on the main thread; the injecting thread waits for that, up to 5 s. Use with @Config(shadows = ShadowInputInjection.class).
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowInputInjection extends ShadowInputManagerGlobal {
	@Implementation
	protected boolean injectInputEvent(final InputEvent event, int mode) {
		((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(event.getDeviceId()));
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ShadowUiAutomation.injectInputEvent(event);
				done.countDown();
			}
		});
		try {
			return done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}
}
