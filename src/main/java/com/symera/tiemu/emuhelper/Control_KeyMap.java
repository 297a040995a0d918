/*
 * A settings panel that records a physical controller's keys for one emulated pad layout. It shows
 * a pad layout and prompts for each control in turn, with a blinking mask over the matching
 * on-screen control. init builds the pad views for a type and clears any earlier session. The
 * start button turns on capture mode, and onKeyDown then walks currentKeyIndex through the prompt
 * sequence for that type. When every slot in keyCodes is filled, the codes are saved through
 * KeyMap under the first device's descriptor and the panel returns to its idle state. Three
 * Handler runnables drive the blinking.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.activity.dialog.PhysicalComboDialog;
import com.symera.tiemu.activity.dialog.PhysicalTurboDialog;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.controls.EditableView;
import com.symera.tiemu.controls.FunctionButton;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.controls.GameDirection;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.settings.platforms.ArcadeFiveButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.ArcadeFourButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeOneButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeSixButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.ArcadeThreeButtonSetting;
import com.symera.tiemu.settings.platforms.ArcadeTwoButtonSetting;
import com.symera.tiemu.settings.platforms.FCTriggerSetting;
import com.symera.tiemu.settings.platforms.GBAFourButtonDefaultSetting;
import com.symera.tiemu.settings.platforms.MDSixButtonInclinedSetting;
import com.symera.tiemu.settings.platforms.SFCSixButtonCrossSetting;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.KeyMap;

import java.util.ArrayList;

/**
 * The inflated layout supplies the message text, the start, turbo and combo buttons, the mask
 * image and the pad container. init must run before the start button is pressed, because the key
 * array, pad views and direction button are only created there.
 */
public class Control_KeyMap extends RelativeLayout {
    /**
     * Prompt text for the current step; it holds R.string.push_any until the first key press of a
     * session.
     */
    TextView messageView;
    private final Button startSettingButton;
    private final ImageView padMask;
    private final RelativeLayout padLayout;
    private final Button turboButton;
    private final Button comboButton;

    /**
     * One slot per control in the prompt sequence; slot i receives the key code pressed while
     * prompt i was shown, and the session ends when the last slot is written.
     */
    int[] keyCodes;

    /**
     * Descriptor of the device whose first key press started the session; later presses from any
     * other descriptor are ignored.
     */
    String desc;
    /**
     * -1 means capture has started but no key has been pressed yet; from 0 up it is the slot
     * awaiting a key, and reaching keyCodes.length ends the session.
     */
    int currentKeyIndex = -1;

    /**
     * Gate for onKeyDown: true only between a press of the start button and the next reset.
     */
    private boolean settingKeys;
    /**
     * Selects the prompt sequence, the pad layout and the KeyMap save and init calls; the code
     * handles values 1 to 5.
     */
    private int keyMapType;
    /**
     * Extra button count used by type 5, both to size keyCodes and to pick the layout; the turbo
     * and combo dialogs also receive it.
     */
    private int extraButtonCount;

    /**
     * The first view added by ControllerEditor, used as the anchor for the direction mask and as
     * the target of the direction blinker.
     */
    private GameDirection directionButton;
    /**
     * Signed value for the direction blinker: positive means the next tick shows the chosen
     * direction, negative means it shows value 4; the magnitude stays the chosen direction.
     */
    private int directionDrawableId;
    /**
     * All pad views built by init; the highlight methods search it by key string or key code.
     */
    private ArrayList<EditableView> editableViews = new ArrayList<>();


    /**
     * Inflates the panel into this layout and wires its three buttons. The start button only
     * switches modes, while the combo and turbo buttons open dialogs for the current type and
     * button count.
     */
    public Control_KeyMap(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.control_keymap, this);

        messageView = (TextView) findViewById(R.id.tMessage);
        startSettingButton = (Button) findViewById(R.id.btn_start_setting);
        padMask = (ImageView) findViewById(R.id.pad_mask);
        padLayout = (RelativeLayout) findViewById(R.id.pad_layout);

