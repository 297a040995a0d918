/*
 * Lets the user define up to four combos, F1 to F4, each pairing one physical controller key with
 * a set of on-screen pad buttons. Nothing is editable until the first non-back key press:
 * onKeyDown takes that key's device, loads its stored combos for the pad type, reveals the editor
 * and selects F1. From then on, init(index) redraws one slot, the F buttons switch slots, and pad
 * buttons rebuild the emulator key mask. Bind captures the next key from the same device, OK
 * writes comboKeys through ComboKeyMap.setkeys, and cancel drops unsaved edits.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.controls.EditableView;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.emuhelper.TiInputDevice;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.settings.platforms.ArcadeFiveButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeFourButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeOneButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeSixButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeThreeButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeTwoButtonSetting;
import com.symera.tiemu.settings.platforms.FCDefaultSetting;
import com.symera.tiemu.settings.platforms.GBAFourButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.MDSixButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.SFCSixButtonDefaultSetting;
import com.symera.tiemu.utils.ComboKeyMap;
import com.symera.tiemu.utils.PhysicalCombo;

import java.util.ArrayList;

public class PhysicalComboDialog extends Dialog implements View.OnClickListener {
	
	private TextView titleView;
	private RelativeLayout comboLayout;
	private RelativeLayout comboButtonsLayout;
	private Button cancelButton;
	private Button okButton;
	private LinearLayout buttonsLayout;
	private Button bindButton;
	private Button unbindButton;
	private TextView tipsView;
	private Button f1Button;
	private Button f2Button;
	private Button f3Button;
	private Button f4Button;
	/**
	 * The highlighted F button. It is set when the device is chosen, before the F buttons get
	 * their listener, so onClick always finds it set.
	 */
	private Button selectedButton;
	
	/**
	 * Slot 0 to 3 being edited, written only by init.
	 */
	private int currentIndex;
	/**
	 * Four pairs: comboKeys[2*i] holds slot i's physical key code and comboKeys[2*i+1] the OR of
	 * the emulator key codes it presses, so slot 2 uses entries 4 and 5. A zero physical key marks
	 * the slot as unbound.
	 */
	private int[] comboKeys = {0, 0, 0, 0, 0, 0, 0, 0};
	private PadLayoutSetting padLayoutSetting;
	/**
	 * Set by the bind button and cleared once a key from the chosen device arrives.
	 */
	private boolean bindPending;
	/**
	 * Null until the first key press, which then fixes the controller the combos belong to.
	 */
	private String deviceDescriptor;
	private ArrayList<EditableView> editableViews;

	public PhysicalComboDialog(Context context, int padType, int buttonCount) {
		super(context, R.style.Ti_dialog);
		this.padType = padType;
		_buttonCount = buttonCount;
		// arcade pads are keyed by type plus their button count
		if (this.padType == 5) {
			this.padType += _buttonCount;
		}
	}
	
	private int padType;
	private int _buttonCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_physical_combo);
		setCanceledOnTouchOutside(false);
		
		titleView = (TextView) findViewById(R.id.alertdialog_title_text);
		comboLayout = (RelativeLayout) findViewById(R.id.combo_layout);
		comboButtonsLayout = 
				(RelativeLayout) findViewById(R.id.combo_buttons_layout);
		cancelButton = (Button) findViewById(R.id.alertdialog_cancel_btn);
		okButton = (Button) findViewById(R.id.alertdialog_ok_btn);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
		bindButton = (Button) findViewById(R.id.btn_bind);
		unbindButton = (Button) findViewById(R.id.btn_unbind);
		tipsView = (TextView) findViewById(R.id.txt_tips);
		f1Button = (Button) findViewById(R.id.btn_f1);
		f2Button = (Button) findViewById(R.id.btn_f2);
		f3Button = (Button) findViewById(R.id.btn_f3);
		f4Button = (Button) findViewById(R.id.btn_f4);
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ComboKeyMap.setkeys(padType, deviceDescriptor, comboKeys);
				dismiss();
			}
			
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams) comboButtonsLayout.getLayoutParams();
		// Picks the default pad layout for the adjusted pad type. Some cases also resize the
		// container, converting dp to pixels by density: 162 at density 2.0 gives 324 pixels.
		switch (padType) {
		case 1:
			params.width = 
					(int) (162 * getContext().getResources().getDisplayMetrics().density);
			params.height = 
					(int) (90 * getContext().getResources().getDisplayMetrics().density);
			comboButtonsLayout.setLayoutParams(params);
			padLayoutSetting = 
					new FCDefaultSetting();
			break;
		case 2:
			padLayoutSetting = 
					new MDSixButtonDefaultSetting();
			break;
		case 3:
			padLayoutSetting = 
					new SFCSixButtonDefaultSetting();
			break;
		case 4:
			padLayoutSetting = 
					new GBAFourButtonDefaultSetting();
			break;
		case 6:
			params.width = 
					(int) (90 * getContext().getResources().getDisplayMetrics().density);
			params.height = 
					(int) (158 * getContext().getResources().getDisplayMetrics().density);
			comboButtonsLayout.setLayoutParams(params);
			padLayoutSetting = 
					new ArcadeOneButtonSetting();
			break;
		case 7:
			params.width = 
					(int) (162 * getContext().getResources().getDisplayMetrics().density);
			params.height = 
					(int) (158 * getContext().getResources().getDisplayMetrics().density);
			comboButtonsLayout.setLayoutParams(params);
			padLayoutSetting = 
					new ArcadeTwoButtonSetting();
			break;
		case 8:
			params.height = 
					(int) (158 * getContext().getResources().getDisplayMetrics().density);
			comboButtonsLayout.setLayoutParams(params);
			padLayoutSetting = 
					new ArcadeThreeButtonSetting();
			break;
		case 9:
			params.width = 
					(int) (162 * getContext().getResources().getDisplayMetrics().density);
			params.height = 
					(int) (162 * getContext().getResources().getDisplayMetrics().density);
			comboButtonsLayout.setLayoutParams(params);
			padLayoutSetting = 
					new ArcadeFourButtonSetting();
			break;
		case 10:
			padLayoutSetting = 
					new ArcadeFiveButtonSetting();
			break;
		case 11:
			padLayoutSetting = 
					new ArcadeSixButtonSetting();
			break;
		}
		// The list filled here is the one the click listener and init iterate, so it must exist
		// before any pad button is clicked or a slot is shown.
		editableViews = new ArrayList<EditableView>();
		ControllerEditor.addButtons(getContext(), editableViews, comboButtonsLayout, padLayoutSetting);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				GameButton btn = (GameButton) v;
				// Toggles the clicked button between pressed with full alpha and released with
				// ALPHA[5].
				if (btn.isClicked()) {
					btn.onTouchUp();
					EditableView view = (EditableView) v;
					view.getSetting().alpha = ControlSettingConsts.ALPHA[5];
					view.refresh();
				} else {
					EditableView view = (EditableView) v;
					view.getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
					view.refresh();
					btn.onTouchDown();
				}
				// Rebuilds the mask from every pressed button instead of flipping one bit: buttons
				// with codes 0x1 and 0x4 pressed give 5. The mask is stored even while the slot
				// has no physical key.
				int keyCode = 0;
				
				for (EditableView editableView : editableViews) {
					GameButton gameButton = (GameButton) editableView;
					if (gameButton.isClicked()) {
						keyCode = keyCode | gameButton.getSetting().keyCode;
					}
				}
				
				comboKeys[2 * currentIndex + 1] = keyCode;
			}
		};
		
		// Each pad button starts released at ALPHA[5] and focusable, so a controller can move to
		// it.
		for (EditableView view : editableViews) {
			view.setFocusable(true);
			view.getSetting().alpha = ControlSettingConsts.ALPHA[5];
			view.setBackgroundResource(R.drawable.button_focus_bg);
			view.refresh();
			view.setOnClickListener(onClickListener);
		}
		
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindPending = true;
				tipsView.setText(R.string.push_to_bind);
			}
		});
		
		unbindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing both entries and saving at once makes unbind persist even if the dialog
				// is later cancelled.
				comboKeys[2 * currentIndex] = 0;
				comboKeys[2 * currentIndex + 1] = 0;
				ComboKeyMap.setkeys(padType, deviceDescriptor, comboKeys);
				init(currentIndex);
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
		// The first non-back key chooses the device; back still reaches the superclass and can
		// close the dialog.
		if (deviceDescriptor == null && keyCode != KeyEvent.KEYCODE_BACK) {
			this.deviceDescriptor = device.getDescriptor();
			SparseArray<PhysicalCombo> map = 
					ComboKeyMap.getKeyMap(padType).getDeviceKeyMap(deviceDescriptor);
			if (map != null) {
				// Stored combos are keyed by physical key code, and each value names its slot and
				// emulator mask, which are spread back into the pairs.
				for (int j = 0; j < map.size(); j++) {
					int k = map.keyAt(j);
					PhysicalCombo v = map.get(k);
					if (v != null) {
						comboKeys[2 * v.index] = k;
						comboKeys[2 * v.index + 1] = v.emuKey;
					}
				}
			}
			titleView.setText(device.getName());
			comboLayout.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);
			comboLayout.requestFocus();
			f1Button.setSelected(true);
			selectedButton = f1Button;
			// Shows F1 before the F buttons get this dialog as listener, so selectedButton is
			// already set whenever onClick runs.
			init(0);
			f1Button.setOnClickListener(this);
			f2Button.setOnClickListener(this);
			f3Button.setOnClickListener(this);
			f4Button.setOnClickListener(this);
			
			return true;
		}
		// While binding, a key from another controller is returned unhandled and the bind stays
		// pending.
		if (deviceDescriptor != null && bindPending) {
			if (device.getDescriptor().equals(deviceDescriptor)) {
				comboKeys[2 * currentIndex] = keyCode;
				init(currentIndex);
				bindPending = false;
				return true;
			} else {
				return false;
			}
		}
		// Keys pressed after the device is chosen but outside a bind get default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void init(int index) {
		currentIndex = index;
		// Only the physical key decides whether the slot counts as bound; a mask without one is
		// shown as unbound with all buttons released.
		if (comboKeys[2 * index] != 0) {
			// KeyEvent.keyCodeToString exists only from API level 12, so older systems show a
			// generic bound text.
			if (Build.VERSION.SDK_INT >= 12) {
				tipsView.setText(
						String.format(
								getContext().getResources().getString(R.string.binded_with_key), 
								KeyEvent.keyCodeToString(comboKeys[2 * index])));
			} else {
				tipsView.setText(R.string.binded);
			}
			for (EditableView view : editableViews) {
				GameButton btn = (GameButton) view;
				// A button shows as pressed when all of its key code bits are in the mask: mask
				// 0x3 presses a button with 0x1 but not one with 0x4.
				if ((comboKeys[2 * index + 1] & btn.getSetting().keyCode) == btn.getSetting().keyCode) {
					btn.onTouchDown();
					view.getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
				} else {
					btn.onTouchUp();
					view.getSetting().alpha = ControlSettingConsts.ALPHA[5];
				}
				view.setBackgroundResource(R.drawable.button_focus_bg);
				view.refresh();
			}
			unbindButton.setVisibility(View.VISIBLE);
		} else {
			tipsView.setText(R.string.unbinded);
			for (EditableView view : editableViews) {
				((GameButton) view).onTouchUp();
				view.getSetting().alpha = ControlSettingConsts.ALPHA[5];
				view.setBackgroundResource(R.drawable.button_focus_bg);
				view.refresh();
			}
			unbindButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Moves the highlight to the clicked F button and redraws the slot it stands for.
		selectedButton.setSelected(false);
		v.setSelected(true);
		selectedButton = (Button) v;
		switch (v.getId()) {
		case R.id.btn_f1:
			init(0);
			break;
		case R.id.btn_f2:
			init(1);
			break;
		case R.id.btn_f3:
			init(2);
			break;
		case R.id.btn_f4:
			init(3);
			break;
		}
	}
}
