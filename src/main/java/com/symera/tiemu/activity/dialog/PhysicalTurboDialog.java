/*
 * Lets the user pick which buttons of a connected physical controller fire in turbo mode, using an
 * on-screen pad that matches the game's layout. The dialog first waits for a key press to learn
 * which input device it is editing. It then preloads that device's saved turbo buttons from
 * PhysicalTurbo and makes the pad visible. Tapping a pad button toggles its turbo look, and OK
 * folds the key codes of all toggled buttons into one mask saved for that device. The descriptor
 * field is the shared state: it stays null until the first non-Back key arrives and is not cleared
 * afterwards.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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
import com.symera.tiemu.utils.PhysicalTurbo;

import java.util.ArrayList;

public class PhysicalTurboDialog extends Dialog {
	/**
	 * Pad layout code; 1 to 4 pick fixed console layouts and 6 to 11 pick arcade layouts with one
	 * to six buttons.
	 */
	private int layoutType;
	private int buttonCount;
	private LinearLayout buttonsContainer;
	private RelativeLayout buttonsLayout;
	private TextView titleText;
	private Button cancelButton;
	private Button okButton;
	private PadLayoutSetting layoutSetting;

	/**
	 * Pad buttons created by ControllerEditor.addButtons; the casts below assume each entry is a
	 * GameButton.
	 */
	private ArrayList<EditableView> buttons;

	/**
	 * Descriptor of the controller being edited; null until the first non-Back key press, and it
	 * selects whose turbo settings are loaded and saved.
	 */
	private String descriptor;

	public PhysicalTurboDialog(Context context, int layoutType, int buttonCount) {
		super(context, R.style.Ti_dialog);
		this.layoutType = layoutType;
		this.buttonCount = buttonCount;
		// arcade layouts are selected by adding the button count
		if (this.layoutType == 5) {
			// For example, layout 5 with 3 buttons becomes 8, which selects
			// ArcadeThreeButtonSetting below; other layouts ignore buttonCount.
			this.layoutType += buttonCount;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_physical_turbo);
		setCanceledOnTouchOutside(false);

		titleText = (TextView) findViewById(R.id.alertdialog_title_text);
		buttonsLayout = (RelativeLayout) findViewById(R.id.buttons_layout);
		buttonsContainer = (LinearLayout) findViewById(R.id.f_buttons_layout);
		cancelButton = (Button) findViewById(R.id.alertdialog_cancel_btn);
		okButton = (Button) findViewById(R.id.alertdialog_ok_btn);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OR-ing rather than adding means two buttons sharing a key code count once; e.g.
				// selected buttons with key codes 1 and 4 give a mask of 5.
				int sum = 0;
				for (EditableView buttonView : buttons) {
					GameButton button = (GameButton) buttonView;
					if (button.isClicked()) {
						sum = sum
								| button.getSetting().keyCode;
					}
				}
				// Stored under the descriptor captured in onKeyDown, where PhysicalTurbo.isTurbo
				// is queried per key code for the same device.
				PhysicalTurbo.setTurbo(descriptor, sum);
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsLayout
				.getLayoutParams();
		// Sizes are given in dp and scaled by screen density, e.g. 162 dp at density 2.0 becomes
		// 324 px; cases 2, 3, 4, 10 and 11 keep the container size from the layout file, and case
		// 8 changes only the height.
		switch (layoutType) {
		case 1:
			params.width = (int) (162 * getContext().getResources()
					.getDisplayMetrics().density);
			params.height = (int) (90 * getContext().getResources()
					.getDisplayMetrics().density);
			buttonsLayout.setLayoutParams(params);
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
		case 6:
			params.width = (int) (90 * getContext().getResources()
					.getDisplayMetrics().density);
			params.height = (int) (158 * getContext().getResources()
					.getDisplayMetrics().density);
			buttonsLayout.setLayoutParams(params);
			layoutSetting = new ArcadeOneButtonSetting();
			break;
		case 7:
			params.width = (int) (162 * getContext().getResources()
					.getDisplayMetrics().density);
			params.height = (int) (158 * getContext().getResources()
					.getDisplayMetrics().density);
			buttonsLayout.setLayoutParams(params);
			layoutSetting = new ArcadeTwoButtonSetting();
			break;
		case 8:
			params.height = (int) (158 * getContext().getResources()
					.getDisplayMetrics().density);
			buttonsLayout.setLayoutParams(params);
			layoutSetting = new ArcadeThreeButtonSetting();
			break;
		case 9:
			params.width = (int) (162 * getContext().getResources()
					.getDisplayMetrics().density);
			params.height = (int) (162 * getContext().getResources()
					.getDisplayMetrics().density);
			buttonsLayout.setLayoutParams(params);
			layoutSetting = new ArcadeFourButtonSetting();
			break;
		case 10:
			layoutSetting = new ArcadeFiveButtonSetting();
			break;
		case 11:
			layoutSetting = new ArcadeSixButtonSetting();
			break;
		}

		// addButtons fills this list from layoutSetting, so it must exist before the listeners and
		// alpha defaults below are applied.
		buttons = new ArrayList<EditableView>();
		ControllerEditor.addButtons(getContext(), buttons, buttonsLayout,
				layoutSetting);

		// Toggles a pad button between off (turbo cleared, released, dimmed to ALPHA[5]) and on
		// (turbo set, pressed, the last ALPHA entry); the OK handler later reads isClicked to
		// collect the chosen keys.
		View.OnClickListener onButtonClickedListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameButton b = (GameButton) v;
				if (b.isClicked()) {
					b.setIsTurbo(false);
					b.onTouchUp();
					((EditableView) v).getSetting().alpha = ControlSettingConsts.ALPHA[5];
					((EditableView) v).refresh();
				} else {
					b.setIsTurbo(true);
					b.onTouchDown();
					((EditableView) v).getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
					((EditableView) v).refresh();
				}
			}
		};

		// Every button starts dimmed and focusable, with a focus background, so it can be reached
		// and toggled by key navigation.
		for (EditableView buttonView : buttons) {
			buttonView.setFocusable(true);
			buttonView.getSetting().alpha = ControlSettingConsts.ALPHA[5];
			buttonView.setBackgroundResource(R.drawable.button_focus_bg);
			buttonView.refresh();

			buttonView.setOnClickListener(onButtonClickedListener);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TiInputDevice device;

		// Sources at or below this threshold are resolved through getDevice(source), all others
		// through the event's InputDevice.
		if (event.getSource() <= -62015) {
			device = InputDeviceManager.getDevice(event.getSource());
		} else {
			device = InputDeviceManager.getDevice(event.getDevice());
		}

		// Only the first non-Back key is claimed: it fixes the descriptor, so later presses, and
		// Back at any time, fall through to the default Dialog handling.
		if (descriptor == null && keyCode != KeyEvent.KEYCODE_BACK) {
			descriptor = device.getDescriptor();

			// Preloads the saved state so buttons already in turbo appear pressed and at full
			// alpha before the user edits them.
			for (EditableView buttonView : buttons) {
				GameButton button = (GameButton) buttonView;
				button.setIsTurbo(PhysicalTurbo.isTurbo(descriptor,
						button.getSetting().keyCode));
				if (button.isTurbo()) {
					button.onTouchDown();
					button.getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
					button.refresh();
				}
			}

			titleText.setText(device.getName());
			buttonsLayout.setVisibility(View.VISIBLE);
			buttonsContainer.setVisibility(View.VISIBLE);
			// Returning true consumes the identifying key so it has no other effect.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
