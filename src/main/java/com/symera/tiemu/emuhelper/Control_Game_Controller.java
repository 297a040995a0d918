/*
 * Turns multi-touch input on an on-screen gamepad into key bit masks sent to the net core for
 * every player slot whose description equals the phone-device marker string. The touch listener
 * maps each pointer id to the list of views that finger holds, and the down, move and up handlers
 * press and release keys as fingers enter and leave buttons. A nested handler turns the joystick
 * offset into four direction keys. setCore must be called before touches arrive and init before
 * any show call, since init builds the views that setShowAll and setOnlyShowMenu toggle.
 */
package com.symera.tiemu.emuhelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.controls.EditableView;
import com.symera.tiemu.controls.FunctionButton;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.controls.GameDirection;
import com.symera.tiemu.controls.MenuButton;
import com.symera.tiemu.controls.VoiceButton;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.utils.AmrEncoder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * On-screen gamepad that turns touches into key presses.
 */
public class Control_Game_Controller extends RelativeLayout {


    /**
     * Receives settings-button clicks; while null, those clicks do nothing.
     */
    private GameControllerSettings settings;

    /**
     * Inflated layout root.
     */
    private View rootView;

    /**
     * Button that toggles the turbo setting mode while held.
     */
    private final View triggerView;

    /**
     * Settings button.
     */
    private View settingsButton;

    /**
     * Online this button opens message input; in a local session it toggles fast forward and its
     * label shows the current state.
     */
    private View sendMessageButton;
    private View newMessageView;

    /**
     * Player-slot descriptions that every key and turbo method scans; set by setCore, so key input
     * before that call would dereference null.
     */
    private Control_Game_Mask _mask;

    /**
     * Receives key downs, key ups, voice clips and audio pause or resume requests.
     */
    private IBaseNetCore netCore;

    private Vibrator vibrator;

    /**
     * Whether turbo setting mode is active.
     */
    protected boolean _triggerSetting;

    /**
     * Rebuilt by refresh; index 0 must hold the GameDirection, because refresh casts it unchecked.
     */
    private ArrayList<EditableView> editableViews;
    // Views currently held by each pointer id
    private ArrayList<View>[] pointerViews;

    /**
     * The view the direction handler moves and redraws; always editableViews.get(0) after refresh.
     */
    private GameDirection direction;
    private DirectionPadHandler directionHandler;

    // voice
    private AmrEncoder voiceEncoder;
    private TextView voiceText;
    private View voiceButton;
    /**
     * Set by startVoice and cleared only in the encoder's onEnd callback, not by endVoice, so a
     * new recording cannot start until the previous one has finished.
     */
    private boolean voiceActive = false;

    /**
     * The value 5 selects the ArcadeActivity paths in the click and show methods; any other value
     * uses BaseActivity.
     */
    private int platformId;
    // Buttons near the touch point, pressed together when more than one is found
    ArrayList<GameButton> pendingButtons = new ArrayList<>();

    /**
     * Bit mask of pressed keys.
     */
    private int pressedKeys;

    /**
     * Last constructed controller; the constructor overwrites it each time.
     */
    private static Control_Game_Controller instance;

    public static Control_Game_Controller getInstance() {
        return instance;
    }

    public Control_Game_Controller(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;

        // Inflate
        rootView = LayoutInflater.from(context).inflate(R.layout.control_game_controller, this);

        // Held to enter turbo setting mode; hit-tested separately from editableViews in
        // onPointerDown.
        triggerView = findViewById(R.id.gamepad_trigger);

        // Vibrator
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Voice
        voiceEncoder = new AmrEncoder();

        // Set up subviews
        editableViews = new ArrayList<>();
        // Pointer ids 0 to 7 get a list each; the pointer handlers ignore higher ids.
        pointerViews = new ArrayList[8];
        for (int i = 0; i < pointerViews.length; ++i)
            pointerViews[i] = new ArrayList<View>();
    }

