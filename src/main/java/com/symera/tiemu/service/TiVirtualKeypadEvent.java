/*
 * Handles traffic on a registered keypad connection. Method 112 keeps the device alive, method 4
 * presses the Android key code in header 16 and method 3 releases it, each injected through
 * Instrumentation with the device id as event source. START and A also send DPAD_CENTER, and B
 * also sends BACK. On disconnect the device is removed from the service's map and database, and
 * its removal is broadcast.
 */
package com.symera.tiemu.service;

import android.app.Instrumentation;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiVirtualKeypadEvent implements TiEventReceived {
	private static final String TAG = "TiVirtualKeypadEvent";
	/**
	 * Holds the last injected event; each branch overwrites it.
	 */
	KeyEvent keyEvent;
	private int deviceId;

	/**
	 * Created by TiVirtualKeypad.registerDevice with the device's negative id.
	 */
	public TiVirtualKeypadEvent(int id) {
		deviceId = id;
		instrumentation = new Instrumentation();
	}

	private Instrumentation instrumentation;
	int retryCount = 0;

	@Override
	public void transactionCreated(TiConnection connection,
			TiTransaction transaction) {
		// Every request carrying a sequence header is acknowledged with -16 before it is handled,
		// whatever its method.
		if (transaction.getRequest().getCsquence()!=null) {//has csquence header
			transaction.sendResponse((byte) -16);
		}
		TiRequest request = transaction.getRequest();
		if (request.getMethod() == 112) {
			// The agent is the TiVirtualInputDevice that registerDevice set on this connection.
			TiVirtualInputDevice device=(TiVirtualInputDevice)connection.getAgent();
			if (device!=null) {
				device.keepAlive();
			}
		} else if (request.getMethod() == 4) {
			TiHeader buttonId = request.getHeader((byte) 16);
			if (buttonId != null) {
				// The header value is used directly as an Android key code such as
				// KEYCODE_DPAD_UP.
				int key = buttonId.getInt();
				try {
					// Each of the four D-pad keys sends one event and returns; the result is the
					// same as the general path below, which adds no extra event for them.
					if (key == KeyEvent.KEYCODE_DPAD_UP) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);
						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}

					// Other keys are injected as they are; START or A then add a DPAD_CENTER
					// press, and B adds a BACK press.
					keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
					keyEvent.setSource(deviceId);
					instrumentation.sendKeySync(keyEvent);

					if (key == KeyEvent.KEYCODE_BUTTON_START
							|| key == KeyEvent.KEYCODE_BUTTON_A) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DPAD_CENTER);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);
					}
					if (key == KeyEvent.KEYCODE_BUTTON_B) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_BACK);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);
					}
				} catch (Exception e) {
					// Injection failures are only logged, when Consts allows error level, and that
					// key event is dropped.
					if (Consts.isLoggable(Log.ERROR)) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}else if(request.getMethod()==3){
			// Method 3 mirrors method 4 with ACTION_UP events, so each release matches the press
			// sent earlier, extras included.
			TiHeader buttonId = request.getHeader((byte) 16);
			if (buttonId != null) {
				int key = buttonId.getInt();
				try {
					if (key == KeyEvent.KEYCODE_DPAD_UP) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);
						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}
					if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

						return;
					}

					keyEvent = new KeyEvent(KeyEvent.ACTION_UP, key);
					keyEvent.setSource(deviceId);
					instrumentation.sendKeySync(keyEvent);

					if (key == KeyEvent.KEYCODE_BUTTON_START
							|| key == KeyEvent.KEYCODE_BUTTON_A) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
								KeyEvent.KEYCODE_DPAD_CENTER);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);

					}
					if (key == KeyEvent.KEYCODE_BUTTON_B) {
						keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
								KeyEvent.KEYCODE_BACK);
						keyEvent.setSource(deviceId);
						instrumentation.sendKeySync(keyEvent);
					}
				} catch (Exception e) {
					if (Consts.isLoggable(Log.ERROR)) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}
	}

	@Override
	public void disconnected(TiConnection connection) {
		TiVirtualInputDevice inputDevice = (TiVirtualInputDevice) connection.getAgent();
		if (inputDevice != null) {
			// The map is keyed by the key string that registerDevice stored in desc, so desc finds
			// the entry.
			TiVirtualKeypad.instance.devices.remove(inputDevice.desc);
			// Removes every stored record with this device's id.
			TiVirtualDeviceProvider.delete(inputDevice);
		}
		// Removal is broadcast with the serialized device, matching the ACTION_NEWINPUTDEVICE
		// broadcast sent at registration.
		Intent intent = new Intent("ACTION_REMOVEINPUTDEVICE");
		intent.putExtra("virtualinputdevice",
				TiObjectConverter.getBytes(inputDevice));
		TiVirtualKeypad.instance.sendBroadcast(intent);
	}

}
