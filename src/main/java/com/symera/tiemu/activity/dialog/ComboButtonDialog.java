/*
 * Lets the user pick several pad buttons at once and folds them into one combo. onCreate picks a
 * PadLayoutSetting from the layout type (and, for type 5, the button count), has ControllerEditor
 * place its buttons into combo_layout, and makes each button toggle on tap. OK ORs the key codes
 * of the toggled buttons into keyCode and joins their sorted key strings into keyString. getKey,
 * getKeyCode and isOk are meant to be read after the dialog has been dismissed.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.controls.EditableView;
import com.symera.tiemu.controls.GameButton;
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

import java.util.ArrayList;
import java.util.Arrays;

public class ComboButtonDialog extends Dialog {

	private Button okButton;
	private Button cancelButton;
	private TextView titleView;
	private RelativeLayout layout;
	private PadLayoutSetting layoutSetting;
	private ArrayList<EditableView> editableViews;
	/**
	 * Starts empty, so OK with nothing toggled leaves it empty and isOk false.
	 */
	private String keyString = "";
	private int keyCode;
	private final int layoutType;
	private final int _buttonCount;
	/**
	 * Set true only by OK when the joined key string is longer than one character; Cancel sets it
	 * false.
	 */
	private boolean ok;

	public ComboButtonDialog(Context context, int type, int buttonCount) {
		super(context, R.style.Ti_dialog);
		layoutType = type;
		_buttonCount = buttonCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_combo);
		titleView = (TextView) findViewById(R.id.alertdialog_title_text);
		layout = (RelativeLayout) findViewById(R.id.combo_layout);
		okButton = (Button) findViewById(R.id.alertdialog_ok_btn);
		cancelButton = (Button) findViewById(R.id.alertdialog_cancel_btn);
		titleView.setText(R.string.select_combo_buttons);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ok = false;
				dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> sr = new ArrayList<String>();
				for (EditableView view : editableViews) {
					GameButton btn = (GameButton) view;
					if (btn.isClicked()) {
						// Bitwise OR merges the selected buttons' codes, e.g. 0x1 and 0x4 give
						// 0x5.
						keyCode |= btn.getSetting().keyCode;
						sr.add(btn.getSetting().keyString);
					}
				}
				Object[] array = sr.toArray();
				// Sorting by the strings' natural order makes the combo text independent of where
				// the buttons sit in the layout, e.g. "B" and "A" join as "AB".
				Arrays.sort(array);
				for (int i = 0; i < array.length; i++) {
					keyString += array[i];
				}

				// A one-character result such as "A" is not accepted as a combo; "AB" passes.
				if (keyString.length() > 1) {
					ok = true;
				}
				dismiss();
			}
		});

		// lp is the layout's own params object, changed in place and reapplied with
		// setLayoutParams; branches that do not touch it keep the size from dialog_combo.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		switch (layoutType) {
		case 1:
			// Sizes are in dp scaled by screen density, e.g. 162 at density 2.0 gives 324 pixels,
			// truncated by the int cast.
			lp.width = (int) (162 * getContext().getResources()
					.getDisplayMetrics().density);
			lp.height = (int) (90 * getContext().getResources()
					.getDisplayMetrics().density);
			layout.setLayoutParams(lp);
			layoutSetting = new FCDefaultSetting();
			break;
		case 2:
			layoutSetting = new MDSixButtonDefaultSetting();
			break;
		case 3:
			layoutSetting = new SFCSixButtonDefaultSetting();
			break;
		case 4:
			layoutSetting = new GBAFourButtonDefaultSetting();
			break;
		case 5:
			switch (_buttonCount) {
			case 1:
				lp.width = (int) (90 * getContext().getResources()
						.getDisplayMetrics().density);
				lp.height = (int) (158 * getContext().getResources()
						.getDisplayMetrics().density);
				layout.setLayoutParams(lp);
				layoutSetting = new ArcadeOneButtonSetting();
				break;
			case 2:
				lp.width = (int) (162 * getContext().getResources()
						.getDisplayMetrics().density);
				lp.height = (int) (158 * getContext().getResources()
						.getDisplayMetrics().density);
				layout.setLayoutParams(lp);
				layoutSetting = new ArcadeTwoButtonSetting();
				break;
			case 3:
				// Only the height changes here; the width stays as the layout file gives it.
				lp.height = (int) (158 * getContext().getResources()
						.getDisplayMetrics().density);
				layout.setLayoutParams(lp);
				layoutSetting = new ArcadeThreeButtonSetting();
				break;
			case 4:
				lp.width = (int) (162 * getContext().getResources()
						.getDisplayMetrics().density);
				lp.height = (int) (162 * getContext().getResources()
						.getDisplayMetrics().density);
				layout.setLayoutParams(lp);
				layoutSetting = new ArcadeFourButtonSetting();
				break;
			case 5:
				layoutSetting = new ArcadeFiveButtonSetting();
				break;
			case 6:
				layoutSetting = new ArcadeSixButtonSetting();
				break;
			}
			break;
		}

		// ControllerEditor.addButtons fills this with one view per button of layoutSetting; the OK
		// listener casts each back to GameButton.
		editableViews = new ArrayList<EditableView>();
		ControllerEditor.addButtons(getContext(), editableViews, layout,
				layoutSetting);
		// One shared listener toggles a button: a clicked one gets onTouchUp, an unclicked one
		// onTouchDown, so isClicked flips with each tap.
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameButton btn = (GameButton) v;
				if (btn.isClicked()) {
					btn.onTouchUp();
				} else {
					btn.onTouchDown();
				}
			}
		};
		for (EditableView btn : editableViews) {
			// Each button's setting gets the last entry of ControlSettingConsts.ALPHA before
			// refresh redraws it.
			btn.getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
			btn.refresh();
			btn.setOnClickListener(listener);
		}
	}

	public String getKey() {
		return keyString;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public boolean isOk() {
		return ok;
	}
}
