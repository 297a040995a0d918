/*
 * Waits for a key press from a physical controller and hands the resolved device to a callback.
 * onKeyDown maps the event's source or device id to a TiInputDevice through InputDeviceManager and
 * passes it to the callback, if one is set, for every key but back. The dialog does not dismiss
 * itself, so the callback's owner decides what happens next.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.symera.tiemu.R;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.emuhelper.TiInputDevice;

public class PhysicalPadSettingDialog extends Dialog {

	/**
	 * Never assigned in this class, so it stays null and every non-back key down goes to the
	 * callback.
	 */
	private String deviceDescriptor;
	private Button cancelButton;
	private PhysicalPadSettingDialogCallback callback;
	
	public interface PhysicalPadSettingDialogCallback {
		void callback(TiInputDevice device);
	}
	
	public void setCallback(PhysicalPadSettingDialogCallback callback) {
		this.callback = callback;
	}

	public PhysicalPadSettingDialog(Context context) {
		super(context, R.style.Ti_dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_physical_padsetting);
		setCanceledOnTouchOutside(false);
		
		cancelButton = (Button) findViewById(R.id.alertdialog_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TiInputDevice device = null;
		// sources at or below -62015 are looked up by source id
		if (event.getSource() <= -62015) {
			device = InputDeviceManager.
					getDevice(event.getSource());
		} else {
			device = InputDeviceManager.
					getDevice(event.getDevice());
		}
		if (deviceDescriptor == null && keyCode != KeyEvent.KEYCODE_BACK) {
			if (callback != null) {
				callback.callback(device);
			}
			// The key is consumed even when no callback is set; back falls through to the
			// superclass for default back handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
