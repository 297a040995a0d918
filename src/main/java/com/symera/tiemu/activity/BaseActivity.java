/*
 * Hosts one emulator game session on top of a native library. onCreate decodes a GameSession from
 * the launching intent, sets the per-platform button count, wires the gamepad, player mask,
 * message list and a BaseEmuNetCore, and then passes the activity, a native library path and the
 * asset manager to native init. Key and motion events from assigned controllers go through a
 * per-platform KeyMap and become player-indexed pad presses on NetCore. The static entry points
 * setResuming and setSurfaceDestroying reach the live activity through Instance, which onCreate
 * sets and onDestroy clears just before ending the process.
 */
package com.symera.tiemu.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.ShareDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.controls.MessageListCallback;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.emuhelper.BaseEmuNetCore;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.emuhelper.Control_MessageList;
import com.symera.tiemu.emuhelper.EmuSurfaceView;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.emuhelper.LocalNetPlay;
import com.symera.tiemu.emuhelper.TiGameSession;
import com.symera.tiemu.emuhelper.TiInputDevice;
import com.symera.tiemu.emuhelper.TiThreadSession;
import com.symera.tiemu.imagine.Bluetooth;
import com.symera.tiemu.imagine.ChoreographerHelper;
import com.symera.tiemu.imagine.FontRenderer;
import com.symera.tiemu.imagine.InputDeviceListenerHelper;
import com.symera.tiemu.imagine.PresentationHelper;
import com.symera.tiemu.imagine.TextEntry;
import com.symera.tiemu.imagine.Util;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.DefaultExceptionHandler;
import com.symera.tiemu.utils.KeyMap;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseActivity extends EmuBaseActivity implements
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Created lazily by newChoreographerHelper and shared through this static; onEmuFramePosted
     * calls waitInput on it with no null check, so it must exist before any frame is posted.
     */
    public static ChoreographerHelper choreographerHelper;
    /**
     * Assigned first in onCreate and cleared in onDestroy; setResuming and setSurfaceDestroying
     * dereference it without checks, so they may only run while an activity is alive.
     */
    public static BaseActivity Instance;

    static {
        // Runs once when the class is initialised, so the loader library is present before any
        // native method below is called.
        System.loadLibrary("ndkloader");

    }

    /**
     * Resolved reflectively only on API 11 and above and left null on older releases.
     */
    private static final Method setSystemUiVisibility = android.os.Build.VERSION.SDK_INT >= 11 ?
            Util.getMethod(View.class, "setSystemUiVisibility", int.class)
            : null;
    private static final String logTag = "BaseActivity";
    private static final int commonUILayoutFlags = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Read here only by the onPause and onResume log messages.
     */
    public static boolean surfaceCreated = false;
    /**
     * Static handle to the emulator surface from the layout; onPause hides it and onResume shows
     * it again.
     */
    public static EmuSurfaceView surfaceView;
    private static final int REQUEST_BT_ON = 1;

    /**
     * Empty body: any visibility value passed in is ignored.
     */
    void setUIVisibility(int visibility) {
    }

    /**
     * Registered with the local broadcast manager for controller-change broadcasts; each change
     * re-shows the player mask through initGamePadCount.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            initGamePadCount();
        }
    };
    /**
     * Maps a device descriptor and an Android key code to an emulator key code; -1 means the key
     * is unmapped, and every caller checks for that.
     */
    private KeyMap _keyMap;
    private String _romPath;
    /**
     * File name of the ROM without directory or extension, used to name this game's save-state
     * files.
     */
    private String _romId;
    public BaseEmuNetCore NetCore;
    public int PlatformId;
    /**
     * Comes from the "touchmode" extra; when set, onCreate adds the phone layout to the mask and
     * setResuming inserts a default control for slot 0.
     */
    private boolean IsTouchMode;
    /**
     * Guards loadRom() so that a successful ROM load happens only once per activity.
     */
    private boolean _loadRom;
    private ShareDialog _shareDialog;
    private TiAlertDialog _alert;

    /**
     * Only the Bluetooth-enable request is handled, and native onBTOn learns whether the user
     * accepted it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BT_ON)
            onBTOn(resultCode == Activity.RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Set before anything else so that init(), which reads getFilesDir through Instance, and
        // the static callbacks can reach this activity.
        Instance = this;
        super.onCreate(null);
        Consts.initImageLoader(this);
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        _handler = new Handler();
        _loadRom = false;
        // The launching intent must carry the "gamesession" byte array; its gameinfo supplies the
        // platform id and player count used throughout this class.
        _session = TiObjectConverter.getObject(GameSession.class, this
                .getIntent().getByteArrayExtra("gamesession"));
        // Defaults to 0 when the extra is absent; native code reads it back through
        // getTextureSetting.
        _textureSetting = this.getIntent().getIntExtra("texture", 0);
        this.PlatformId = _session.gameinfo.platformid;

        setContentView(R.layout.activity_base);
        super.onCreate(null);

        surfaceView = (EmuSurfaceView) this.findViewById(R.id.emuSurfaceView1);
        this.IsLocal = getIntent().getBooleanExtra("localgame", false);

        // Button count by platform id: 1 gives 2, 2 and 3 give 6, 4 gives 4, and any other id
        // gives 0. The value is stored in _buttonCount and broadcast with ACTION_GAME_START.
        int bc;
        switch (_session.gameinfo.platformid) {
            case 1:
                bc = 2;
                break;

            case 2:
            case 3:
                bc = 6;
                break;

            case 4:
                bc = 4;
                break;

            default:
                bc = 0;
                break;
        }
        _buttonCount = bc;
        _controllerEditor.init(_gamepad);
        _gamepad.init();

        Intent intent = new Intent("ACTION_GAME_START");
        intent.putExtra("platformid", _session.gameinfo.platformid);
        intent.putExtra("buttoncount", bc);
        this.sendBroadcast(intent);

        // A click on the gamepad's settings control re-opens the player mask.
        _gamepad.setGameSettings(new Control_Game_Controller.GameControllerSettings() {
            @Override
            public void onClick() {

                showMask();
            }
        });

        _keyMap = KeyMap.getKeyMap(_session.gameinfo.platformid);
        _romPath = this.getIntent().getStringExtra("rompath");
        // Strips the directory and then the last extension, so "/sdcard/roms/game.nes" becomes
        // "game". The path must contain a '.' after its last '/', or the second substring call
        // throws.
        _romId = _romPath;
        _romId = _romId.substring(_romId.lastIndexOf('/') + 1);
        _romId = _romId.substring(0, _romId.lastIndexOf('.'));
        _mask.init(_session.gameinfo.platformid);

        IntentFilter iF = new IntentFilter("ACTION_GAMECONTROLLER_CHANGED");
        // Registered on the local broadcast manager; onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, iF);

        IsTouchMode = this.getIntent().getBooleanExtra("touchmode", false);

        if (IsTouchMode) {
            _mask.initPhone();
        }

        // NetCore is built from the session key, platform id and player count. A play server is
        // attached only when the session already names one; otherwise netplay() may supply a local
        // one later.
        NetCore = BaseEmuNetCore.create(_session.sessionkey, _session.gameinfo.platformid, _session.gameinfo.maxplayers);
        NetStatePanel.getInstance().init(_session.gameinfo.maxplayers);
        if (_session.gameserver != null) {
            NetCore.setPlayserver(_session.gameserver);
        }

        // Key events reported by the net core are forwarded to the native keyEvent.
        NetCore.setKeyEvent(new BaseEmuNetCore.CoreKeyEvent() {
            @Override
            public void onKey(int keyCode, int type) {

                BaseActivity.keyEvent(keyCode, type);
            }
        });

        NetCore.setMask(_mask);
        // Dismissing the message list brings the touch pad back.
        _messageList.setCallback(new MessageListCallback() {
            @Override
            public void onDismiss() {
                displayTouchPad();
            }
        });
        _messageList.setNetCore(NetCore);

        _gamepad.setCore(NetCore, _mask);
        // Native init runs only after NetCore, the mask and the gamepad are wired, so the native
        // side starts with a complete session.
        this.init();

        this.showMask();

        // Makes sure the per-platform state directory exists and holds an empty .nomedia file; if
        // creating that file fails, the stack trace is printed and creation carries on.
        Consts.createDirectory(Consts.ROM_PATH + "states" + _session.gameinfo.platformid + "/");

        final File f = new File(Consts.ROM_PATH + "states"
                + _session.gameinfo.platformid + "/" + ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the native library path as "<filesDir>/../lib/lib<name>.so", where name is
     * Consts.PLATFORMS indexed by the platform id; for platform 2 this gives lib + PLATFORMS[2] +
     * ".so" in the directory beside filesDir.
     */
    public void init() {
        this.init(this, String.format("%s/../lib/lib%s.so",
                Instance.getFilesDir().toString(),
                Consts.PLATFORMS[_session.gameinfo.platformid]), this.getAssets());
    }

    @Override
    protected void onPause() {
        // Hides the surface, releases input devices and stops netplay before the base class
        // pauses; onResume undoes these steps in the reverse order.
        BaseActivity.surfaceView.setVisibility(View.GONE);

        InputDeviceManager.uninitialize();
        NetCore.stopNetPlay();
        super.onPause();

        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onPause(), surfaceCreated: " + surfaceCreated);
    }

    @Override
    protected void onStop() {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        InputDeviceManager.initialize();
        BaseActivity.surfaceView.setVisibility(View.VISIBLE);
        super.onResume();
        delayedHide(100);

        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "onResume(), surfaceCreated: " + surfaceCreated);

        final Window win = this.getWindow();
        // Pans instead of resizing for the soft keyboard and lays the window out over the full
        // screen, including the decor insets.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // API 19 and up uses sticky immersive mode. API 12 to 18 hides the status and navigation
        // bars, and lower levels get nothing.
        if (android.os.Build.VERSION.SDK_INT > 11 && android.os.Build.VERSION.SDK_INT < 19) {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        // On API 11 and above the window format is reset to UNKNOWN.
        if (Build.VERSION.SDK_INT >= 11)
            win.setFormat(PixelFormat.UNKNOWN);
    }

    /**
     * The reset state at ROM_PATH + ".reset.sav" is saved on every call until a ROM has loaded;
     * once _romPath has loaded, later calls do nothing. With a null _romPath the flag stays false.
     */
    public void loadRom() {
        if (!this._loadRom) {
            if (_romPath != null) {
                loadRom(_romPath);
                this._loadRom = true;
            }

            saveStateIntoFile(Consts.ROM_PATH + ".reset.sav");
        }
    }

    /**
     * Does nothing while the message list is visible. Otherwise it hides messages and the gamepad,
     * then shows the mask for maxplayers slots with NetCore's current input map and gives it
     * focus.
     */
    @Override
    public void showMask() {
        if (!_messageList.getVisible()) {
            _messageList.hideMessages();
            _gamepad.setVisibility(View.GONE);
            _mask.show(_session.gameinfo.maxplayers, NetCore.getInputMap());
            _mask.requestFocus();
        }
    }

    final private void initGamePadCount() {

        this.showMask();
    }

    /**
     * Teardown order: announce the quit, unregister the receiver, release the message list, stop
     * native emulation, dispose NetCore, and clear Instance. System.exit then ends the process, so
     * no static state carries over to a later launch.
     */
    @Override
    protected void onDestroy() {
        this.sendBroadcast(new Intent("ACTION_GAME_QUIT"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
        _messageList.release();
        this.exitEmu();
        this.finishing();
        this.NetCore.dispose();
        super.onDestroy();
        BaseActivity.Instance = null;
        System.exit(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events without a device, or from devices InputDeviceManager does not know, get default
        // handling.
        if (event.getDevice() == null)
            return super.dispatchKeyEvent(event);

        TiInputDevice dev;
        // Sources at or below this value are looked up by source number; all others are looked up
        // by their InputDevice.
        if (event.getSource() <= -62015) {
            dev = InputDeviceManager.getDevice(event.getSource());
        } else {
            dev = InputDeviceManager.getDevice(event.getDevice());
        }

        if (dev == null)
            return super.dispatchKeyEvent(event);
        String desc = dev.getDescriptor();

        // Default handling applies when the device has no slot in the mask, the mask is showing,
        // the key is MENU or ESCAPE, or the message list is visible; MENU and ESCAPE therefore
        // always reach the activity.
        if (_mask.hasPos(desc) == false || _mask.getVisibility() == View.VISIBLE
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                || _messageList.getVisible() == true) {

            return super.dispatchKeyEvent(event);
        }

        int keycode = _keyMap.getKey(desc, event.getKeyCode());

        // An unmapped BUTTON_C falls back to whatever the device maps for BUTTON_SELECT.
        if (keycode == -1 && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C)
            keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_BUTTON_SELECT);
        boolean processed = false;
        // Each slot whose descriptor matches receives the key, so one device assigned to several
        // slots drives all of them. The event counts as consumed even when the key is unmapped,
        // and actions other than down and up are dropped.
        for (int i = 0; i < _session.gameinfo.maxplayers; i++) {
            String padDesc = _mask.getDesc(i);
            if (desc.equals(padDesc)) {
                if (keycode != -1) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        NetCore.setKeyPadDown(i, keycode);
                    else if (event.getAction() == KeyEvent.ACTION_UP)
                        NetCore.setKeyPadUp(i, keycode);
                }
                processed = true;
            }
        }

        if (processed)
            return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getDevice() == null)
            return super.dispatchGenericMotionEvent(event);

        // Unlike dispatchKeyEvent, this looks the device up only by InputDevice, never by source
        // number.
        final TiInputDevice dev = InputDeviceManager.getDevice(event.getDevice());
        if (dev == null)
            return super.dispatchGenericMotionEvent(event);

        // The hat is translated only while the mask is hidden and the device id is non-negative;
        // otherwise the mask gets the first chance at the event.
        if (_mask.getVisibility() != View.VISIBLE && event.getDevice().getId() >= 0) {
            // Raw X and Y are added to the hat axes (API 12+), and the combined vector picks the
            // directions.
            float hatX = event.getRawX();
            float hatY = event.getRawY();
            if (android.os.Build.VERSION.SDK_INT >= 12) {
                hatX += event.getAxisValue(MotionEvent.AXIS_HAT_X);
                hatY += event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            }

            int btnX, btnY;

            // Below 0.05 on both axes the stick counts as centred, and every direction is released
            // further down.
            if (Math.abs(hatX) < 0.05 && Math.abs(hatY) < 0.05)
                btnX = btnY = 0;
            else {
                // angle in hundredths of a degree
                int angle = (int) (Math.atan2(hatY, hatX) * 18000.0 / 3.1415926);
                // Angle is atan2 in hundredths of a degree; positive Y is down. For (1,0) the
                // angle is 0: right only. For (1,1) it is 4500: right and down. For (0,1) it is
                // 9000: down only, since 6750–11250 sets no horizontal. For (-1,0) it is 18000:
                // left only.
                if (angle < 11250 && angle > -11250) {
                    if (angle >= -6750 && angle <= 6750)
                        btnX = KeyEvent.KEYCODE_DPAD_RIGHT;
                    else
                        btnX = 0;
                } else
                    btnX = KeyEvent.KEYCODE_DPAD_LEFT;
                if (angle <= -2250 && angle >= -15750)
                    btnY = KeyEvent.KEYCODE_DPAD_UP;
                else if (angle >= 2250 && angle <= 15750)
                    btnY = KeyEvent.KEYCODE_DPAD_DOWN;
                else
                    btnY = 0;
            }

            String desc = dev.getDescriptor();
            // For each matching slot, each of the four directions is pressed if chosen and
            // released otherwise. Every event therefore clears directions left over from the
            // previous position; directions with no mapping are skipped.
            for (int i = 0; i < _session.gameinfo.maxplayers; i++) {
                String padDesc = _mask.getDesc(i);
                if (desc.equals(padDesc)) {
                    int keycode;
                    if (btnX == KeyEvent.KEYCODE_DPAD_LEFT) {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_LEFT);
                        if (keycode != -1)
                            NetCore.setKeyPadDown(i, keycode);
                    } else {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_LEFT);
                        if (keycode != -1)
                            NetCore.setKeyPadUp(i, keycode);
                    }

                    if (btnX == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_RIGHT);
                        if (keycode != -1)
                            NetCore.setKeyPadDown(i, keycode);
                    } else {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_RIGHT);
                        if (keycode != -1)
                            NetCore.setKeyPadUp(i, keycode);
                    }

                    if (btnY == KeyEvent.KEYCODE_DPAD_UP) {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_UP);
                        if (keycode != -1)
                            NetCore.setKeyPadDown(i, keycode);

                    } else {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_UP);
                        if (keycode != -1)
                            NetCore.setKeyPadUp(i, keycode);
                    }

                    if (btnY == KeyEvent.KEYCODE_DPAD_DOWN) {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_DOWN);
                        if (keycode != -1)
                            NetCore.setKeyPadDown(i, keycode);
                    } else {
                        keycode = _keyMap.getKey(desc, KeyEvent.KEYCODE_DPAD_DOWN);
                        if (keycode != -1)
                            NetCore.setKeyPadUp(i, keycode);
                    }
                }
            }

            // Consumed even if no player slot matched the device.
            return true;
        }

        // When the mask reports that it handled the event, the event is consumed; otherwise it
        // gets default handling.
        if (!_mask.onMotionEvent(event)) {
            return super.dispatchGenericMotionEvent(event);
        } else {
            return true;
        }
    }

    public static void setSurfaceDestroying() {
        // NetCore is disconnected before the native side is told the surface is going away.
        Instance.NetCore.disconnect();
        surfaceDestroying();
    }

    public String getRomId() {
        return _romId;
    }

    @Override
    public void askForExit() {
        Consts.createDirectory(Consts.ROM_PATH + "states"
                + _session.gameinfo.platformid + "/");
        // Saves the exit state as states<platform>/<romId>.999. The dialog is given that path plus
        // ".png", the same name writePNG produces for it.
        this.saveStateIntoFile(Consts.ROM_PATH + "states"
                + _session.gameinfo.platformid + "/" + _romId + ".999");
        final String stateImageName = Consts.ROM_PATH + "states"
                + _session.gameinfo.platformid + "/" + _romId + ".999"
                + ".png";

        // The dialog is built once and reused, but its dismiss listener is replaced on each call.
        // The activity finishes only when isOk is true, with NetCore.Dispose set first.
        if (_shareDialog == null)
            _shareDialog = new ShareDialog(this, _session.gameinfo, stateImageName);
        _shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (_shareDialog.isOk != null && _shareDialog.isOk) {
                    NetCore.Dispose = true;
                    BaseActivity.this.finish();
                }
            }
        });
        _shareDialog.show();
    }

    public static BaseActivity getInstance() {
        return Instance;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //Implementing Native
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static native boolean
    onScanDeviceClass(final int devclass);

    public static native void
    onScanDeviceName(final String devaddr, final String devname);

    public static native void
    onBTScanStatus(final int statuscode);

    public static native void
    onContentRectChanged(long usecs, final int x, final int y, final int w, final int h, final int totalW, final int totalH);

    public static native void
    init(final Activity act,
         final String internalDataPath,
         final AssetManager assetMgr);

    public static native void
    pauseAudio();

    public static native void
    resumeAudio();

    public static native void
    pausing();

    public static native void
    surfaceDestroying();

    public static native void
    focuseChanging(final int hasFocus);

    public static native void
    keyEvent(final int code, final int action);

    /**
     * Called from Java only through loadRom(), which limits a successful load to once.
     */
    public static native void
    loadRom(final String rompath);

    public static native int
    loadStateFromFile(final String fileName);

    public static native int
    saveStateIntoFile(final String fileName);

    public static native void
    resetEmu();

    public static native void
    exitEmu();

    public static native void
    surfaceCreating(Surface surf);

    public static native void
    drawEmuFrame(int rotate);

    public static native void
    finishing();

    public static native void
    resuming();
    /**
     * Package-private native entry points; endSysTextInput forwards to sysTextInputEnded, and
     * onActivityResult calls onBTOn.
     */
    static native void loadState();
    static native void sysTextInputEnded(final String inputText, final boolean textWasEdited, boolean canceled);
    static native void onBTOn(final boolean success);

    /**
     * Public forwarder, so code outside this package can reach the package-private native
     * sysTextInputEnded.
     */
    public static void endSysTextInput(final String inputText, final boolean textWasEdited, boolean canceled) {
        sysTextInputEnded(inputText, textWasEdited, canceled);
    }

     /**
      * Text entry is delegated to TextEntry, which receives this activity, the prompt and the
      * on-screen rectangle.
      */
     void startSysTextInput(final String initialText,
                                   final String promptText,
                                   final int x, final int y,
                                   final int width, final int height,
                                   final int fontSize) {
         TextEntry.startSysTextInput(this, initialText, promptText, x, y, width, height, fontSize);
    }

     void finishSysTextInput(final boolean canceled) {
         TextEntry.finishSysTextInput(canceled);
    }

     void placeSysTextInput(final int x, final int y, final int width, final int height) {
         TextEntry.placeSysTextInput(x, y, width, height);
    }


     FontRenderer newFontRenderer() {
        return new FontRenderer();
    }

    /**
     * Created once per process and bound to the NetCore of the activity that first asked; later
     * calls return the same helper.
     */
    ChoreographerHelper newChoreographerHelper() {
        if(choreographerHelper == null) {
            choreographerHelper = new ChoreographerHelper();
            choreographerHelper.setCore(this.NetCore);
        }
        return this.choreographerHelper;
    }

     InputDeviceListenerHelper inputDeviceListenerHelper() {
        return new InputDeviceListenerHelper(this);
    }


     PresentationHelper presentation(final Display disp,
                                           final long frameTimeNanos) {
        return new PresentationHelper(this, disp, frameTimeNanos);
    }


     /**
      * A format value of 4 selects RGB_565; every other value selects ARGB_8888.
      */
     Bitmap makeBitmap(final int width, int height,
            final int format) {
        final Bitmap.Config config = format == 4 ? Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888;
        return Bitmap.createBitmap(width, height, config);
    }

     /**
      * Writes to path + ".png" and recycles the bitmap in every case, so callers must not use it
      * afterwards. Any exception, including one from close, gives false.
      */
     boolean writePNG(final Bitmap bitmap, final String path) {
        boolean success = false;
        try {
            final FileOutputStream fos = new FileOutputStream(path + ".png");
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch(final Exception e) {
            success = false;
        }
        bitmap.recycle();
        return success;
    }

     /**
      * Returns null when the asset cannot be opened. The stream is closed after decoding, and
      * close errors are ignored.
      */
     Bitmap bitmapDecodeAsset(final String assetName) {
        final AssetManager mgr = this.getAssets();
        InputStream stream;
        try {
            stream = mgr.open(assetName);
        } catch(final Exception e) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (final IOException e) {}
        }
    }

     /**
      * Defaults to true below Ice Cream Sandwich or when the reflective call fails.
      */
     boolean hasPermanentMenuKey() {
        boolean result = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Method method = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
                final ViewConfiguration config = ViewConfiguration.get(this.getApplicationContext());
                result = (boolean)method.invoke(config);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
        }
        return result;
    }

     /**
      * Hash of the first signing certificate of this app's own package; 0 if the package lookup
      * fails.
      */
     int sigHash() {
        try {
            final PackageManager packmgr = this.getPackageManager();
            return packmgr.getPackageInfo(this.getApplicationContext().getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].hashCode();
        } catch (final PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

     /**
      * A package counts as installed exactly when getPackageInfo does not throw
      * NameNotFoundException.
      */
     boolean packageIsInstalled(final String name) {
        boolean isInstalled = false;
        try {
            getPackageManager().getPackageInfo(name, 0);
            isInstalled = true;
        } catch(PackageManager.NameNotFoundException ex) {}
        return isInstalled;
    }

     /**
      * True when the build display string contains the fixed marker substring.
      */
     static boolean gbAnimatesRotation() {
        return android.os.Build.DISPLAY.contains("cyano");
    }

     Display defaultDpy() {
        return this.getWindowManager().getDefaultDisplay();
    }

     DisplayMetrics displayMetrics() {
        return this.getResources().getDisplayMetrics();
    }

     DisplayMetrics getDisplayMetrics(final Display disp) {
        final DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        return metrics;
    }

     String filesDir() {
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

     static String extStorageDir() {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

     static String devName() {
        return android.os.Build.DEVICE;
    }

     /**
      * Returns null when there is no vibrator service, or on API 11+ when hasVibrator reports
      * false. If that reflective check fails, the service is still returned.
      */
     Vibrator systemVibrator() {
        final Vibrator vibe = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        boolean hasVibrator = vibe != null;
        if (hasVibrator) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                try{
                    Method m = Vibrator.class.getMethod("hasVibrator");
                    hasVibrator = (boolean) m.invoke(vibe);
                } catch (final NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {}
            }
        }
        return hasVibrator ? vibe:null;
    }

    AudioManager audioManager() {
        return (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    boolean hasLowLatencyAudio() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

     void setWinFlags(final int flags, final int mask) {
        this.getWindow().setFlags(flags, mask);
    }

     void setWinFormat(final int format) {
        this.getWindow().setFormat(format);
    }

     int winFlags() {
        return this.getWindow().getAttributes().flags;
    }

     int winFormat() {
        return this.getWindow().getAttributes().format;
    }

     /**
      * Value of the "texture" extra read in onCreate, 0 when absent.
      */
     int getTextureSetting() {
        return this._textureSetting;
    }
    private int _textureSetting;

     BluetoothAdapter btDefaultAdapter() {
        return Bluetooth.defaultAdapter();
    }

     /**
      * The boolean result is returned as 1 or 0.
      */
     int btStartScan(final BluetoothAdapter a) {
        return Bluetooth.startScan(this, a) ? 1:0;
    }

     void btCancelScan(final BluetoothAdapter a) {
        Bluetooth.cancelScan(this, a);
    }

     BluetoothSocket btOpenSocket(final BluetoothAdapter a, final String addr,
            final int listen, final boolean insecure) {
        return Bluetooth.openSocket(a, addr, listen, insecure);
    }

     int btState(final BluetoothAdapter a) {
        return a.getState();
    }

    public void onSendMessageClick() {

        _messageList.showMessages();
    }

     /**
      * The user's answer arrives in onActivityResult under REQUEST_BT_ON and is passed to onBTOn.
      */
     void btTurnOn() {
        final Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(i, REQUEST_BT_ON);
    }

    /**
     * Native resuming runs first. A local game with no server address sets up local controls (slot
     * 0 default first in touch mode, then initControl(-1)); anything else goes through netplay().
     * The ROM load follows in both cases.
     */
    public static void setResuming() {
        BaseActivity.resuming();

        if (!Instance.NetCore.hasServerAddr() && Instance.IsLocal) {
            if (Instance.IsTouchMode) {
                Instance.NetCore.insertDefaultControl(0);
            }
            Instance.NetCore.initControl(-1);
        } else {
            Instance.netplay();
        }

        Instance.loadRom();
    }

    /**
     * Session type -1 starts an in-process server first. The callback sleeps two seconds, points
     * NetCore at a loopback play server and connects, then sets type 0 so later calls connect
     * directly.
     */
    public void netplay() {
        if (_session.type == -1) {
            TiThreadSession.initialize();
            TiGameSession.initialize(this._session);
            LocalNetPlay.create(Instance, new LocalNetPlay.Callback() {
                @Override
                public void callback() {
                    try {
                        // Blocks whichever thread runs the callback for the full two seconds, even
                        // though the sleep is only a wait before connecting.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final PlayServerInfo s = new PlayServerInfo();
                    s.address = "127.0.0.1:61024";
                    BaseActivity.this._session.gameserver = s;
                    BaseActivity.this.NetCore.setPlayserver(_session.gameserver);
                    BaseActivity.this.NetCore.connect();
                    _session.type = 0;
                }
            });
        } else {
            NetCore.connect();
        }
    }

    @Override
    public GameSession getSession() {
        return _session;
    }

    public Control_MessageList getMessageView() {
        return _messageList;
    }

    /**
     * Requires newChoreographerHelper to have run already, since the helper is used without a null
     * check.
     */
    public void onEmuFramePosted() {
        choreographerHelper.waitInput();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //END
    ////////////////////////////////////////////////////////////////////////////////////////////////////
}