    /**
     * Sets the net core that receives key input and the mask describing the players.
     *
     * @param core
     * @param mask
     */
    public void setCore(IBaseNetCore core, Control_Game_Mask mask) {
        // Both must be set before touch input, because every key method reads _mask and calls
        // netCore.
        netCore = core;
        _mask = mask;
    }

    /**
     * Hit test with the view's bounds expanded by half its size on each side.
     *
     * @param view
     * @param x
     * @param y
     * @return
     */
    private boolean isInsideExpanded(View view, int x, int y) {
        // Half the width or height is added on each side, so a 100 px wide view at left 200
        // accepts x from 150 to 350.
        return x >= view.getLeft() - (view.getWidth() >> 1) &&
                x <= view.getRight() + (view.getWidth() >> 1) &&
                y >= view.getTop() - (view.getHeight() >> 1) &&
                y <= view.getBottom() + (view.getHeight() >> 1);
    }

    /**
     * Edges count as inside on all four sides.
     */
    private boolean isInside(View view, int x, int y) {
        return x >= view.getLeft() &&
                x <= view.getRight() &&
                y >= view.getTop() &&
                y <= view.getBottom();
    }

    /**
     * Used with a third of a button's width, so a 90 px button accepts touches up to 30 px outside
     * its edges.
     */
    private boolean isInsideWithMargin(View view, int x, int y, int margin) {
        return x >= view.getLeft() - margin &&
                x <= view.getRight() + margin &&
                y >= view.getTop() - margin &&
                y <= view.getBottom() + margin;
    }

