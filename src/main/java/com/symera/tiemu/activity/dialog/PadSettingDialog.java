/*
 * Hosts the on-screen key-map editor for one pad mode and forwards key presses to it until it
 * declines one, which closes the dialog. onCreate initializes the Control_KeyMap view from the
 * mode passed in as buttonCount. The key listener then hands each key-down event to that view.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.emuhelper.Control_KeyMap;

public class PadSettingDialog extends Dialog {
	
	private int mode;
	
	private Control_KeyMap keyMap;
	private TextView titleView;
	
	public PadSettingDialog(Context context, int buttonCount) {
		super(context, R.style.Ti_dialog);
		mode = buttonCount;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null, so no saved instance state reaches the superclass.
		super.onCreate(null);
		setContentView(R.layout.dialog_padsetting);
		setCanceledOnTouchOutside(false);
		
		titleView = (TextView)findViewById(R.id.dialog_title_text);
		titleView.setText(R.string.pad_setting);
		keyMap = (Control_KeyMap)findViewById(R.id.setting_keymap);
		// mode 5 also needs the current game's button count
		if (mode == 5) {
			keyMap.init(mode, EmuBaseActivity.getInstance().getButtonCount());
		} else {
			keyMap.init(mode);
		}
		setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (!keyMap.onKeyDown(keyCode, event)) {
						dismiss();
					}
					// Each key down is consumed whether or not the map accepted it; key up and
					// other actions return false and get default handling.
					return true;
				}
				return false;
			}
			
		});
	}
	
}