        turboButton = (Button) findViewById(R.id.btn_set_turbo);
        comboButton = (Button) findViewById(R.id.btn_set_combo);
        // Hides the three buttons, shows the prompt and turns on capture mode; no prompt text
        // changes until the first key press reaches onKeyDown.
        startSettingButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSettingButton.setVisibility(INVISIBLE);
                        comboButton.setVisibility(INVISIBLE);
                        turboButton.setVisibility(INVISIBLE);
                        messageView.setVisibility(VISIBLE);
                        // The view must be focusable and focused, or key events would go to
                        // another view and onKeyDown would never run.
                        Control_KeyMap.this.setFocusable(true);
                        Control_KeyMap.this.setFocusableInTouchMode(true);
                        Control_KeyMap.this.requestFocus();
                        // Set last so capture begins only once focus is in place; reset clears it
                        // again.
                        settingKeys = true;
                    }
                });
        // When focus leaves this view downward, it moves to the view with this id.
        Control_KeyMap.this.setNextFocusDownId(R.id.mask_continue_game);
        comboButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the type and button count from the latest init, so a combo dialog
                        // opened before init receives the field defaults of 0.
                        PhysicalComboDialog comboDialog = new PhysicalComboDialog(getContext(), keyMapType, extraButtonCount);
                        comboDialog.show();
                        // The window is adjusted after show(), with its padding removed and its
                        // width set from the screen.
                        Window window = comboDialog.getWindow();
                        window.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // Three quarters of the screen width; for example, 1080 pixels wide gives
                        // a dialog 810 pixels wide.
                        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.75);
                        window.setAttributes(lp);
                    }
                });
        turboButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shown with default window settings, unlike the combo dialog.
                        PhysicalTurboDialog turboDialog = new PhysicalTurboDialog(getContext(), keyMapType,extraButtonCount);
                        turboDialog.show();
                    }
                });
    }

    /**
     * Shortcut for types with no extra buttons; for type 5 this matches none of the arcade layout
     * cases.
     */
    public void init(int type) {
        init(type, 0);
    }

    /**
     * Rebuilds the panel for a pad type: resets capture state, sizes keyCodes, chooses a layout
     * and recreates every pad view. For type 5, buttonNum from 1 to 6 chooses the arcade layout
     * with that many buttons.
     */
    public void init(int type, int buttonNum) {
        // Runs first so that any blinking from an earlier session stops and its highlighted
        // buttons are released before their views are discarded.
        reset();

        keyMapType = type;
        extraButtonCount = buttonNum;

            // Sized from the KEYNUM table plus the extra buttons; each case below sets the array
            // again for its type.
            keyCodes = new int[Consts.KEYNUM[keyMapType] + buttonNum];

        PadLayoutSetting padLayoutSetting = null;
        // Types 1 to 4 get a fixed layout and exactly KEYNUM slots, while type 5 adds buttonNum
        // slots and also picks its layout from buttonNum.
        switch (keyMapType) {
            case 1:
                keyCodes = new int[Consts.KEYNUM[keyMapType]];
                padLayoutSetting = new FCTriggerSetting();
                break;
            case 2:
                keyCodes = new int[Consts.KEYNUM[keyMapType]];
                padLayoutSetting = new MDSixButtonInclinedSetting();
                break;
            case 3:
                keyCodes = new int[Consts.KEYNUM[keyMapType]];
                padLayoutSetting = new SFCSixButtonCrossSetting();
                break;
            case 4:
                keyCodes = new int[Consts.KEYNUM[keyMapType]];
                padLayoutSetting = new GBAFourButtonDefaultSetting();
                break;
            case 5:
                // Arcade types add one slot per extra button; for example, if KEYNUM for type 5
                // were 7 and buttonNum 2, the array would hold 9 codes.
                keyCodes = new int[Consts.KEYNUM[keyMapType] + buttonNum];

                switch (buttonNum) {
                    case 1:
                        padLayoutSetting = new ArcadeOneButtonSetting();
                        break;
                    case 2:
                        padLayoutSetting = new ArcadeTwoButtonSetting();
                        break;
                    case 3:
                        padLayoutSetting = new ArcadeThreeButtonSetting();
                        break;
                    case 4:
                        padLayoutSetting = new ArcadeFourButtonSetting();
                        break;
                    case 5:
                        padLayoutSetting = new ArcadeFiveButtonInclinedSetting();
                        break;
                    case 6:
                        padLayoutSetting = new ArcadeSixButtonInclinedSetting();
                        break;
                }
                break;
        }


        // Cleared before rebuilding so that views from an earlier init are not searched by the
        // highlight methods.
        editableViews.clear();
        // The direction pad is added before the buttons and function buttons; the cast below takes
        // it from index 0.
        ControllerEditor.addDirection(getContext(), editableViews, padLayout, padLayoutSetting);
        ControllerEditor.addButtons(getContext(), editableViews, padLayout, padLayoutSetting);
        ControllerEditor.addFunctionButtons(getContext(), editableViews, padLayout, padLayoutSetting);

        // Cast as the direction pad because addDirection ran first.
        directionButton = (GameDirection) editableViews.get(0);
        for (EditableView ev : editableViews) {
            // Each view gets the last value of the ALPHA table, and refresh redraws it with that
            // value.
            ev.getSetting().alpha = ControlSettingConsts.ALPHA[ControlSettingConsts.ALPHA.length - 1];
            ev.refresh();
        }
    }

    /**
     * Labels shown in prompts; they are also compared with each GameButton's keyString to find the
     * button to highlight.
     */
    public static final String A = "A";
    public static final String B = "B";
    public static final String C = "C";
    public static final String D = "D";
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String Z = "Z";
    public static final String L1 = "L";
    public static final String R1 = "R";

    /**
     * Turns a prompt label into a highlight. Letter labels go to the game button with the same key
     * string, turbo labels to the buttons keyed "TA" and "TB", select, coin and mode to the
     * function key code 65536, start to 131072, and the four direction labels move the direction
     * mask.
     */
    private void selectKey(String key) {

        // Each letter case forwards the label unchanged, so the label must match a GameButton
        // keyString exactly.
        switch (key) {
            case A: {
                highlightGameButton(key);
                break;
            }
            case B: {
                highlightGameButton(key);
                break;
            }
            case C: {
                highlightGameButton(key);
                break;
            }
            case D: {
                highlightGameButton(key);
                break;
            }
            case X: {
                highlightGameButton(key);
                break;
            }
            case Y: {
                highlightGameButton(key);
                break;
            }
            case Z: {
                highlightGameButton(key);
                break;
            }
            case L1: {
                highlightGameButton(key);
                break;
            }
            case R1: {
                highlightGameButton(key);
                break;
            }
            default: {
                // The remaining labels are localized strings, so they are compared with the
                // current resources instead of fixed constants; a label matching none of them
                // highlights nothing.
                if (key.equals(getResources().getString(R.string.turbo_a))) {
                    highlightGameButton("TA");
                } else if (key.equals(getResources().getString(R.string.turbo_b))) {
                    highlightGameButton("TB");
                } else if (key.equals(getResources().getString(R.string.btn_mode)) ||
                        key.equals(getResources().getString(R.string.btn_coin)) ||
                        key.equals(getResources().getString(R.string.btn_select))) {
                    // Mode, coin and select all share key code 65536, so the same function button
                    // blinks for whichever of them the current type prompts.
                    highlightFunctionButton(65536);
                } else if (key.equals(getResources().getString(R.string.btn_start))) {
                    highlightFunctionButton(131072);
                } else if (key.equals(getResources().getString(R.string.dpad_up))) {
                    // Directions pass 1, 3, 5 or 7 for up, left, right and down;
                    // moveDirectionCursor uses the same values to place the mask.
                    moveDirectionCursor(1);
                } else if (key.equals(getResources().getString(R.string.dpad_left))) {
                    moveDirectionCursor(3);
                } else if (key.equals(getResources().getString(R.string.dpad_right))) {
                    moveDirectionCursor(5);
                } else if (key.equals(getResources().getString(R.string.dpad_down))) {
                    moveDirectionCursor(7);
                }
            }
        }
    }

    /**
     * Moves the mask to the matching edge of the direction pad and restarts its blinking. The mask
     * is centered along that edge, measured from the pad's left and top in the pad container.
     */
    private void moveDirectionCursor(int drawableId) {
        directionDrawableId = drawableId;
        padMask.setVisibility(VISIBLE);
        // Brought to the front so the mask draws over the pad views added after it.
        padMask.bringToFront();
        // change the padMask's position
        int leftMargin = 0, topMargin = 0;
        switch (directionDrawableId) {
            // Bottom edge, centered horizontally; for example, a pad at left 100, top 50 and 300
            // pixels square with a 60 pixel mask gives left 220 and top 290.
            case 7:
                leftMargin = directionButton.getLeft() + (directionButton.getWidth() - padMask.getWidth()) / 2;
                topMargin = directionButton.getHeight() - padMask.getHeight() + directionButton.getTop();
                break;
            // Right edge, centered vertically; with the same numbers, left 340 and top 170.
            case 5:
                leftMargin = directionButton.getWidth() - padMask.getWidth() + directionButton.getLeft();
                topMargin = (directionButton.getHeight() - padMask.getHeight()) / 2 + directionButton.getTop();
                break;
            // Left edge, centered vertically; with the same numbers, left 100 and top 170.
            case 3:
                leftMargin = directionButton.getLeft();
                topMargin = (directionButton.getHeight() - padMask.getHeight()) / 2 + directionButton.getTop();
                break;
            // Top edge, centered horizontally; with the same numbers, left 220 and top 50.
            case 1:
                leftMargin = directionButton.getLeft() + (directionButton.getWidth() - padMask.getWidth()) / 2;
                topMargin = directionButton.getTop();
                break;
        }

        RelativeLayout.LayoutParams params = (LayoutParams) padMask.getLayoutParams();
        params.topMargin = topMargin;
        params.leftMargin = leftMargin;
        // From API 17 the start margin is set to the same value, so layouts that use start margins
        // place the mask at the same x.
        if (android.os.Build.VERSION.SDK_INT >= 17)
            params.setMarginStart(leftMargin);
        padMask.setLayoutParams(params);
        // do blinking
        _handler.removeCallbacks(directionBlinker);
        // Any pending tick is removed first, so only one direction blink loop runs when the cursor
        // moves.
        _handler.post(directionBlinker);
    }

    /**
     * Blinks the FunctionButton whose key code matches and centers the mask over it. A previously
     * blinking function button is released before the new one takes its place.
     */
    private void highlightFunctionButton(int functionKeyCode) {
        // Key code 65536 is the first function prompt in each sequence that calls selectKey,
        // coming after the game buttons, so the game button blinking stops and its button is
        // released here.
        if (functionKeyCode == 65536) {
            _handler.removeCallbacks(gameButtonBlinker);
            gameButton.onTouchUp();
        }

        // The function blinker is removed before the button changes, so it cannot press a button
        // that is about to be replaced.
        _handler.removeCallbacks(functionButtonBlinker);
        for (EditableView ev : editableViews) {
            if (ev instanceof FunctionButton) {
                FunctionButton button = (FunctionButton) ev;
                // Stops at the first match; if none matches, functionButton keeps its earlier
                // value and the mask goes there.
                if (button.getSetting().keyCode == functionKeyCode) {
                    if (functionButton != null)
                        functionButton.onTouchUp();
                    functionButton = button;
                    break;
                }
            }
        }
        // restart blinking
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) padMask.getLayoutParams();
        // Centers the mask on the button; for example, a button at left 400 that is 120 wide with
        // a 60 wide mask gives a left margin of 430.
        params.leftMargin = (functionButton.getWidth() - padMask.getWidth()) / 2 + functionButton.getLeft();
        params.topMargin = (functionButton.getHeight() - padMask.getHeight()) / 2 + functionButton.getTop();
        if (android.os.Build.VERSION.SDK_INT >= 17)
            params.setMarginStart((functionButton.getWidth() - padMask.getWidth()) / 2 + functionButton.getLeft());
        padMask.setLayoutParams(params);
        // blicking
        _handler.post(functionButtonBlinker);
    }

    /**
     * Blinks the GameButton whose key string matches, releasing the button blinked before it, and
     * centers the mask over the new one.
     */
    private void highlightGameButton(String keyString) {
        // A is the first button prompted after the four directions in each sequence that calls
        // selectKey, so the direction blinking stops here and the pad is set back to value 4.
        if (keyString.equals(Control_KeyMap.A)) {
            _handler.removeCallbacks(directionBlinker);
            directionButton.setDirectionDrawable(4);
        }

        _handler.removeCallbacks(gameButtonBlinker);
        for (EditableView ev : editableViews) {
            if (ev instanceof GameButton) {
                GameButton button = (GameButton) ev;
                // Compared with the key string in each button's setting, such as "A" or "TA"; the
                // first match wins.
                if (button.getSetting().keyString.equals(keyString)) {
                    if (gameButton != null)
                        gameButton.onTouchUp();
                    gameButton = button;
                    break;
                }
            }
        }

        // restart blinking
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) padMask.getLayoutParams();
        // Same centering as for function buttons: a button at top 200 that is 80 high with a 60
        // high mask gives a top margin of 210.
        params.leftMargin = (gameButton.getWidth() - padMask.getWidth()) / 2 + gameButton.getLeft();
        params.topMargin = (gameButton.getHeight() - padMask.getHeight()) / 2 + gameButton.getTop();
        if (android.os.Build.VERSION.SDK_INT >= 17)
            params.setMarginStart((gameButton.getWidth() - padMask.getWidth()) / 2 + gameButton.getLeft());
        padMask.setLayoutParams(params);
        // blicking
        _handler.post(gameButtonBlinker);
    }

    /**
     * Shows the prompt for currentKeyIndex using the sequence for the current type; types outside
     * 1 to 5 show nothing.
     */
    private void showCurrentPrompt() {
        switch (keyMapType) {
            case 5:
                promptArcadeStep();
                break;
            case 1:
                promptFCStep();
                break;
            case 4:
                promptGBAStep();
                break;
            case 2:
                promptMDStep();
                break;
            case 3:
                promptSFCStep();
                break;
        }
    }

    /**
     * Records one key per prompt while capture is on. The first accepted press only fixes the
     * device descriptor. Each later fresh press from that same joystick fills the current slot and
     * shows the next prompt, and once the last slot is filled the codes are saved and the panel
     * resets.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside capture mode, key events pass through unhandled.
        if (! settingKeys)
            return false;

        // Events with no device or an unknown key code are not handled.
        if (event.getDevice() == null || keyCode == KeyEvent.KEYCODE_UNKNOWN)
            return false;

        TiInputDevice device;

        // Events whose source is at or below this threshold are looked up by source instead of by
        // InputDevice.
        if (event.getSource() <= -62015) {
            final int act_keyCode = event.getKeyCode();

            // Back and D-pad center from these sources are consumed without being recorded, so
            // neither can be mapped.
            if (act_keyCode == KeyEvent.KEYCODE_BACK || act_keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                return true;
            device = InputDeviceManager.getDevice(event.getSource());
        } else {
            device = InputDeviceManager.getDevice(event.getDevice());
        }

        // An unregistered device leaves the event unhandled and the step unchanged.
        if (device == null)
            return false; // device not initialized

        // The first press starts the session: any key except back picks the device, and the prompt
        // for slot 0 appears.
        if (currentKeyIndex == -1) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                return false;
            // The descriptor is captured once; later presses are matched against it, so mixing two
            // controllers is not possible within one session.
            desc = device.getDescriptor();
            currentKeyIndex++;
            showCurrentPrompt();
            return true;
        } else {
            // Presses from another controller are ignored without changing the step.
            if (! desc.equals(device.getDescriptor()))
                return false;   // device not matched.
            else  {      // check for the device type
                // Only joysticks are recorded; presses from non-joystick devices fall through to
                // return false.
                if (device.isJoyStick()) {   // joystick

                    // Only the initial press counts, so holding a key, which sends repeats with a
                    // higher count, cannot fill several slots.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // Writes the current slot and moves to the next one, so the prompt shown
                        // next is for the following control.
                        keyCodes[currentKeyIndex++] = event.getKeyCode();

                        // Called after the increment; when the index equals the length, no branch
                        // in the prompt methods matches and the text stays as it was.
                        showCurrentPrompt();
                        // The last slot has just been filled; for example, a 10 slot array
                        // completes when the press for slot 9 makes the index 10.
                        if (currentKeyIndex == keyCodes.length) {
                            // Arcade mappings are saved under type plus the activity's button
                            // count, so each arcade button count keeps its own mapping.
                            if (keyMapType == 5) {
                                KeyMap.setkeys(keyMapType + EmuBaseActivity.getInstance().getButtonCount(), desc, keyCodes);
                            } else
                                KeyMap.setkeys(keyMapType, desc, keyCodes);
                            // After saving, the KeyMap init call for the same type runs.
                            switch (keyMapType) {
                                case 5:
                                    KeyMap.initbuttons(EmuBaseActivity.getInstance().getButtonCount());
                                    break;
                                case 1:
                                    KeyMap.initfc();
                                    break;
                                case 4:
                                    KeyMap.initgba();
                                    break;
                                case 2:
                                    KeyMap.initmd();
                                    break;
                                case 3:
                                    KeyMap.initsfc();
                                    break;
                            }
                            // Ends capture mode and restores the idle panel; the finishing key
                            // event is returned as unhandled.
                            reset();
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the panel to idle: buttons shown, prompt and mask hidden, focus disabled, the step
     * back to -1, and every blink loop stopped with its button released.
     */
    private void reset() {
        settingKeys = false;
        messageView.setText(R.string.push_any);
        messageView.setVisibility(INVISIBLE);
        startSettingButton.setVisibility(VISIBLE);
        comboButton.setVisibility(VISIBLE);
        turboButton.setVisibility(VISIBLE);
        padMask.setVisibility(INVISIBLE);
        Control_KeyMap.this.setFocusable(false);
        Control_KeyMap.this.setFocusableInTouchMode(false);
        // Back to -1, so the next session starts again by choosing a device.
        currentKeyIndex = -1;

        // Pending blink ticks are removed before the buttons are released, so a tick cannot press
        // a button again after reset.
        _handler.removeCallbacks(directionBlinker);
        _handler.removeCallbacks(gameButtonBlinker);
        if (gameButton != null)
            gameButton.onTouchUp();

        // Cleared so the next function blink loop starts with a press.
        functionBlinkOn = false;
        if (functionButton != null) {
            _handler.removeCallbacks(functionButtonBlinker);
            functionButton.onTouchUp();
        }
    }

    /**
     * Arcade sequence: up, left, down, right, A, then as many letters as the array has room for,
     * and coin and start always in the last two slots.
     */
    private void promptArcadeStep() {

        if (currentKeyIndex == 0) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_up))));
            selectKey(getContext().getString(R.string.dpad_up));
        } else if (currentKeyIndex == 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_left))));
            selectKey(getContext().getString(R.string.dpad_left));
        } else if (currentKeyIndex == 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_down))));
            selectKey(getContext().getString(R.string.dpad_down));
        } else if (currentKeyIndex == 3) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_right))));
            selectKey(getContext().getString(R.string.dpad_right));
        } else if (currentKeyIndex == 4) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.A)));
            selectKey(Control_KeyMap.A);
        } else if (currentKeyIndex == 5 && currentKeyIndex < (keyCodes.length - 2)) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.B)));
            selectKey(Control_KeyMap.B);
        } else if (currentKeyIndex == 6 && currentKeyIndex < (keyCodes.length - 2)) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.C)));
            selectKey(Control_KeyMap.C);
        } else if (currentKeyIndex == 7 && currentKeyIndex < (keyCodes.length - 2)) {
            // At step 7 the letter depends on the array size: 10 slots prompt D, any other size
            // prompts X.
            if(keyCodes.length == 10) {
                messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.D)));
                selectKey(Control_KeyMap.D);
            }
            else {
                messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.X)));
                selectKey(Control_KeyMap.X);
            }
        } else if (currentKeyIndex == 8 && currentKeyIndex < (keyCodes.length - 2)) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.Y)));
            selectKey(Control_KeyMap.Y);
        } else if (currentKeyIndex == 9 && currentKeyIndex < (keyCodes.length - 2)) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.Z)));
            selectKey(Control_KeyMap.Z);
        } else if (currentKeyIndex == keyCodes.length - 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_coin))));
            selectKey(getContext().getString(R.string.btn_coin));
        } else if (currentKeyIndex == keyCodes.length - 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_start))));
            selectKey(getContext().getString(R.string.btn_start));
        }
    }

    /**
     * FC sequence of ten steps: four directions, A, B, the two turbo buttons, select and start.
     */
    private void promptFCStep() {
        if (currentKeyIndex == 0) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_up))));
            selectKey(getContext().getString(R.string.dpad_up));
        } else if (currentKeyIndex == 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_left))));
            selectKey(getContext().getString(R.string.dpad_left));
        } else if (currentKeyIndex == 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_down))));
            selectKey(getContext().getString(R.string.dpad_down));
        } else if (currentKeyIndex == 3) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_right))));
            selectKey(getContext().getString(R.string.dpad_right));
        } else if (currentKeyIndex == 4) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.A)));
            selectKey(Control_KeyMap.A);
        } else if (currentKeyIndex == 5) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Control_KeyMap.B)));
            selectKey(Control_KeyMap.B);
        } else if (currentKeyIndex == 6) {
            // The turbo labels go through selectKey to the buttons keyed "TA" and "TB".
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.turbo_a))));
            selectKey(getContext().getString(R.string.turbo_a));
        } else if (currentKeyIndex == 7) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.turbo_b))));
            selectKey(getContext().getString(R.string.turbo_b));
        } else if (currentKeyIndex == 8) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_select))));
            selectKey(getContext().getString(R.string.btn_select));
        } else if (currentKeyIndex == 9) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_start))));
            selectKey(getContext().getString(R.string.btn_start));
        }
    }

    /**
     * SFC sequence of twelve steps: four directions, A, B, X, Y, L, R, select and start.
     */
    private void promptSFCStep() {
        if (currentKeyIndex == 0) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_up))));
            selectKey(getContext().getString(R.string.dpad_up));
        } else if (currentKeyIndex == 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_left))));
            selectKey(getContext().getString(R.string.dpad_left));
        } else if (currentKeyIndex == 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_down))));
            selectKey(getContext().getString(R.string.dpad_down));
        } else if (currentKeyIndex == 3) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_right))));
            selectKey(getContext().getString(R.string.dpad_right));
        } else if (currentKeyIndex == 4) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), A)));
            selectKey(A);
        } else if (currentKeyIndex == 5) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), B)));
            selectKey(B);
        } else if (currentKeyIndex == 6) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), X)));
            selectKey(X);
        } else if (currentKeyIndex == 7) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Y)));
            selectKey(Y);
        } else if (currentKeyIndex == 8) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), L1)));
            selectKey(L1);
        } else if (currentKeyIndex == 9) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), R1)));
            selectKey(R1);
        } else if (currentKeyIndex == 10) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_select))));
            selectKey(getContext().getString(R.string.btn_select));
        } else if (currentKeyIndex == 11) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_start))));
            selectKey(getContext().getString(R.string.btn_start));
        }
    }

    /**
     * MD sequence of twelve steps: four directions, A, B, C, X, Y, Z, mode and start.
     */
    private void promptMDStep() {
        if (currentKeyIndex == 0) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_up))));
            selectKey(getContext().getString(R.string.dpad_up));
        } else if (currentKeyIndex == 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_left))));
            selectKey(getContext().getString(R.string.dpad_left));
        } else if (currentKeyIndex == 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_down))));
            selectKey(getContext().getString(R.string.dpad_down));
        } else if (currentKeyIndex == 3) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_right))));
            selectKey(getContext().getString(R.string.dpad_right));
        } else if (currentKeyIndex == 4) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), A)));
            selectKey(A);
        } else if (currentKeyIndex == 5) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), B)));
            selectKey(B);
        } else if (currentKeyIndex == 6) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), C)));
            selectKey(C);
        } else if (currentKeyIndex == 7) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), X)));
            selectKey(X);
        } else if (currentKeyIndex == 8) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Y)));
            selectKey(Y);
        } else if (currentKeyIndex == 9) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), Z)));
            selectKey(Z);
        } else if (currentKeyIndex == 10) {
            // Mode shares function key code 65536 with select and coin, so the same function
            // button blinks.
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_mode))));
            selectKey(getContext().getString(R.string.btn_mode));
        } else if (currentKeyIndex == 11) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_start))));
            selectKey(getContext().getString(R.string.btn_start));
        }
    }

    /**
     * GBA sequence of ten steps: four directions, A, B, L, R, select and start. Only the text
     * changes, because this method never calls selectKey, so no mask or blinking follows these
     * prompts.
     */
    private void promptGBAStep() {
        if (currentKeyIndex == 0) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_up))));
        } else if (currentKeyIndex == 1) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_left))));
        } else if (currentKeyIndex == 2) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_down))));
        } else if (currentKeyIndex == 3) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.dpad_right))));
        } else if (currentKeyIndex == 4) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), A)));
        } else if (currentKeyIndex == 5) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), B)));
        } else if (currentKeyIndex == 6) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), L1)));
        } else if (currentKeyIndex == 7) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), R1)));
        } else if (currentKeyIndex == 8) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_select))));
        } else if (currentKeyIndex == 9) {
            messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.keyMapMessage), getContext().getString(R.string.btn_start))));
        }
    }

    // animations....
    private Handler _handler = new Handler();
    /**
     * Flips the direction pad every 500 ms between the chosen direction and value 4, running until
     * removed in moveDirectionCursor, highlightGameButton or reset.
     */
    private Runnable directionBlinker = new Runnable() {
        @Override
        public void run() {
            // For example, with value 3 this tick shows 3 and stores -3; the next tick shows 4 and
            // stores 3 again.
            if (directionDrawableId > 0) {
                directionButton.setDirectionDrawable(directionDrawableId);
                // Negating keeps the chosen direction while alternating the phase of the next
                // tick.
                directionDrawableId = -directionDrawableId;
                _handler.postDelayed(directionBlinker, 500);
            } else {
                directionButton.setDirectionDrawable(4);
                directionDrawableId = -directionDrawableId;
                _handler.postDelayed(directionBlinker, 500);
            }
        }
    };

    /**
     * The game button now blinking; it is kept after its loop stops so that the next highlight and
     * reset can release it.
     */
    GameButton gameButton;
    /**
     * Toggles the button between pressed and released every 500 ms, using the button's own pressed
     * state as the phase.
     */
    private Runnable gameButtonBlinker = new Runnable() {
        @Override
        public void run() {
            // The phase comes from the button itself, so a button left pressed by other code is
            // released on the next tick.
            if (gameButton.isClicked()) {
                gameButton.onTouchUp();
                _handler.postDelayed(gameButtonBlinker, 500);
            } else {
                gameButton.onTouchDown();
                _handler.postDelayed(gameButtonBlinker, 500);
            }
        }
    };

    /**
     * Phase flag of the function blink loop; reset sets it to false so the next loop presses
     * first.
     */
    boolean functionBlinkOn;
    FunctionButton functionButton;
    /**
     * Toggles the function button every 500 ms using its own flag, since the phase is not read
     * from the button as in the game button loop.
     */
    private Runnable functionButtonBlinker = new Runnable() {
        @Override
        public void run() {
            if (functionBlinkOn) {
                functionBlinkOn = false;
                functionButton.onTouchUp();
                _handler.postDelayed(functionButtonBlinker, 500);
            } else {
                functionBlinkOn = true;
                functionButton.onTouchDown();
                _handler.postDelayed(functionButtonBlinker, 500);
            }
        }
    };
}
