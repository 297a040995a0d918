/*
 * Keeps a static reference to the running Application and shows toasts by posting messages to a
 * handler created with it. This lets toast and shortToast be called from threads other than the
 * one that built the handler.
 */
package com.symera.tiemu.entry;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class TiEmuApplication extends Application {
	private static TiEmuApplication instance;

	@Override
	public void onCreate() {
		instance = this;
		
		super.onCreate();
	}

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A missing flag defaults to true, so only an explicit false gives a short toast.
			if (bundle.getBoolean("long", true)) {
				Toast.makeText(TiEmuApplication.this, bundle.getCharSequence("msg"), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(TiEmuApplication.this, bundle.getCharSequence("msg"), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	public void toast(String msg) {
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean("long", true);
		bundle.putString("msg", msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void shortToast(String msg) {
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean("long", false);
		bundle.putString("msg", msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static TiEmuApplication getInstance() {
		return instance;
	}
}
