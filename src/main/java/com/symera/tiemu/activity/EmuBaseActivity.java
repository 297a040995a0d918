/*
 * Base screen for emulator game sessions: onCreate stores a static reference to the instance,
 * looks up the controller editor, gamepad, mask and message list views, and hides the system bars.
 * Subclasses supply showMask and askForExit, which key handling calls. displayTouchPad decides,
 * after a short delay, which touch controls the gamepad shows depending on the mask and the input
 * mode. onResume insists on the record-audio permission on Android 6 and later and ends the
 * process if the user declines in the dialog.
 */
package com.symera.tiemu.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.emuhelper.Control_Game_Mask;
import com.symera.tiemu.emuhelper.Control_MessageList;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.utils.Consts;

public abstract class EmuBaseActivity extends Activity {
	protected GameSession _session;
	public boolean IsLocal;
	protected ControllerEditor _controllerEditor;
	protected Control_Game_Controller _gamepad;
	protected Control_Game_Mask _mask;
	protected View mainView;
	
	// message and danmaku
	protected Control_MessageList _messageList;
	
	protected int _buttonCount;
	
	/**
	 * Holds whichever instance most recently ran onCreate; getInstance returns it.
	 */
	private static EmuBaseActivity _instance;
	
	public static EmuBaseActivity getInstance() { return _instance; }
	
	protected Handler _handler = new Handler();
	
	/**
	 * Posted by showNewDanmaku with a 200 ms delay and run on the main thread through _handler.
	 */
	Runnable showNewDanmaku = new Runnable() {

		@Override
		public void run() {
			_gamepad.showNewDanmaku();
		}
	};

	Runnable hideNewDanmaku = new Runnable() {

		@Override
		public void run() {
			_gamepad.hideNewDanmaku();
		}
	};
	
	protected void delayedHide(int delayMillis) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance=this;

		Consts.initImageLoader(this);
		

		// Must be set before hideNav runs, because hideNav applies the system UI flags to this
		// view.
		mainView = getWindow().getDecorView();
		
		// These lookups happen right after super.onCreate, so a subclass has to set its content
		// view before calling this method, or the fields are null.
		_controllerEditor = (ControllerEditor)findViewById(R.id.controller_editor);
		_gamepad = (Control_Game_Controller)findViewById(R.id.control_gamepad);
		
		_mask = (Control_Game_Mask)findViewById(R.id.control_gamemask);
		
		_messageList = (Control_MessageList)findViewById(R.id.controls_message_list);
		
		hideNav();
	}
	
	public void showNewDanmaku() {
		_handler.postDelayed(showNewDanmaku, 200);
	}
	
	public void hideNewDanmaku() {
		_handler.postDelayed(hideNewDanmaku, 200);
	}
	
	public abstract void showMask();

	public abstract void askForExit();

	public void showEditor(PadLayoutSetting layout) {
		_controllerEditor.refresh(layout);
		_controllerEditor.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds fullscreen and no-limits layout flags to the window, and on API 11 and later also hides
	 * the status bar and dims the navigation bar through system UI flags.
	 */
	protected void hideNav() {
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attr);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	public Control_Game_Mask getMask() {
		return _mask;
	}
	
	/**
	 * After 100 ms: with the mask hidden, detected touch input shows every touch button, touch
	 * mode shows only the menu, and otherwise the gamepad is hidden with a toast plus a one-shot
	 * tap listener that brings back the menu. With the mask visible, the gamepad is hidden.
	 */
	public void displayTouchPad() {
		_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (_mask.getVisibility() != View.VISIBLE) {
					if (_mask.checkTouchInput())
					{
						// show all the touch buttons
						_gamepad.setShowAll();
					} 
					else if (_gamepad.isInTouchMode())
					{
						_gamepad.setOnlyShowMenu();
					} 
					else {
						((View)_gamepad.getParent()).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The listener removes itself after the first tap, so later taps
								// on the parent do nothing here.
								_gamepad.setOnlyShowMenu();
								((View)_gamepad.getParent()).setOnClickListener(null);
							}
							
						});
						TiEmuApplication.getInstance().toast(getResources().getString(R.string.press_start_to_showmenu));
						_gamepad.setVisibility(View.INVISIBLE);
					}
					} else {
						_gamepad.setVisibility(View.INVISIBLE);
					}
			}
		}, 100);
	}
	
	/**
	 * Request code passed to requestPermissions for the record-audio request.
	 */
	private static final int RECORD_AUDIO = 2;
	private static final int CALL_PHONE = 3;

	@Override
	protected void onResume() {
		super.onResume();
		// Greater than LOLLIPOP_MR1 means API 23 and later, where permissions are granted at
		// runtime; the check runs on each resume, so the dialog returns while the permission is
		// still missing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			final TiAlertDialog alertDialog = new TiAlertDialog(this,getString(R.string.need_request_permission),getString(R.string.need_request_permission_details),getString(R.string.need_request_permission_setup),getString(R.string.quit));
			// Not cancelable, so the dialog can only be left through its two buttons.
			alertDialog.setCancelable(false);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (alertDialog.isOk) {
						ActivityCompat.requestPermissions(EmuBaseActivity.this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								RECORD_AUDIO);
					} else {
						// Declining terminates the whole process instead of just finishing this
						// activity.
						System.exit(0);
					}
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true marks the key as consumed; every branch except an exit request through Back or
		// Escape sets false before returning.
		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				// Back or Escape closes the first open layer: the message list, then the mask;
				// askForExit is called only when neither is showing.
				if (_messageList.getVisible()) {
					_messageList.hideMessages();
					
					displayTouchPad();
				} else if (_mask.getVisibility() == View.GONE) {
					askForExit();
				} else {
					_mask.hide();
					
					// only show when touch
					displayTouchPad();
					
					// Only the mask-hiding path returns false; closing the message list still
					// returns true.
					result = false;
				}
				break;
			// Menu only opens the mask; it never closes it.
			case KeyEvent.KEYCODE_MENU:
				if (_mask.getVisibility() == View.GONE) {
					showMask();
				}
				result = false;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				// allow volume control
				result = false;
				break;
			// The Start button toggles the mask, reusing displayTouchPad after hiding it.
			case KeyEvent.KEYCODE_BUTTON_START:
				if(_mask.getVisibility() != View.GONE) {
					_mask.hide();
					
					displayTouchPad();
					
				} else {
					showMask();
				}
				result = false;
				break;
			default:
				// Any other key opens the mask if it is hidden, and is reported as not handled.
				if (_mask.getVisibility() == View.GONE) {
					showMask();
				}
			
				result = false;
				break;
		}

		return result;
	}

	public GameSession getSession() {
		return _session;
	}
	
	public int getButtonCount() {
		return _buttonCount;
	}

}
