/*
 * Runs one arcade game session in an activity: it loads the native SDL and arcade libraries, turns
 * the launch intent into a rom id, a session and screen sizes, and hands these to SDLJni before
 * the layout (and with it the SDLSurface) is inflated. Player input from key and motion events is
 * routed through the player-slot mask to ArcadeNetCore, whose key callback writes pad data back
 * into the emulator with SDLJni.setPadData. The lifecycle methods pair up: onPause stops netplay
 * and pauses emulation and audio, and onResume reconnects and resumes them. Leaving the game goes
 * through askForExit, which saves state slot 999 and, if the dialog is confirmed, finishes the
 * activity.
 */
package com.symera.tiemu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.ShareDialog;
import com.symera.tiemu.controls.MessageListCallback;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.emuhelper.ArcadeNetCore;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.emuhelper.Control_MessageList;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.emuhelper.LocalNetPlay;
import com.symera.tiemu.emuhelper.TiGameSession;
import com.symera.tiemu.emuhelper.TiInputDevice;
import com.symera.tiemu.emuhelper.TiThreadSession;
import com.symera.tiemu.sdl.SDLAudio;
import com.symera.tiemu.sdl.SDLJni;
import com.symera.tiemu.sdl.SDLSurface;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.DefaultExceptionHandler;
import com.symera.tiemu.utils.KeyMap;
import com.symera.tiemu.utils.TiRomInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ArcadeActivity extends EmuBaseActivity {
    private static final String TAG = "ArcadeActivity";
    /**
     * The emulator and holder sizes start at 320x240 and are overwritten in onCreate from the rom
     * database when a matching record exists.
     */
    public static int mScreenEmuSizeX = 320;
    public static int mScreenEmuSizeY = 240;
    public static int mScreenHolderSizeX = 320;
    public static int mScreenHolderSizeY = 240;
    /**
     * Set as the first step of onCreate, so static callers reach the running activity only after
     * creation has begun.
     */
    public static ArcadeActivity Instance;
    public static SDLSurface surfaceView;
    public static String[] args;
    public static boolean vertical;
    private AudioManager audioManager;
    Display display;
    private ShareDialog _shareDialog;
    private String _romId;
    private KeyMap _keyMap;
    private FrameLayout waitFrame;
    private int romIndex;
    /**
     * Created once in onCreate. Input dispatch, the mask, the gamepad and the message list all
     * share this instance, and onDestroy disposes it.
     */
    public ArcadeNetCore NetCore;
    public boolean IsTouchMode;

    /**
     * Local broadcast receiver for "ACTION_GAMECONTROLLER_CHANGED", registered in onCreate and
     * unregistered in onDestroy. Each change reopens the player mask so controllers can be
     * reassigned.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initGamePadCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Instance = this;

        // Runs before the rest of the setup. It is called a second time after setContentView
        // below, once the layout views exist.
        super.onCreate(null);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        System.loadLibrary("SDL");
        System.loadLibrary("arcade");
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));


        display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        _romId = getIntent().getStringExtra("rompath");
        IsLocal = getIntent().getBooleanExtra("localgame", false);
        IsTouchMode = getIntent().getBooleanExtra("touchmode", false);
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "GAMENAME: " + _romId);
        }

        // get romId
        _romId = _romId.substring(_romId.lastIndexOf('/') + 1);
        // The rom path extra must contain a '.', or this substring throws. For example
        // "/x/game#2.zip" becomes "game#2", and the block below sets romIndex to 2 and _romId to
        // "game". Without a '#', romIndex keeps its default of 0.
        _romId = _romId.substring(0, _romId.lastIndexOf('.'));
        if (_romId.contains("#")) {
            romIndex = Integer.parseInt(_romId.substring(_romId.lastIndexOf('#') + 1));
            SDLJni.setRomIndex(romIndex);
            _romId = _romId.substring(0, _romId.lastIndexOf('#'));
        }

        // If the "gamesession" extra yields null, later dereferences of _session throw, starting
        // with the rom path line below.
        _session = TiObjectConverter.getObject(GameSession.class, getIntent().getByteArrayExtra("gamesession"));
        _buttonCount = 2;
        mScreenHolderSizeX = 320;
        mScreenHolderSizeY = 240;
        // The defaults of 2 buttons and 320x240 hold when the database cannot be opened or has no
        // record for the rom id. Otherwise the first record's column 7 sets the button count.
        // Columns 9 and 10 give width and height when column 8 is 0, and are swapped when it is
        // not.
        TiDataBase db = TiRomInfo.openDB();
        if (db != null) {
            ArrayList<TiDataRecord> records = db.find(1, _romId);
            if (records.size() > 0) {
                _buttonCount = records.get(0).getInteger(7);
                int isH = records.get(0).getInteger(8);
                if (isH == 0) {
                    mScreenHolderSizeX = records.get(0).getInteger(9);
                    mScreenHolderSizeY = records.get(0).getInteger(10);
                } else {
                    mScreenHolderSizeY = records.get(0).getInteger(9);
                    mScreenHolderSizeX = records.get(0).getInteger(10);
                }
            }
            db.close();
        }

        // The emulator size is copied from the holder size only after the database lookup, so both
        // pairs end up equal.
        mScreenEmuSizeX = mScreenHolderSizeX;
        mScreenEmuSizeY = mScreenHolderSizeY;

        // These static SDLJni fields and args are filled before setContentView, so they are
        // already set when the SDLSurface is inflated.
        SDLJni.datapath = Consts.ROM_PATH;
        SDLJni.rompath = Consts.ROM_PATH + _session.gameinfo.platformid;
        SDLJni.rom = _romId;
        Intent gameStart = new Intent("ACTION_GAME_START");
        gameStart.putExtra("platformid", 5);
        gameStart.putExtra("buttoncount", _buttonCount);
        sendBroadcast(gameStart);
        args = new String[]{SDLJni.rom};

        setContentView(R.layout.activity_arcade);
        super.onCreate(null);

        // The editor, gamepad and settings callback are wired only after the second super.onCreate
        // call, once the layout has been set.
        _controllerEditor.init(_gamepad);
        _gamepad.init();
        _gamepad.setGameSettings(new Control_Game_Controller.GameControllerSettings() {
            @Override
            public void onClick() {
                showMask();
            }
        });

        _keyMap = KeyMap.getKeyMap(_session.gameinfo.platformid + _buttonCount);

        // The key callback registered below is the path from the net core back into the emulator:
        // each player index and its pad data reach SDLJni.setPadData.
        NetCore = ArcadeNetCore.create(_romId, _session.sessionkey, _session.gameinfo.platformid, _session.gameinfo.maxplayers);
        NetStatePanel.getInstance().init(_session.gameinfo.maxplayers);
        if (_session.gameserver != null) {
            NetCore.setPlayserver(_session.gameserver);
        }
        NetCore.setKeyEvent(new ArcadeNetCore.CoreKeyEvent() {
            @Override
            public void onKey(int index, int keyPadData) {
                SDLJni.setPadData(index, keyPadData);
            }
        });


        waitFrame = (FrameLayout) findViewById(R.id.wait_framelayout);

        _messageList.setCallback(new MessageListCallback() {
            @Override
            public void onDismiss() {
                displayTouchPad();
            }
        });
        _messageList.setNetCore(NetCore);

        // The mask is set up with 5 before the touch-mode phone layout, and only then handed to
        // NetCore and the gamepad, which read player assignments from it.
        _mask.init(5);
        if (IsTouchMode) {
            _mask.initPhone();
        }
        NetCore.setMask(_mask);
        _gamepad.setCore(NetCore, _mask);

        IntentFilter intentFilter = new IntentFilter("ACTION_GAMECONTROLLER_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, intentFilter);

        surfaceView = (SDLSurface) findViewById(R.id.SDLSurface);
        surfaceView.setKeepScreenOn(true);


        // The mask is shown at launch so players are assigned before any input is routed.
        showMask();
        Consts.createDirectory(Consts.ROM_PATH + "states/");

        // The empty ".nomedia" marker is created only once, and a failure to create it is only
        // printed. Save-state files go in this "states/" directory, as askForExit shows.
        File saveWrap = new File(Consts.ROM_PATH + "states/.nomedia");
        if (!saveWrap.exists()) {
            try {
                saveWrap.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when gain focus is granted for the music stream. onResume ignores the
     * result, and later focus changes go to audioFocusListener.
     */
    private boolean requestFocus() {

        return audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The visibility change is posted through _handler instead of being applied inline.
     */
    public void hideWaitFrame() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                waitFrame.setVisibility(View.GONE);
            }
        });
    }

    public void onSendMessageClick() {
        _messageList.showMessages();
    }

    private void initGamePadCount() {
        showMask();
    }

    public static void setProgressBar(final String title, final int progress) {
    }

    public static void showProgressBar(final String title, final int progress) {
    }

    public static void hideProgressBar() {
    }

    @Override
    public void showMask() {
        // Does nothing while the message list is visible. In that case the message list's dismiss
        // callback runs displayTouchPad instead.
        if (!_messageList.getVisible()) {
            _messageList.hideMessages();
            _gamepad.setVisibility(View.GONE);
            // The on-screen gamepad is hidden while the mask asks which device plays each of
            // maxplayers slots, using the net core's current input map.
            _mask.show(_session.gameinfo.maxplayers, NetCore.getInputMap());
            _mask.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // nothing to do
    }

    @Override
    protected void onPause() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPause()");
        }

        // The surface is hidden before the base pause. Emulation, netplay and audio are touched
        // only when the SDL thread exists, which may not yet be true early in startup.
        surfaceView.setVisibility(View.GONE);
        super.onPause();
        InputDeviceManager.uninitialize();
        if (surfaceView.mSDLThread != null) {
            // Local games have no network connection to stop. onResume reconnects online games
            // through netplay.
            if (!IsLocal) {
                NetCore.stopNetPlay();
            }
            surfaceView.mSDLThread.pauseEmu();
            SDLAudio.pause();
        }
    }

    @Override
    protected void onResume() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onResume()");
        }
        super.onResume();
        surfaceView.setVisibility(View.VISIBLE);
        InputDeviceManager.initialize();

        // The emulator resumes only when the surface thread exists and the surface has not been
        // destroyed, and netplay runs first so the connection is started before emulation
        // continues.
        if (surfaceView.mSDLThread != null && !surfaceView.isDestroyed()) {
            netplay();
            surfaceView.mSDLThread.resumeEmu();

            SDLAudio.play();
        }

        requestFocus();

        delayedHide(100);
        final Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // Fullscreen with hidden navigation is applied on every resume. API 19 and later also add
        // immersive sticky so the bars hide again after a swipe. API levels 11 and below get no
        // system UI flags here.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= 11) window.setFormat(PixelFormat.UNKNOWN);
    }

    /**
     * Does nothing for local games. A session type of -1 first brings up the local thread and game
     * sessions and a LocalNetPlay instance. Its callback waits 2 seconds, points NetCore at the
     * resulting play server, connects, and sets type to 0, so later resumes take the direct
     * NetCore.connect branch.
     */
    public void netplay() {
        if (!IsLocal) {
            if (_session.type == -1) {
                TiThreadSession.initialize();
                TiGameSession.initialize(_session);
                LocalNetPlay.create(getInstance(), new LocalNetPlay.Callback() {
                    @Override
                    public void callback() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        PlayServerInfo playserver = new PlayServerInfo();
                        playserver.address = "127.0.0.1:61024";
                        _session.gameserver = playserver;
                        NetCore.setPlayserver(_session.gameserver);
                        NetCore.connect();
                        _session.type = 0;
                    }
                });

            } else {
                NetCore.connect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the quit broadcast, disposing the net core, releasing the message list,
        // unregistering the receiver and stopping the SDL thread all happen before the base
        // onDestroy. System.exit then ends the whole process.
        sendBroadcast(new Intent("ACTION_GAME_QUIT"));
        NetCore.dispose();
        _messageList.release();
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onDestroy()");
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
        surfaceView.stopThreadRunning();
        super.onDestroy();
        System.exit(0);
    }

    public static void setErrorMessage(String message) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "###setErrorMessage### ==> " + message);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events with no InputDevice go straight to the base dispatcher.
        if (event.getDevice() == null) {
            return super.dispatchKeyEvent(event);
        }

        TiInputDevice device = null;
        // Sources at or below -62015 are looked up by source id, and all other events by their
        // InputDevice.
        if (event.getSource() <= -62015) {
            device = InputDeviceManager.getDevice(event.getSource());
        } else {
            device = InputDeviceManager.getDevice(event.getDevice());
        }

        if (device == null) {
            return super.dispatchKeyEvent(event);
        }
        String deviceDesc = device.getDescriptor();

        // The base dispatcher gets the event when the device has no player slot on the mask, while
        // the mask or message list is showing, and always for MENU and ESCAPE, so those keys keep
        // working during play.
        if (!_mask.hasPos(deviceDesc)
                || _mask.getVisibility() == View.VISIBLE
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                || _messageList.getVisible()) {
            return super.dispatchKeyEvent(event);
        }

        // unmapped button C falls back to the SELECT mapping
        int keyCode = _keyMap.getKey(deviceDesc, event.getKeyCode());
        if (keyCode == -1 && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C) {
            keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_BUTTON_SELECT);
        }

        boolean sentToServer = false;
        // One device can hold several slots, and each matching slot gets the key. The event is
        // consumed for any matching slot, even when the key maps to -1 and nothing is sent.
        for (int i = 0; i < _session.gameinfo.maxplayers; ++i) {
            if (deviceDesc.equals(_mask.getDesc(i))) {
                if (keyCode != -1) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        NetCore.setKeyPadDown(i, keyCode);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        NetCore.setKeyPadUp(i, keyCode);
                    }
                }
                sentToServer = true;
            }
        }

        if (sentToServer) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getDevice() == null) {
            return super.dispatchGenericMotionEvent(event);
        }

        TiInputDevice device = InputDeviceManager.getDevice(event.getDevice());
        if (device == null) {
            return super.dispatchGenericMotionEvent(event);
        }

        // Stick and hat motion becomes directions only while the mask is hidden and the device id
        // is not negative. Otherwise the mask handles the event first, and the base dispatcher
        // gets it only if the mask returns false.
        if (_mask.getVisibility() != View.VISIBLE && event.getDevice().getId() >= 0) {
            float dx = event.getRawX();
            float dy = event.getRawY();
            // Hat axes exist only from API 12, so earlier versions use the raw coordinates alone.
            if (Build.VERSION.SDK_INT >= 12) {
                dx += event.getAxisValue(MotionEvent.AXIS_HAT_X);
                dy += event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            }

            // calc dice
            int dicex = 0;
            int dicey = 0;
            // Dead zone: below 0.05 on both axes, every direction counts as released.
            if (Math.abs(dx) < 0.05 && Math.abs(dy) < 0.05) {
                dicex = 0;
                dicey = 0;
            } else {
                // The angle is in hundredths of a degree, with y pointing down. For dx=1, dy=0 it
                // is 0: dicex is 8 (right) and dicey is 0. For dx=0, dy=-1 it is -9000: dicex is 0
                // and dicey is 1 (up). For dx=1, dy=1 it is 4500: right plus down (2). For dx=-1,
                // dy=0 it is 18000: dicex is 4 (left).
                int angle = (int) (Math.atan2(dy, dx) * 18000 / 3.1415926);
                if (angle < 11250 && angle > -11250) {
                    if (angle >= -6750 && angle <= 6750) {
                        dicex = 8;
                    } else {
                        dicex = 0;
                    }
                } else {
                    dicex = 4;
                }

                if (angle <= -2250 && angle >= -15750) {
                    dicey = 1;
                } else if (angle >= 2250 && angle <= 15750) {
                    dicey = 2;
                } else {
                    dicey = 0;
                }
            }

            // send
            String deviceDesc = device.getDescriptor();
            // Every event sends either down or up for all four directions to each matching slot,
            // so moving between directions or into the dead zone releases the keys no longer
            // pressed. Mapping is by DPAD key codes through the device's key map, and directions
            // mapped to -1 are skipped.
            for (int i = 0; i < _session.gameinfo.maxplayers; ++i) {
                if (deviceDesc.equals(_mask.getDesc(i))) {
                    if (dicex == 4) {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_LEFT);
                        if (keyCode != -1) {
                            NetCore.setKeyPadDown(i, keyCode);
                        }
                    } else {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_LEFT);
                        if (keyCode != -1) {
                            NetCore.setKeyPadUp(i, keyCode);
                        }
                    }

                    if (dicex == 8) {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_RIGHT);
                        if (keyCode != -1) {
                            NetCore.setKeyPadDown(i, keyCode);
                        }
                    } else {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_RIGHT);
                        if (keyCode != -1) {
                            NetCore.setKeyPadUp(i, keyCode);
                        }
                    }

                    if (dicey == 1) {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_UP);
                        if (keyCode != -1) {
                            NetCore.setKeyPadDown(i, keyCode);
                        }
                    } else {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_UP);
                        if (keyCode != -1) {
                            NetCore.setKeyPadUp(i, keyCode);
                        }
                    }

                    if (dicey == 2) {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_DOWN);
                        if (keyCode != -1) {
                            NetCore.setKeyPadDown(i, keyCode);
                        }
                    } else {
                        int keyCode = _keyMap.getKey(deviceDesc, KeyEvent.KEYCODE_DPAD_DOWN);
                        if (keyCode != -1) {
                            NetCore.setKeyPadUp(i, keyCode);
                        }
                    }
                }
            }

            // The event is consumed even when no slot matches the device.
            return true;
        } else if (_mask.onMotionEvent(event) == false) {
            return super.dispatchGenericMotionEvent(event);
        }

        return true;
    }

    @Override
    public void askForExit() {
        // The states directory is ensured first. The dialog opens 100 ms later, while the lines at
        // the end of this method first queue the slot-999 save on the SDL thread.
        Consts.createDirectory(Consts.ROM_PATH + "states/");
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The save path repeats the rom id, the "#index" suffix when romIndex is above 0,
                // and slot 999, for example "game#2.999.bmp".
                String savePath = Consts.ROM_PATH + "states/" + _romId + (romIndex > 0 ? "#" + romIndex : "") + ".999.bmp";
                // One dialog is created and reused. Its dismiss listener is set again on every
                // call, and only an explicit true isOk marks the net core for disposal and
                // finishes the activity. Dismissing in any other way returns to the game.
                if (_shareDialog == null) {
                    _shareDialog = new ShareDialog(ArcadeActivity.this, _session.gameinfo, savePath);
                }
                _shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (_shareDialog.isOk != null && _shareDialog.isOk == true) {
                            NetCore.Dispose = true;
                            finish();
                        }
                    }
                });
                _shareDialog.show();
            }
        }, 100);
        // The save runs as an event injected into the SDL thread rather than being called from
        // here, so statesave(999) executes on the emulator's own thread.
        NetCore.pushInputThread();
        surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {
            @Override
            public void callback() {
                SDLJni.statesave(999);
            }
        });
    }

    /**
     * A transient loss pauses native audio and a gain resumes it. A permanent loss also abandons
     * focus, so audio stays paused until onResume requests focus again.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                SDLJni.audioPause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                SDLJni.audioResume();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(audioFocusListener);
                SDLJni.audioPause();
            }
        }
    };

    public String getRomId() {
        return _romId;
    }

    @Override
    public GameSession getSession() {
        return _session;
    }

    public Control_MessageList getMessageView() {
        return _messageList;
    }

    /**
     * The value is 0 when the rom path had no '#' suffix.
     */
    public int getRomIndex() {
        return romIndex;
    }
}
