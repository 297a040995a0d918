/*
 * Wraps a Control_KeyMap for configuring controls in a given mode. It initializes the map once in
 * the constructor and forwards key-down events to it, so physical buttons can be assigned while
 * the panel is shown.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;

public class Control_PadSetup extends RelativeLayout {
	private Control_KeyMap keyMap;
	private View view;
	private int mode;

	public Control_PadSetup(Context context, AttributeSet attrs, int mode) {
		super(context, attrs);
		this.mode = mode;
		view = LayoutInflater.from(context).inflate(R.layout.control_padsetup,
				this);
		keyMap =  (Control_KeyMap) findViewById(R.id.padsetup_keymap);
		
		// mode 5 also takes the game's button count
		if (this.mode == 5) {
			keyMap.init(this.mode, EmuBaseActivity.getInstance().getButtonCount());
		} else {
			keyMap.init(this.mode);
		}

		// Only ACTION_DOWN events reach the key map and are consumed. Key-up and other actions
		// return false and pass through.
		setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					keyMap.onKeyDown(keyCode, event);
					return true;
				}
				return false;
			}
		});
	}
}