    /**
     * Reads the platform from the current session, wires the settings and message buttons, then
     * builds the button layout through refresh.
     */
    public void init() {
        this.platformId = EmuBaseActivity.getInstance().getSession().gameinfo.platformid;
        // Direction Handler
        directionHandler = new DirectionPadHandler();
        settingsButton = rootView.findViewById(R.id.gamepad_settings);
        settingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Click is ignored until setGameSettings has been called.
                if (settings != null) {
                    settings.onClick();
                }
            }
        });
        newMessageView = rootView.findViewById(R.id.gamepad_newmessage);
        sendMessageButton = rootView.findViewById(R.id.gamepad_sendmessage);
        sendMessageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening input or toggling fast forward both count as having seen the new-message
                // indicator.
                newMessageView.setVisibility(View.INVISIBLE);
                if (Control_Game_Controller.this.platformId == 5)//arcade
                {
                    // Online the controller hides itself so the message input can take over.
                    if (!ArcadeActivity.Instance.IsLocal) {
                        Control_Game_Controller.this.setVisibility(View.GONE);
                        ArcadeActivity.Instance.onSendMessageClick();
                    } else {
                        // fastForward toggles the mode and returns the new state, which picks the
                        // label.
                        if (ArcadeActivity.surfaceView.mSDLThread.fastForward()) {
                            ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforwarding));
                        } else {
                            ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforward));
                        }
                    }
                } else {
                    // Same logic as the arcade branch, against BaseActivity and its choreographer
                    // helper.
                    if (!BaseActivity.Instance.IsLocal) {
                        Control_Game_Controller.this.setVisibility(View.GONE);
                        BaseActivity.Instance.onSendMessageClick();
                    } else {
                        BaseActivity.getInstance();
                        if (BaseActivity.choreographerHelper.fastForward()) {
                            ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforwarding));
                        } else {
                            ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforward));
                        }
                    }
                }
            }
        });

        voiceText = (TextView) rootView.findViewById(R.id.gamepad_voicechat_text);
        voiceText.setText(getContext().getString(R.string.voice_sending));

        // Build the button layout
        refresh(EmuBaseActivity.getInstance().getSession().gameinfo.platformid, EmuBaseActivity.getInstance().getButtonCount(), EmuBaseActivity.getInstance().getSession().gameinfo.gameid);
    }

    /**
     * Shows the new-message indicator; the send-message click hides it again.
     */
    public void showNewDanmaku() {
        newMessageView.setVisibility(View.VISIBLE);
    }

    public void hideNewDanmaku() {
        newMessageView.setVisibility(View.INVISIBLE);
    }


    /**
     * The guard stops a second recording from starting while the first is still encoding.
     */
    public void startVoice() {
        if (voiceActive) return;
        voiceActive = true;
        voiceEncoder.start(new AmrEncoder.Callback() {
            @Override
            public void onEncoded(byte[] data) {
                if (data != null) {
                    // Each encoded chunk goes out at once and game audio is paused while the
                    // player speaks.
                    netCore.sendVoiceClip(data);
                    netCore.pauseAudio();
                }
            }

            @Override
            public void onEnd() {
                // A null clip marks the end of the recording, after which game audio resumes and
                // voice can start again.
                netCore.sendVoiceClip(null);
                netCore.resumeAudio();
                voiceActive = false;
            }
        });
        voiceText.setText(R.string.voice_sending);
        voiceText.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(0, 1);
        ani.setDuration(300);
        ani.setFillAfter(true);
        voiceText.setAnimation(ani);
        voiceText.startAnimation(ani);
    }

    /**
     * Only fades out the hint and stops the encoder; voiceActive stays true until onEnd fires.
     */
    public void endVoice() {
        if (!voiceActive) return;

        AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(300);
        ani.setFillAfter(true);
        voiceText.setAnimation(ani);
        voiceText.startAnimation(ani);
        voiceText.setVisibility(View.INVISIBLE);

        voiceEncoder.stop();
    }

    /**
     * Rebuilds the button layout.
     *
     * @param platformId
     * @param playerNum
     */
    public void refresh(int platformId, int playerNum, int gameId) {
        // Reset everything
        for (int i = 0; i < editableViews.size(); ++i)
            removeView(editableViews.get(i));
        // Old views are removed from the layout before clearing so the regenerated set does not
        // stack on top of them.
        editableViews.clear();

        // Generate views
        ControllerEditor.generateViews(getContext(), editableViews, this, platformId, playerNum, gameId);

        // Find the direction
        direction = (GameDirection) editableViews.get(0);

        // The last VoiceButton found wins; setShowAll needs one to exist.
        for (EditableView v : editableViews) {
            if (v instanceof VoiceButton) {
                voiceButton = v;
            }
        }

    }

    public void setGameSettings(GameControllerSettings settings) {
        this.settings = settings;
    }

    /**
     * Sends a key-down to every player slot bound to this phone.
     *
     * @param key
     *            key bit mask
     */
    public void setKeyPadDown(int key) {
        // Sends the full held-key mask, not a single key, to each slot bound to this phone.
        for (int i = 0; i < _mask.getMaxPlayer(); i++) {
            if (_mask.getDesc(i) != null && "-1_SYMERA_PHONEDEVICEID".equals(_mask.getDesc(i))) {
                netCore.setKeyPadDown(i, key);
            }
        }
    }

    /**
     * Marks a key as turbo for every player slot bound to this phone.
     *
     * @param key
     */
    public void addTurboKey(int key) {
        for (int i = 0; i < _mask.getMaxPlayer(); i++) {
            if (_mask.getDesc(i) != null && "-1_SYMERA_PHONEDEVICEID".equals(_mask.getDesc(i))) {
                _mask.addTurbos(i, key);
            }
        }
    }

    public void removeTurboKey(int key) {
        for (int i = 0; i < _mask.getMaxPlayer(); i++) {
            if (_mask.getDesc(i) != null && "-1_SYMERA_PHONEDEVICEID".equals(_mask.getDesc(i))) {
                _mask.removeTurbos(i, key);
            }
        }
    }

    /**
     * Sends a key-up to every player slot bound to this phone.
     *
     * @param key
     */
    public void setKeyPadUp(int key) {
        for (int i = 0; i < _mask.getMaxPlayer(); i++) {
            // Unlike the down path this sends only the released key's code; equals on the literal
            // returns false for a null description.
            if ("-1_SYMERA_PHONEDEVICEID".equals(_mask.getDesc(i))) {
                netCore.setKeyPadUp(i, key);
            }
        }
    }

    /**
     * Hides the game buttons and shows only the menu buttons.
     */
    public void setOnlyShowMenu() {
        setVisibility(View.VISIBLE);
        // Removing the listener stops touches reaching the key logic while only menu buttons show.
        rootView.setOnTouchListener(null);
        for (EditableView v : editableViews)
            v.setVisibility(View.INVISIBLE);
        // Hidden along with the game buttons so turbo setting mode cannot be entered from the
        // menu.
        triggerView.setVisibility(View.INVISIBLE);
        boolean isLocal;
        boolean isFastForward;
        if (this.platformId == 5)//arcade
        {
            isLocal = ArcadeActivity.Instance.IsLocal;
            isFastForward = ArcadeActivity.surfaceView.mSDLThread.getFastForward();
        } else {
            isLocal = BaseActivity.Instance.IsLocal;
            BaseActivity.getInstance();
            isFastForward = BaseActivity.choreographerHelper.getFastForward();
        }
        // Locally the message button acts as the fast-forward toggle, so only its label is
        // refreshed.
        if (isLocal) {
            if (isFastForward) {
                ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforwarding));
            } else {
                ((MenuButton) sendMessageButton).drawText(getContext().getString(R.string.fastforward));
            }
        } else {
            sendMessageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows all buttons and enables touch input.
     */
    public void setShowAll() {
        setVisibility(View.VISIBLE);
        // Re-enables touch handling that setOnlyShowMenu removed.
        rootView.setOnTouchListener(touchListener);
        for (EditableView v : editableViews)
            v.setVisibility(View.VISIBLE);
        boolean isLocal = false;
        if (this.platformId == 5) {
            isLocal = ArcadeActivity.Instance.IsLocal;
        } else {
            isLocal = BaseActivity.Instance.IsLocal;
        }
        triggerView.setVisibility(View.VISIBLE);

        // A local game has no voice chat, so the voice button is hidden and the message button
        // gets a fixed label.
        if (isLocal) {
            voiceButton.setVisibility(View.INVISIBLE);
            ((MenuButton) sendMessageButton).drawText("\u52a0\u901f");
        } else {
            voiceButton.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.VISIBLE);
        }
    }

    public void vibrate() {
        // Fixed 50 ms pulse, and only when the user setting allows it.
        if (SymeraUser.getInstance().shouldVibrate())
            vibrator.vibrate(50);
    }

    /**
     * Shared result flag that each pointer handler resets on entry and returns.
     */
    private boolean touchHandled;

    /**
     * Records every view hit under the pointer, presses its keys, gathers near-miss game buttons
     * for a joint press, then checks the trigger button; returns whether anything was hit.
     */
    private boolean onPointerDown(int pointerId, int x, int y) {
        touchHandled = false;

        // Safety check
        if (pointerId >= pointerViews.length)
            return false;

        // Check for hits
        for (View view : editableViews) {
            // Handle joystick.
            if (view instanceof GameDirection) {
                // The joystick uses the expanded hit box and skips the visibility check, so
                // presses just outside it still steer.
                if (isInsideExpanded(view, x, y)) {
                    pointerViews[pointerId].add(view);
                    directionHandler.updateDirection(view, 0, x, y);
                    touchHandled = true;
                }
                continue;
            }

            // Check for inside hit test.
            if (view.getVisibility() == View.VISIBLE && isInside(view, x, y)) {
                pointerViews[pointerId].add(view);
                // Handle button
                if (view instanceof GameButton) {
                    GameButton gameButton = (GameButton) view;
                    // In setting mode a press toggles turbo
                    if (_triggerSetting) {
                        gameButton.setIsTurbo(!gameButton.isTurbo());
                    }
                    if (gameButton.isTurbo())
                        addTurboKey(gameButton.getSetting().keyCode);
                    // The mask keeps every key held by any finger, so one setKeyPadDown reports
                    // them all together.
                    pressedKeys |= gameButton.getSetting().keyCode;
                    setKeyPadDown(pressedKeys);
                    gameButton.onTouchDown();
                    vibrate();
                } else if (view instanceof VoiceButton) {
                    startVoice();
                    ((VoiceButton) view).onTouchDown();
                } else if (view instanceof FunctionButton) {
                    FunctionButton funcButton = (FunctionButton) view;
                    pressedKeys |= funcButton.getSetting().keyCode;
                    setKeyPadDown(pressedKeys);
                    funcButton.onTouchDown();
                    vibrate();
                }
                touchHandled = true;
            }
            // Check for raphe
            else if (view instanceof GameButton) {
                GameButton button = (GameButton) view;
                // With the user's raphe setting on, a touch between buttons within a third of a
                // button's width is collected instead of dropped.
                if (SymeraUser.getInstance().shouldRaphe() && isInsideWithMargin(view, x, y, button.getSetting().getWidth(getContext()) / 3)) {
                    pendingButtons.add(button);
                }
            }
        }
        // A press is made only when at least two buttons are near; a single near-miss stays
        // unpressed. For example, a touch between two buttons presses both.
        if (pendingButtons.size() > 1) {
            for (GameButton button : pendingButtons) {
                if (!pointerViews[pointerId].contains(button))
                    pointerViews[pointerId].add(button);
                // Handle button
                if (button.isTurbo())
                    addTurboKey(button.getSetting().keyCode);
                pressedKeys |= button.getSetting().keyCode;

                button.onTouchDown();
            }
            setKeyPadDown(pressedKeys);
            vibrate();
            touchHandled = true;
        }
        // Shared list, so it must be emptied before the next pointer event uses it.
        pendingButtons.clear();

        // Check for trigger button
        if (isInside(triggerView, x, y)) {
            // The trigger needs no visibility check here, but setOnlyShowMenu hides it and also
            // removes this listener.
            triggerView.setSelected(true);
            startTriggerSetting();
            if (!pointerViews[pointerId].contains(triggerView))
                pointerViews[pointerId].add(triggerView);
            touchHandled = true;
        }
        return touchHandled;
    }


    /**
     * First updates or releases the views this pointer already holds, then presses any new views
     * the finger has entered, then the same near-miss joint press as on down.
     */
    private boolean onPointerMove(int pointerId, int x, int y) {
        touchHandled = false;

        // Safety check
        if (pointerId >= pointerViews.length)
            return false;

        // Handle views already hit
        for (Iterator<View> i = pointerViews[pointerId].iterator(); i.hasNext(); ) {

            // Check whether it's hit
            View hit = i.next();
            // Any held view means the move counts as handled.
            touchHandled = true;

            // Handle joystick.
            if (hit instanceof GameDirection) {
                // A held joystick keeps steering wherever the finger goes; it is released only on
                // pointer up.
                directionHandler.updateDirection(hit, 0, x, y);
            }
            // Handle button
            else if (hit instanceof GameButton) {
                GameButton hitButton = (GameButton) hit;
                if (!isInside(hit, x, y)) {

                    // A button is released only after the finger leaves both its bounds and the
                    // one-third-width margin; inside the margin it stays held.
                    if (!isInsideWithMargin(hit, x, y, hitButton.getSetting().getWidth(getContext()) / 3)) {
                        if (hitButton.isTurbo())
                            removeTurboKey(hitButton.getSetting().keyCode);
                        // Clears just this key from the mask and tells the slots that key went up.
                        pressedKeys &= ~hitButton.getSetting().keyCode;
                        setKeyPadUp(hitButton.getSetting().keyCode);
                        hitButton.onTouchUp();
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the list.
                        i.remove();
                    } else if (SymeraUser.getInstance().shouldRaphe()) {
                        pendingButtons.add(hitButton);
                    }
                }
            } else if (hit instanceof FunctionButton) {
                if (!isInside(hit, x, y)) {
                    i.remove();
                    FunctionButton funcButton = (FunctionButton) hit;
                    pressedKeys &= ~funcButton.getSetting().keyCode;
                    setKeyPadUp(funcButton.getSetting().keyCode);
                    funcButton.onTouchUp();
                }
            } else if (hit instanceof VoiceButton) {
                if (!isInside(hit, x, y)) {
                    i.remove();
                    endVoice();
                    ((VoiceButton) hit).onTouchUp();
                }
            }
        }

        // Handle views to be hit
        for (View view : editableViews) {
            // Skip if already hit
            if (pointerViews[pointerId].contains(view) ||
                    view.getVisibility() != View.VISIBLE)
                continue;

            // Running test
            if (isInside(view, x, y)) {
                // New views must be visible and not already held by this pointer.
                pointerViews[pointerId].add(view);

                // Handle joystick
                if (view instanceof GameDirection) {
                    directionHandler.updateDirection(view, 0, x, y);
                }
                // Handle button
                else if (view instanceof GameButton) {
                    GameButton gameButton = (GameButton) view;
                    if (gameButton.isTurbo())
                        addTurboKey(gameButton.getSetting().keyCode);
                    pressedKeys |= gameButton.getSetting().keyCode;
                    setKeyPadDown(pressedKeys);
                    gameButton.onTouchDown();
                    vibrate();
                } else if (view instanceof VoiceButton) {
                    startVoice();
                    ((VoiceButton) view).onTouchDown();
                }
                touchHandled = true;
            } else if (view instanceof GameButton) {
                GameButton button = (GameButton) view;
                // Same near-miss rule as on down, feeding the joint press below.
                if (SymeraUser.getInstance().shouldRaphe() && SymeraUser.getInstance().shouldRaphe() && isInsideWithMargin(button, x, y, button.getSetting().getWidth(getContext()) / 3)) {
                    pendingButtons.add(button);
                }
            }
        }
        // Buttons already held are not added twice, but their keys are re-sent in the mask.
        if (pendingButtons.size() > 1) {
            for (GameButton button : pendingButtons) {
                if (!pointerViews[pointerId].contains(button))
                    pointerViews[pointerId].add(button);
                // Handle button
                if (button.isTurbo())
                    addTurboKey(button.getSetting().keyCode);
                pressedKeys |= button.getSetting().keyCode;

                button.onTouchDown();
            }
            setKeyPadDown(pressedKeys);
            vibrate();
            touchHandled = true;
        }
        pendingButtons.clear();

        return touchHandled;
    }

    /**
     * Releases everything this pointer held and clears its list, so the next down starts empty.
     */
    private boolean onPointerUp(int pointerId, int x, int y) {
        touchHandled = false;

        // Safety check
        if (pointerId >= pointerViews.length)
            return false;

        // Reset every view
        for (View hit : pointerViews[pointerId]) {
            // Handle joystick
            touchHandled = true;
            if (hit instanceof GameDirection) {
                // 1 equals MotionEvent.ACTION_UP, which recentres the stick and releases the
                // direction keys.
                directionHandler.updateDirection(hit, 1, x, y);
            }
            // Handle button
            else if (hit instanceof GameButton) {
                GameButton gameButton = (GameButton) hit;
                if (gameButton.isTurbo())
                    removeTurboKey(gameButton.getSetting().keyCode);
                pressedKeys &= ~gameButton.getSetting().keyCode;
                setKeyPadUp(gameButton.getSetting().keyCode);
                gameButton.onTouchUp();
            } else if (hit instanceof VoiceButton) {
                endVoice();
                ((VoiceButton) hit).onTouchUp();
            } else if (hit instanceof FunctionButton) {
                FunctionButton funcButton = (FunctionButton) hit;
                pressedKeys &= ~funcButton.getSetting().keyCode;
                setKeyPadUp(funcButton.getSetting().keyCode);
                funcButton.onTouchUp();
            } else if (hit == triggerView) {
                // Letting go of the trigger ends turbo setting mode.
                triggerView.setSelected(false);
                endTriggerSetting();
            }
        }
        // Clearing after the loop keeps the for-each from failing on a changed list.
        pointerViews[pointerId].clear();


        return touchHandled;
    }


    /**
     * Installed on the root by setShowAll; rootView is this layout, because inflate with a parent
     * attaches to it and returns that parent.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // The action index picks which pointer changed in a down or up; moves instead walk
            // every pointer below.
            final int actionIndex = MotionEventCompat.getActionIndex(event);
            final int pointerId = MotionEventCompat.getPointerId(event, actionIndex);

            // Dispatch
            boolean ret = false;

            // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    ret = onPointerDown(pointerId, (int) event.getX(actionIndex), (int) event.getY(actionIndex));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    ret = onPointerUp(pointerId, (int) event.getX(actionIndex), (int) event.getY(actionIndex));
                    break;
                // A cancel is treated as a lift of every pointer, so every view each finger held is
                // released and no key stays stuck down.
                case MotionEvent.ACTION_CANCEL:
                    for (int p = 0; p < event.getPointerCount(); p++)
                        ret |= onPointerUp(event.getPointerId(p), (int) event.getX(p), (int) event.getY(p));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Handle movement of multiple fingers, history first
                    final int historySize = event.getHistorySize();
                    final int pointerCount = event.getPointerCount();
                    // Batched historical samples are replayed before the current positions, so
                    // buttons crossed between frames are still pressed and released in order.
                    for (int h = 0; h < historySize; h++)
                        for (int p = 0; p < pointerCount; p++)
                            onPointerMove(event.getPointerId(p), (int) event.getHistoricalX(p, h), (int) event.getHistoricalY(p, h));
                    for (int p = 0; p < pointerCount; p++) {
                        onPointerMove(event.getPointerId(p), (int) event.getX(p), (int) event.getY(p));
                    }

                    // Moves always report handled so the gesture keeps coming to this listener.
                    ret = true;
                    break;
            }

            return ret;
        }

    };


    /**
     * Enters turbo setting mode.
     */
    public void startTriggerSetting() {
        // While this flag is set, pressing a GameButton flips its turbo flag.
        _triggerSetting = true;
        voiceText.setText(R.string.push_to_active);
        voiceText.setVisibility(View.VISIBLE);
        AlphaAnimation ani = new AlphaAnimation(0, 1);
        ani.setDuration(300);
        ani.setFillAfter(true);
        voiceText.setAnimation(ani);
        voiceText.startAnimation(ani);
    }

    /**
     * Leaves turbo setting mode.
     */
    public void endTriggerSetting() {
        _triggerSetting = false;
        AlphaAnimation ani = new AlphaAnimation(1, 0);
        ani.setDuration(300);
        ani.setFillAfter(true);
        voiceText.setAnimation(ani);
        voiceText.startAnimation(ani);
        voiceText.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps touches on the direction pad to direction keys.
     */
    private class DirectionPadHandler {
        /**
         * Direction keys currently held, one per axis, with 0 for none; a change on either axis
         * sends an up for the old key and a down for the new one.
         */
        private int horizontalKey, verticalKey;
        private int angleDeg;

        /**
         * Called with 0 (ACTION_DOWN) from down and move and 1 (ACTION_UP) from up; returns false
         * only for other event types.
         */
        public boolean updateDirection(View view, int evtType, int x, int y) {
            // Use left, top and right, bottom to measure
            x -= view.getLeft();
            y -= view.getTop();

            // Offset from the view's centre in pixels, with y growing downward.
            int delX = x - (view.getWidth() / 2);
            int delY = y - (view.getHeight() / 2);
            // An analog stick follows the finger and snaps back to centre on release.
            if (evtType != MotionEvent.ACTION_UP) {
                if (direction.isJoyStick()) {
                    direction.setPos(delX, delY);
                }
            } else if (direction.isJoyStick()) {
                direction.setPos(0, 0);
            }

            // Finding area
            switch (evtType) {
                // Touch down
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    // Inside the dead zone?
                    if (Math.abs(delX) + Math.abs(delY) < (int) (view.getWidth() + view.getHeight()) / 16) {
                        // Inside the dead zone, where the sum of the absolute offsets is below
                        // (width + height) / 16, for example 12 px on a 100 x 100 pad, both
                        // direction keys are released.
                        direction.setPos(0, 0);
                        if (horizontalKey != 0) {
                            setKeyPadUp(horizontalKey);
                            horizontalKey = 0;
                        }
                        if (verticalKey != 0) {
                            setKeyPadUp(verticalKey);
                            verticalKey = 0;
                        }
                        break;
                    }

                    // ATAN2 time! Angle in hundredths of a degree.
                    angleDeg = (int) (Math.atan2(delY, delX) * 18000.0 / 3.1415926);
                    // The angle is in hundredths of a degree: an offset of (10, -10) gives atan2
                    // of -45°, so -4500.
                    int newHorizontalKey, newVerticalKey;

                    // Horizontal component: 8 = right, 4 = left
                    if (angleDeg < 11250 && angleDeg > -11250) {
                        // Right covers ±67.5° and left begins beyond ±112.5°, leaving a gap with
                        // no horizontal key. -4500 gives right (8), and an offset straight left
                        // gives 18000, so left (4).
                        if (angleDeg >= -6750 && angleDeg <= 6750) {
                            newHorizontalKey = 8;
                        } else {
                            newHorizontalKey = 0;
                        }
                    } else {
                        newHorizontalKey = 4;
                    }

                    // Vertical component: 1 = up, 2 = down
                    if (angleDeg <= -2250 && angleDeg >= -15750) {
                        // Up runs from -157.5° to -22.5° because negative y is above centre, and
                        // down is the mirror range. -4500 gives up (1).
                        newVerticalKey = 1;
                    } else if (angleDeg >= 2250 && angleDeg <= 15750) {
                        newVerticalKey = 2;
                    } else {
                        newVerticalKey = 0;
                    }

                    // Handle horizontal
                    if (newHorizontalKey != horizontalKey) {
                        // Keys are sent only when an axis changes, so holding one direction does
                        // not resend it on every move.
                        if (horizontalKey != 0)
                            setKeyPadUp(horizontalKey);
                        if (newHorizontalKey != 0)
                            setKeyPadDown(newHorizontalKey);
                        horizontalKey = newHorizontalKey;
                    }

                    // Handle vertical
                    if (newVerticalKey != verticalKey) {
                        if (verticalKey != 0)
                            setKeyPadUp(verticalKey);
                        if (newVerticalKey != 0)
                            setKeyPadDown(newVerticalKey);
                        verticalKey = newVerticalKey;
                    }
                }
                break;

                // Touch up
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    if (horizontalKey != 0) {
                        setKeyPadUp(horizontalKey);
                        horizontalKey = 0;
                    }
                    if (verticalKey != 0) {
                        setKeyPadUp(verticalKey);
                        verticalKey = 0;
                    }
                }
                break;

                default:
                    // Other event types leave the keys and the drawable unchanged.
                    return false;
            }

            // Index into a 3x3 grid of direction images
            int directionType = horizontalKey == 4 ? 0 :
                    (horizontalKey == 8 ? 2 : 1);

            // Column is 0, 1 or 2 for left, none or right, and the row adds 0, 3 or 6 for up, none
            // or down; up-right gives 2 and centre gives 4.
            directionType += verticalKey == 1 ? 0 :
                    (verticalKey == 2 ? 6 : 3);

            direction.setDirectionDrawable(directionType);
            direction.invalidate();

            return true;
        }
    }

    /**
     * Callback for the settings button.
     */
    public interface GameControllerSettings {
        /**
         * Called each time the settings button is clicked.
         */
        void onClick();
    }
}
