/*
 * Runs the network side of arcade netplay. A TCP socket connects to the chosen play server; on
 * connect the client logs in, starts an input thread and asks for its seat, then either downloads
 * a full state or starts playing back queued input. Incoming requests are dispatched in
 * transactionCreated by method number: per-frame key arrays go into inputQueue; chat and voice
 * clips go to the message view and to per-sender AMR decoders; seat joins and leaves update
 * playerUsers, spectatorMap and the control mask; state requests are answered by saving and
 * streaming a snapshot. Work that touches the emulator is posted to the SDL thread as inject
 * events, and the input callback installed there takes one array per frame from inputQueue; an
 * empty array put into the queue only wakes a waiting poll. setMask must run before connecting,
 * since login, the seat handlers and input reads use the mask without a null check.
 */
package com.symera.tiemu.emuhelper;

import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.sdl.SDLInputThread;
import com.symera.tiemu.sdl.SDLJni;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.utils.AmrDecoder;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the emulator-facing core interface and the connection event receiver, so the
 * socket's connected callback registers this one instance on each new connection.
 */
public class ArcadeNetCore implements IBaseNetCore, TiEventReceived {
    private static final String TAG = "ArcadeNetCore";
    TiTcpSocket socket;
    private TiConnection connection;
    private PlayServerInfo serverInfo;
    // 本地玩家的序号, 初始为-2, 服务器未分配序号时为null
    private Integer playerId;
    /**
     * Per-pad bitmask of held keys, indexed by pad number below maxPlayers; a press ORs a code in
     * and a release clears it, e.g. holding 0x1 and then 0x4 gives 0x5.
     */
    private int[] padStates;

    /**
     * Value of header 7 from a -16 login reply, returned by getKey; stays null until then, or if
     * that header is absent.
     */
    private byte[] key;
    private String _romId;
    private String gameVersion;

    /**
     * 当前游戏窗口中全部房间的玩家
     */
    private SparseArray<SymeraUser> playerUsers;

    /**
     * Every known user in the session keyed by user id, filled from the -13 reply to the seat
     * query and from join events, and pushed to the message view after each change.
     */
    private ConcurrentHashMap<Long, SymeraUser> spectatorMap;

    /**
     * One AMR decoder per voice sender, keyed by the value read from the sender's header 1;
     * created on the first clip, stopped and removed on that sender's stop operation or in
     * stopNetPlay.
     */
    private LongSparseArray<AmrDecoder> audioDecoders;
    /**
     * Holds per-frame input arrays (one int per player) in arrival order, plus empty arrays whose
     * only job is to wake a blocked poll; every consumer skips arrays of length zero.
     */
    private LinkedBlockingQueue<int[]> inputQueue;
    /**
     * Smoothed delay estimate, reset to 100 by syncPlayers and setControlPos, then moved a
     * thirtieth of the way toward each new rawDelay in processData.
     */
    private int delay;
    /**
     * Latest unsmoothed sample: the current time in milliseconds masked to its low 28 bits, minus
     * the count echoed in the local seat's input entry.
     */
    private int rawDelay;
    /**
     * Per-seat values from the header 8 list of each input request, sized to maxPlayers.
     */
    private int[] playerDelays;
    /**
     * Control mask supplied through setMask; isAdmin and processData read its posMap, and the join
     * and leave handlers edit it.
     */
    private Control_Game_Mask _mask;

    public int getPlayerId() {
        return playerId;
    }
    public void setPlayerId(int id) {
        playerId = id;
    }
    /**
     * Seat count fixed at construction; it sizes padStates and playerDelays and bounds the device
     * loop in initControl.
     */
    private int maxPlayers;
    /**
     * Set once the first chunk of an incoming state has been opened, so later chunks append
     * instead of truncating the file; requestState resets it.
     */
    private boolean stateWritten;
    /**
     * Records a write error in any chunk of one state transfer; when set, the final -16 chunk
     * releases the waiting SDL thread without loading the file.
     */
    private boolean stateFailed;

    public static ArcadeNetCore create(String romId, String gameVersion, int paramCount, int maxPlayers) {
        return new ArcadeNetCore(romId, gameVersion, paramCount, maxPlayers);
    }

    /**
     * Sets up tracing, every per-session container and the socket, but does not connect; connect()
     * has to follow setPlayserver.
     */
    private ArcadeNetCore(String romId, String gameVersion, int paramCount, int maxPlayers) {
        TiCommon.initialize(TiTraceLevel.Warn, 30);
        _romId = romId;
        this.gameVersion = gameVersion;
        this.maxPlayers = maxPlayers;
        playerDelays = new int[this.maxPlayers];
        // -2 keeps key handling in local mode until the server assigns a seat.
        playerId = -2;
        inputQueue = new LinkedBlockingQueue<>();
        padStates = new int[maxPlayers];
        audioDecoders = new LongSparseArray<>();
        playerUsers = new SparseArray<>();
        spectatorMap = new ConcurrentHashMap<>();
        Dispose = false;
        socket = new TiTcpSocket(5, 32768, 30);

        // This listener is the only place a new connection is adopted.
        socket.setEvent(new TiEventSocket() {

            @Override
            public void connected(TiConnection conn) {
                // The field is replaced before login so that login and every later request use the
                // new connection; an input thread that already exists is repointed to it as well.
                connection = conn;
                connection.setEvent(ArcadeNetCore.this);
                if (inputThread != null) {
                    inputThread.setConn(connection);
                }
                // Login starts the chain that runs login reply, then seat query, then state load
                // or input playback.
                login();
            }

            @Override
            public void connectFailed(TiConnection connection) {

            }
        });
    }

    /**
     * Returns the last server-reported value for the seat; player must be below maxPlayers or the
     * array access throws.
     */
    public int getDelay(int player) {
        return playerDelays[player];
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    private CoreKeyEvent keyEvent;
    private SDLInputThread inputThread;

    public void setKeyEvent(CoreKeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    /**
     * The empty array goes in first so any poll waiting in the input callback returns at once, and
     * only then is the socket disposed.
     */
    public void dispose() {
        try {
            inputQueue.put(new int[0]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (socket != null) {
            socket.dispose();
        }
    }

    /**
     * Routes a key press by playerId. null drops it. -2 updates padStates and pushes the whole new
     * mask to keyEvent at once. A seat of zero or more only updates padStates for getPlayerInput
     * to read. Other negative ids such as -1 fall through both branches and are ignored. Example:
     * with pad 0 at 0x2, pressing 0x8 makes padStates[0] 0xA.
     */
    @Override
    public void setKeyPadDown(int pad, int keyCode) {
        if(playerId == null){
            return;
        }
        if (playerId == -2) {
            padStates[pad] |= keyCode;
            if (keyEvent != null) {
                keyEvent.onKey(pad, padStates[pad]);
            }
        }else if (playerId >= 0) {
            padStates[pad] |= keyCode;
        }
    }

    /**
     * Mirror of setKeyPadDown that clears bits with AND NOT, e.g. 0xA with 0x8 released leaves
     * 0x2; the routing by playerId is the same.
     */
    @Override
    public void setKeyPadUp(int pad, int keyCode) {
        if (playerId == null) {
            return;
        }
        if (playerId == -2) {
            padStates[pad] &= (~keyCode);
            if (keyEvent != null) {
                keyEvent.onKey(pad, padStates[pad]);
            }
        }else if (playerId >= 0) {
            padStates[pad] &= (~keyCode);
        }
    }

    /**
     * Does nothing until setPlayserver has supplied a server.
     */
    public void connect() {
        if (serverInfo == null)
            return;
        // An existing connection has this listener removed before it is closed, so this object
        // stops being its event target; the new connection is adopted in the socket's connected
        // callback.
        if (connection != null) {
            connection.setEvent(null);
            connection.close();
            connection = null;
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, serverInfo.address);
        }
        // The outcome arrives through the socket listener set in the constructor, not as a return
        // value.
        socket.connect(serverInfo.address, 30);
    }

    @Override
    public PlayServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * When true, stopNetPlay skips clearing users, refreshing the mask, the toast and resuming
     * audio; the constructor starts it at false.
     */
    public boolean Dispose;

    /**
     * True only when the mask's posMap holds an entry for seat 0; false before setMask.
     */
    @Override
    public boolean isAdmin() {
        return _mask != null && _mask.getPosMap().get(0) != null;
    }

    /**
     * Sends method 1 with operation 32 in header 16 and the target id in header 9. Reply code -16
     * shows the success toast; any other code or a timeout shows the failure toast. addBlockUser
     * and removeBlockUser follow the same shape with operations 33 and 34.
     */
    @Override
    public void kickUser(long userId) {
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 32));
        request.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(new TiEventTransaction() {

            @Override
            public void timeOut(TiTransaction transaction) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " "
                        + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == -16) {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_success));
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Same request and toast pattern as kickUser, using operation 33 and the block label.
     */
    @Override
    public void addBlockUser(long userId) {
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 33));
        request.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(new TiEventTransaction() {

            @Override
            public void timeOut(TiTransaction transaction) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " "
                        + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == -16) {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_success));
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Same request and toast pattern as kickUser, using operation 34 and the unblock label.
     */
    @Override
    public void removeBlockUser(long userId) {
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 34));
        request.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(new TiEventTransaction() {

            @Override
            public void timeOut(TiTransaction transaction) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " "
                        + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                if (response.getResponseCode() == -16) {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_success));
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Blocks the caller until the reply or the timeout arrives. The result is false only when a
     * reply comes back with code -3; a null response returns true.
     */
    @Override
    public boolean isBlocked(long userId) {
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 35));
        request.addHeader(new TiHeader((byte) 9, userId));

        final TiConnection conn = connection;
        final TiTransaction trans = conn.createTransaction(request);
        // The monitor on conn is taken before sending, and both callbacks need it to notify, so a
        // notify cannot run before wait has released the monitor.
        synchronized (conn) {
            trans.setEvent(new TiEventTransaction() {

                @Override
                public void timeOut(TiTransaction transaction) {
                    synchronized (conn) {
                        conn.notify();
                    }
                }

                @Override
                public void responseReceived(TiTransaction transaction, TiResponse response) {
                    synchronized (conn) {
                        conn.notify();
                    }
                }
            });
            trans.sendRequest();
            try {
                conn.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return trans.getResponse() == null || trans.getResponse().getResponseCode() != -3;
    }

    private void login() {
        // Method 112 with header 16 set to 1, the user's id, nickname, game version, header 9 set
        // to 1 and the credential.
        TiRequest request = new TiRequest((byte) 112);
        request.addHeader(new TiHeader((byte) 16, 1));
        request.addHeader(new TiHeader((byte) 1, SymeraUser.getInstance().userid));
        request.addHeader(new TiHeader((byte) 10, SymeraUser.getInstance().getNickName()));
        request.addHeader(new TiHeader((byte) 7, gameVersion));
        request.addHeader(new TiHeader((byte) 9, 1));
        request.addHeader(new TiHeader((byte) 12, SymeraUser.getInstance().credential));
        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                // -16 keeps the key, clears posMap, starts the input thread and asks for seats, in
                // that order; any other code closes the connection.
                switch (response.getResponseCode()) {
                    case -16:
                        TiHeader keyHead = response.getHeader((byte) 7);
                        if (keyHead != null)
                            key = keyHead.getValue();
                        _mask.clearPosMap();
                        startInputThread();
                        syncPlayers();
                        break;

                    default:
                        connection.close();
                        break;
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {

            }
        });
        trans.sendRequest();
    }

    private void syncPlayers() {
        // Resets delay to 100 and sends the current playerId in header 9 (-2 right after
        // construction or after stopNetPlay).
        delay = 100;
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 1));
        request.addHeader(new TiHeader((byte) 9, playerId.intValue()));
        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                // -16 and -14 share the seat path and differ only in enterNetPlay: -14 downloads a
                // state first, -16 starts playback straight away. -13 only fills spectatorMap.
                switch (response.getResponseCode()) {
                    case -16:
                    case -14:
                        // Header 11, when present, becomes the input thread's receive index.
                        if (response.getHeader((byte) 11) != null && inputThread != null) {
                            inputThread.setRecvIndex(response.getHeader((byte) 11).getInt());
                        }
                        ArcadeActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
                        if (response.getHeader((byte) 9) != null) {
                            // Header 9 carries the assigned seat; without it playerId becomes
                            // null, and setKeyPadDown and setKeyPadUp then drop all keys.
                            playerId = response.getHeader((byte) 9).getInt();
                            ArrayList<TiHeader> usersHeader = response.getHeaders((byte) 7);
                            // Header 7 entries are positional, so entry i describes seat i and an
                            // empty entry leaves that seat unset; e.g. entries [user, empty, user]
                            // fill seats 0 and 2.
                            for (int i = 0; i < usersHeader.size(); i++) {
                                if (usersHeader.get(i).getValue() != null && usersHeader.get(i).getValue().length > 0) {
                                    SymeraUser user = TiObjectConverter.getObject(SymeraUser.class,
                                            usersHeader.get(i).getValue());
                                    playerUsers.put(i, user);
                                }
                            }
                            initControl(playerId);
                            enterNetPlay(response.getResponseCode() == -14);
                            // A negative seat gets a toast asking the player to sit; key input is
                            // then ignored unless playerId is -2.
                            if (playerId < 0) {
                                TiEmuApplication.getInstance()
                                        .toast(TiEmuApplication.getInstance()
                                                .getString(R.string.control_set_failed_need_sit));
                            }
                        } else {
                            playerId = null;
                        }
                        break;
                    case -13:
                        for (TiHeader h : response.getHeaders((byte) 10)) {
                            if (h.getValue() != null && h.getValue().length > 0) {
                                SymeraUser user = TiObjectConverter.getObject(SymeraUser.class, h.getValue());
                                spectatorMap.put(user.userid, user);
                            }
                        }
                        break;
                }
            }

            @Override
            public void timeOut(TiTransaction transaction) {

            }
        });
        trans.sendRequest();
    }

    @Override
    public int getRemoteInputSize() {
        return inputQueue.size();
    }

    /**
     * Marks the activity as not local, then either downloads a full state through requestState or
     * posts an inject event that installs the input callback.
     */
    private void enterNetPlay(boolean isSatisfied) {
        ArcadeActivity.Instance.IsLocal = false;
        if (isSatisfied) {
            requestState();
        } else {
            ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {
                @Override
                public void callback() {
                    applyQueuedInput();
                }
            });
        }
    }

    /**
     * Created once per session; stopNetPlay nulls it, so the next login builds a fresh thread with
     * the mask's posMap and the current connection.
     */
    private void startInputThread() {
        if (inputThread == null) {
            inputThread = new SDLInputThread(this);
            inputThread.setPriority(Thread.MAX_PRIORITY);
            inputThread.setControlSetting(_mask.getPosMap());
            inputThread.setConn(connection);
            inputThread.start();
        }
    }

    /**
     * Installs the input callback on the SDL thread. Each call waits up to 100 ms for the next
     * array. An empty array or a timeout returns without running a frame. A non-empty array passes
     * each player's key state to keyEvent and then runs exactly one frame, so playback advances
     * one frame per received array.
     */
    private void applyQueuedInput() {
        ArcadeActivity.surfaceView.mSDLThread.setInputEvent(new SDLThread.ArcadeInjectEvent() {

            @Override
            public void callback() {
                // With the connection gone the callback uninstalls itself, but the current call
                // still goes on to poll once more.
                if (connection == null) {
                    ArcadeActivity.surfaceView.mSDLThread.setInputEvent(null);
                }
                // Without a key listener nothing is polled, so queued input stays in the queue
                // until one is set.
                if (keyEvent != null) {
                    try {
                        int[] keys = inputQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (keys != null && keys.length > 0) {
                            for (int i = 0; i < keys.length; i++) {
                                keyEvent.onKey(i, keys[i]);
                            }
                            ArcadeActivity.surfaceView.mSDLThread.runFrame();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Downloads a full emulator state from the server and loads it; nothing happens without a live
     * connection. The request is sent from inside an SDL inject event that then waits on this
     * object, so the SDL thread stays blocked until a reply path or the timeout calls notify.
     */
    public void requestState() {
        if (connection == null || !connection.isTcpConnected()) {
            return;
        }

        // The receive index goes to 0 before the state arrives; the final reply sets the real one.
        if (inputThread != null)
            inputThread.setRecvIndex(0);
        // Both flags reset so the first chunk truncates the state file and a failure from an
        // earlier transfer does not block this load.
        stateWritten = false;
        stateFailed = false;
        if (ArcadeActivity.surfaceView.mSDLThread != null) { // methods need SDL_thread
            ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                @Override
                public void callback() {
                    // The monitor is held from before sendRequest until wait, and every reply
                    // handler takes it too, so no notify can be lost before the wait starts.
                    synchronized (ArcadeNetCore.this) {
                        TiRequest request = new TiRequest((byte) 5);
                        TiTransaction trans = connection.createTransaction(request);
                        trans.setEvent(new TiEventTransaction() {

                            @Override
                            public void responseReceived(TiTransaction transaction, TiResponse response) {
                                synchronized (ArcadeNetCore.this) {
                                    // -13 chunks are only written, and only -16 finishes the
                                    // transfer. Example: a 70000-byte state arrives as 30720 and
                                    // 30720 bytes under -13 and 8560 bytes under -16, all written
                                    // to the same file.
                                    switch (response.getResponseCode()) {
                                        case -16:
                                        case -13:
                                            Consts.createDirectory(Consts.ROM_PATH + "states/");
                                            // The name is the rom id plus .000, or rom id, '#' and
                                            // the rom index when that index is above 0 (rom id abc
                                            // with index 2 gives abc#2.000); sendStateSnapshot
                                            // builds the same name.
                                            String stateName = Consts.ROM_PATH + "states/" + _romId + ".000";
                                            if (ArcadeActivity.Instance.getRomIndex() > 0)
                                                stateName = Consts.ROM_PATH + "states/" + _romId + "#"
                                                        + +ArcadeActivity.Instance.getRomIndex() + ".000";

                                            File f = new File(stateName);
                                            FileOutputStream stream = null;
                                            // The first chunk opens without append, so an old file
                                            // is overwritten; stateWritten is set before writing,
                                            // so even after a failed write the next chunk appends.
                                            boolean append = stateWritten;
                                            try {
                                                stream = new FileOutputStream(f, append);
                                                stateWritten = true;
                                                stream.write(response.getBody().getValue());
                                                if (Log.isLoggable(TAG, Log.INFO)) {
                                                    Log.i(TAG, "load state size: " + response.getBody().getValue().length);
                                                }
                                                stream.flush();
                                                stream.close();
                                            } catch (FileNotFoundException e) {
                                                stateFailed = true;
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                stateFailed = true;
                                                e.printStackTrace();
                                            } finally {
                                                TiFileUtils.closeQuietly(stream);
                                            }
                                            // Final chunk: the receive index from header 9 is
                                            // applied and the queue cleared under the input
                                            // thread's lock, so input queued before the state is
                                            // dropped.
                                            if (response.getResponseCode() == -16) {
                                                if (inputThread != null)
                                                    synchronized (inputThread) {
                                                        inputThread.setRecvIndex(response.getHeader((byte) 9).getInt());
                                                        inputQueue.clear();
                                                    }
                                                // A failed write still releases the waiting SDL
                                                // thread but skips loading.
                                                if (!stateFailed)
                                                    loadState();
                                                else
                                                    notifyRequester();
                                            }
                                            break;
                                        // -6 carries no file: the receive index is reset the same
                                        // way and the state is loaded with stateload(2015) instead
                                        // of the downloaded file.
                                        case -6:
                                            if (inputThread != null)
                                                synchronized (inputThread) {
                                                    inputThread.setRecvIndex(response.getHeader((byte) 9).getInt());
                                                    inputQueue.clear();
                                                }
                                            sync();
                                            break;
                                        // Any other code only releases the waiting SDL thread.
                                        default:
                                            notifyRequester();
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void timeOut(TiTransaction transaction) {
                                if (Log.isLoggable(TAG, Log.ERROR)) {
                                    Log.e(TAG, "RequestState TimeOut");
                                }
                                notifyRequester();
                            }

                            // Posts stateload(0), the start of playback and a toast as a further
                            // inject event, then wakes the waiting callback.
                            private void loadState() {
                                if (ArcadeActivity.surfaceView.mSDLThread != null) {
                                    ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                                        @Override
                                        public void callback() {
                                            SDLJni.stateload(0);
                                            applyQueuedInput();
                                            TiEmuApplication.getInstance()
                                                    .toast(TiEmuApplication.getInstance()
                                                            .getString(R.string.netplay_synchronized));
                                        }
                                    });
                                }

                                synchronized (ArcadeNetCore.this) {
                                    ArcadeNetCore.this.notify();
                                }
                            }

                            // Same as loadState, except the posted event calls stateload with 2015
                            // instead of 0.
                            private void sync() {
                                if (ArcadeActivity.surfaceView.mSDLThread != null) {
                                    ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                                        @Override
                                        public void callback() {
                                            SDLJni.stateload(2015);
                                            applyQueuedInput();
                                            TiEmuApplication.getInstance()
                                                    .toast(TiEmuApplication.getInstance()
                                                            .getString(R.string.netplay_synchronized));
                                        }
                                    });
                                }
                                synchronized (ArcadeNetCore.this) {
                                    ArcadeNetCore.this.notify();
                                }
                            }

                            private void notifyRequester() {
                                synchronized (ArcadeNetCore.this) {
                                    ArcadeNetCore.this.notify();
                                }
                            }

                        });
                        trans.sendRequest();
                        try {
                            ArcadeNetCore.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // An empty array ends any 100 ms poll in the input callback early, without running a
            // frame.
            try {
                inputQueue.put(new int[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to local play. playerId -2 makes keys go straight to keyEvent again; the queue,
     * connection, input thread and voice decoders are torn down and the input callback removed.
     * The UI and audio reset after that is skipped when Dispose is set.
     */
    public void stopNetPlay() {
        playerId = -2;

        if (inputQueue != null)
            inputQueue.clear();

        if (connection != null)
            connection.close();
        if (inputThread != null) {
            inputThread.stopRunning();
        }
        inputThread = null;

        for (int i = 0; i < audioDecoders.size(); i++) {
            audioDecoders.valueAt(i).stop();
        }
        audioDecoders.clear();

        // The input callback is removed first, and then the empty array wakes any poll it may
        // still be blocked in.
        ArcadeActivity.surfaceView.mSDLThread.setInputEvent(null);
        try {
            inputQueue.put(new int[0]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!Dispose) {
            playerUsers.clear();
            spectatorMap.clear();
            _mask.refreshPlayerBlank();
            _mask.refreshPlayerControl();
            TiEmuApplication.getInstance()
                    .toast(TiEmuApplication.getInstance().getString(R.string.disconnect_changeto_local));
            SDLJni.audioResume();
        }

    }

    /**
     * Returns the pad's held-key mask after the mask's turbo handling; paramInt must be below
     * maxPlayers.
     */
    @Override
    public int getPlayerInput(int paramInt) {
        return _mask.turboInput(paramInt, padStates[paramInt]);
    }

    /**
     * Dispatches each incoming request by method: 2 is chat and voice, 3 is a session operation in
     * header 16, 4 is per-frame input and 5 is a state snapshot request; other methods are
     * ignored.
     */
    @Override
    public void transactionCreated(TiConnection conn, TiTransaction trans) {
        TiRequest request = trans.getRequest();
        switch (request.getMethod()) {
            case 2:
                TiHeader flagHeader = request.getHeader((byte) 16);
                long sendUserId = request.getHeader((byte) 1).getLong();
                // No header 16 marks a text message; it is shown only when the sender id from
                // header 1 is already in spectatorMap.
                if (flagHeader == null) {
                    SymeraUser sender = spectatorMap.get(sendUserId);
                    if (sender != null)
                        ArcadeActivity.Instance.getMessageView().addDanmaku(sender.userid, sender.getNickName(), request.getBody().getString());
                    return;
                }
                switch (flagHeader.getInt()) {
                    // Operation 1 is a voice clip: game audio is paused and the clip goes to the
                    // sender's decoder, created and started on first use. Operation 2 ends that
                    // sender's voice, resumes audio and drops the decoder. sendVoiceClip produces
                    // both.
                    case 1:
                        if (request.getBody() == null)
                            return;
                        pauseAudio();
                        AmrDecoder decoder;
                        long customData = trans.getRequest().getHeader((byte) 1).getInt();
                        decoder = audioDecoders.get(customData);
                        if (decoder == null) {
                            decoder = new AmrDecoder();
                            audioDecoders.put(customData, decoder);
                            decoder.start();
                        }
                        decoder.addClip(trans.getRequest().getBody().getValue());
                        break;
                    case 2:
                        resumeAudio();
                        long customData1 = trans.getRequest().getHeader((byte) 1).getInt();
                        AmrDecoder decoder1 = audioDecoders.get(customData1);
                        if (decoder1 != null) {
                            decoder1.stop();
                            audioDecoders.remove(customData1);
                        }
                        break;
                }
                break;
            case 3:
                TiHeader operateHeader = request.getHeader((byte) 16);
                if (operateHeader != null)
                    switch (operateHeader.getInt()) {
                        // Operation 16 starts another state download through requestState.
                        case 16:
                            requestState();
                            TiEmuApplication.getInstance()
                                    .toast(TiEmuApplication.getInstance()
                                            .getString(R.string.netplay_request_new_state));
                            break;
                        // Operation 17 posts an event that applies the receive index from header
                        // 9, clears the queue, calls stateload(2015) and wakes the poll; the put
                        // right after posting ends any poll holding the SDL thread.
                        case 17:
                            final TiRequest loadStateRequest = request;
                            ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                                @Override
                                public void callback() {
                                    if (inputThread != null)
                                        synchronized (inputThread) {
                                            inputThread.setRecvIndex(loadStateRequest.getHeader((byte) 9).getInt());
                                            inputQueue.clear();
                                        }
                                    SDLJni.stateload(2015);
                                    try {
                                        inputQueue.put(new int[0]);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                inputQueue.put(new int[0]);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            break;
                        // Operation 51 is a seat join: header 7 holds the user and header 9 the
                        // seat, if any. The toast and the update run only when the seat was empty
                        // or held by someone else (seat index 1 appears as 2 in the toast), and
                        // the seat is then removed from posMap. The user is added to spectatorMap
                        // only if absent.
                        case 51:
                            TiHeader index = request.getHeader((byte) 9);
                            SymeraUser user = TiObjectConverter.getObject(SymeraUser.class,
                                    request.getHeader((byte) 7).getValue());
                            if (index != null) {
                                if (playerUsers.get(index.getInt()) == null
                                        || playerUsers.get(index.getInt()).userid != user.userid) {
                                    TiEmuApplication.getInstance()
                                            .shortToast(String.format(TiEmuApplication.getInstance()
                                                    .getString(R.string.gamesession_join), user.getNickName(), index.getInt() + 1));
                                    playerUsers.put(index.getInt(), user);
                                    _mask.getPosMap().remove(index.getInt());
                                }
                                _mask.refreshPlayerBlank();
                                _mask.refreshPlayerControl();
                            }
                            if (spectatorMap.get(user.userid) == null) {
                                spectatorMap.put(user.userid, user);
                                ArcadeActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
                            }
                            break;
                        // Operation 52 is a leave. With header 9 the seat is freed from posMap and
                        // playerUsers. Header 7 present gives the exit toast and removes the user
                        // from spectators; absent gives the quit toast with seat index+1 and keeps
                        // them. The mask is refreshed either way.
                        case 52: {
                            TiHeader indexHeader = request.getHeader((byte) 9);
                            long userId = request.getHeader((byte) 1).getLong();
                            if (indexHeader != null) {
                                int index1 = indexHeader.getInt();
                                _mask.getPosMap().remove(index1);
                                SymeraUser user1 = playerUsers.get(index1);
                                if (user1 != null) {
                                    playerUsers.remove(index1);
                                    if (request.getHeader((byte) 7) != null) {
                                        spectatorMap.remove(userId);
                                        ArcadeActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
                                        TiEmuApplication.getInstance().shortToast(
                                                String.format(TiEmuApplication.getInstance()
                                                        .getString(R.string.gamesession_exit), user1.getNickName()));
                                    } else {
                                        TiEmuApplication.getInstance().shortToast(
                                                String.format(TiEmuApplication.getInstance()
                                                        .getString(R.string.gamesession_quit), user1.getNickName(), index1 + 1));
                                    }
                                }

                                _mask.refreshPlayerBlank();
                                _mask.refreshPlayerControl();
                            } else if (request.getHeader((byte) 7) != null) {
                                // 单纯的离开游戏界面
                                SymeraUser user1 = spectatorMap.remove(userId);
                                ArcadeActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
                            }

                        }
                        break;
                    }
                break;
            case 4:
                processData(request);
                break;
            case 5:
                sendStateSnapshot(trans, request);
                break;
        }
    }

    @Override
    public void processData(TiRequest request) {
        ArrayList<TiHeader> headers = request.getHeaders((byte) 7);
        int[] keys = new int[headers.size()];
        int[] vcepts = new int[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            buffer = ByteBuffer.wrap(headers.get(i).getValue());
            keys[i] = buffer.getInt();
            // Example: an 8-byte entry has 4 bytes left after the key int, not more than 4, so no
            // second int is read and vcepts becomes null for the whole request; a 12-byte entry
            // yields key, second int and count.
            if (buffer.remaining() > 4) {
                int second = buffer.getInt();
                if (vcepts != null)
                    vcepts[i] = second;
            } else
                vcepts = null;
            // The count is read only from the local seat's entry; with playerId null or negative
            // it is never read.
            if (playerId != null && i == playerId && buffer.hasRemaining()) {
                int count = buffer.getInt();
                if (count > maxFrame) {
                    maxFrame = count;
                }
                if (count > 0) {
                    // Example: delay 100 and rawDelay 400 give (100*29 + 400)/30 = 110.
                    rawDelay = (int) ((System.currentTimeMillis() & 0x0fffffff) - count);
                    delay = (delay * 29 + rawDelay) / 30;
                }
            }
        }

        // The key array goes in first and the second array, when built, right after it, so
        // consumers take them as two consecutive arrays.
        try {
            inputQueue.put(keys);
            if (vcepts != null)
                inputQueue.put(vcepts);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Header 8 gives one value per seat, capped at maxPlayers. The label is the seated user's
        // nickname, the local user's nickname when the seat is only in posMap, or empty otherwise.
        headers = request.getHeaders((byte) 8);
        if (headers != null)
            for (int i = 0; i < headers.size() && i < playerDelays.length; i++) {
                playerDelays[i] = headers.get(i).getInt();
                SymeraUser user = playerUsers.get(i);
                String nickName = "";
                if (user == null) {
                    if (_mask.getPosMap().get(i) == null) {
                        nickName = "";
                    } else {
                        user = SymeraUser.getInstance();
                        nickName = user.getNickName();
                    }
                } else {
                    nickName = user.getNickName();
                }
                if (NetStatePanel.getInstance() != null)
                    NetStatePanel.getInstance().setNetState(i, playerDelays[i], nickName);
            }
    }

    /**
     * Answers a method 5 request only when header 16 is absent or 0; otherwise nothing is sent. On
     * the SDL thread it first drains inputQueue, running one frame per non-empty array, so the
     * saved state includes every input already received; it then saves with statesave(0) and reads
     * the file back.
     */
    private void sendStateSnapshot(final TiTransaction sendingTransaction, final TiRequest request) {

        TiHeader inputAllHeader = request.getHeader((byte) 16);
        int inputAll = inputAllHeader == null ? 0 : inputAllHeader.getInt();

        if (inputAll == 0) {
            if (ArcadeActivity.surfaceView.mSDLThread != null) { // methods need SDL_thread
                ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

                    @Override
                    public void callback() {

                        int[] keys;
                        // When the input thread exists, draining happens under its lock, the same
                        // lock held when the receive index is reset and the queue cleared, so
                        // those steps cannot interleave with the drain.
                        if (inputThread != null)
                            synchronized (inputThread) {
                                while (inputQueue.size() > 0) {
                                    keys = inputQueue.poll();
                                    if (keys == null || keys.length <= 0)
                                        continue;
                                    for (int i = 0; i < keys.length; i++) {
                                        keyEvent.onKey(i, keys[i]);
                                    }
                                    ArcadeActivity.surfaceView.mSDLThread.runFrame();
                                }
                                Consts.createDirectory(Consts.ROM_PATH + "states/");
                                SDLJni.statesave(0);
                            }
                        else {
                            while (inputQueue.size() > 0) {
                                keys = inputQueue.poll();
                                if (keys == null || keys.length <= 0)
                                    continue;
                                for (int i = 0; i < keys.length; i++) {
                                    keyEvent.onKey(i, keys[i]);
                                }
                                ArcadeActivity.surfaceView.mSDLThread.runFrame();
                            }
                            Consts.createDirectory(Consts.ROM_PATH + "states/");
                            SDLJni.statesave(0);
                        }
                        // Read back from the same path that requestState writes to.
                        String fileName = Consts.ROM_PATH + "states/" + _romId + ".000";
                        if (ArcadeActivity.Instance.getRomIndex() > 0)
                            fileName = Consts.ROM_PATH + "states/" + _romId + "#"
                                    + +ArcadeActivity.Instance.getRomIndex() + ".000";

                        File f = new File(fileName);

                        FileInputStream stream = null;
                        byte[] data = null;
                        try {
                            stream = new FileInputStream(f);
                            data = new byte[stream.available()];
                            if (Log.isLoggable(TAG, Log.INFO)) {
                                Log.i(TAG, "save state size: " + data.length);
                            }
                            stream.read(data);
                            stream.close();
                        } catch (FileNotFoundException e) {
                            TiResponse response = new TiResponse(request, (byte) -5);
                            sendingTransaction.sendResponse(response);
                            return;
                        } catch (IOException e) {
                            TiResponse response = new TiResponse(request, (byte) -3);
                            sendingTransaction.sendResponse(response);
                            return;
                        } finally {
                            TiFileUtils.closeQuietly(stream);
                        }
                        // 状态较大时分块发送, 最后一块以-16结束
                        int max = 30*1024;
                        // The -13/-16 split matches how requestState appends -13 chunks and
                        // finishes on -16. A state of exactly 30720 bytes goes as a single -16
                        // reply, and 61440 bytes as one -13 chunk and one -16 chunk.
                        if (data.length > max) {
                            int offset = 0;
                            while (offset < data.length) {
                                int length = (data.length - offset) > max ? max
                                        : data.length - offset;
                                byte[] subBytes = new byte[length];
                                System.arraycopy(data, offset, subBytes, 0, subBytes.length);
                                offset += subBytes.length;
                                TiResponse response = new TiResponse(request,
                                        offset < data.length ? (byte) -13
                                                : (byte) -16);
                                response.setBody(new TiBody(subBytes));
                                sendingTransaction.sendResponse(response);
                            }
                        } else {
                            TiResponse response = new TiResponse(request, (byte) -16);
                            response.setBody(new TiBody(data));
                            sendingTransaction.sendResponse(response);
                        }

                        // Wakes the input callback once the reply is out; the put after posting
                        // does the same while the event is still pending.
                        try {
                            inputQueue.put(new int[0]);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                });
                try {
                    inputQueue.put(new int[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Public form of the wake-up: puts an empty array that every consumer skips.
     */
    public void pushInputThread() {
        try {
            inputQueue.put(new int[0]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field only when the closed connection is the current one, so an event from an
     * older connection does not null a newer one; stopNetPlay runs in either case.
     */
    @Override
    public void disconnected(TiConnection conn) {
        if (connection == conn) {
            connection = null;
        }
        stopNetPlay();
    }

    /**
     * Closes and returns key routing to -2 without the teardown that stopNetPlay does.
     */
    public void disconnect() {
        if (connection != null)
            connection.close();
        playerId = -2;
        connection = null;
    }

    /**
     * Clips under 32000 bytes go with operation 1 and the body; null or 32000 bytes or more sends
     * operation 2 with no body, which receivers handle as the end of that sender's voice.
     */
    @Override
    public void sendVoiceClip(byte[] bytes) {
        if (connection == null || !connection.isTcpConnected()) {
            return;
        }
        TiRequest requestMessage = new TiRequest((byte) 2);
        if (bytes == null
                || bytes.length >= 32000) {
            requestMessage.addHeader(new TiHeader((byte) 16, 2));
        } else {
            requestMessage.addHeader(new TiHeader((byte) 16, 1));
            requestMessage.setBody(new TiBody(bytes));
        }
        connection.createTransaction(requestMessage).sendRequest();
    }

    /**
     * Text goes without header 16, which receivers handle as a chat line; a null or empty message
     * or a missing connection sends nothing and never calls callback.
     */
    @Override
    public void sendMessage(String message, TiConnection.SendCallback callback) {
        if (connection == null || !connection.isTcpConnected()) {
            return;
        }
        TiRequest requestMessage = new TiRequest((byte) 2);
        if (message == null
                || message.length() <= 0) {
            return;
        } else {
            requestMessage.setBody(new TiBody(message));
        }
        connection.createTransaction(requestMessage).sendRequest(callback);
    }

    @Override
    public void pauseAudio() {
        SDLJni.audioPause();
    }

    @Override
    public void resumeAudio() {
        SDLJni.audioResume();
    }

    public void setPlayserver(PlayServerInfo info) {
        serverInfo = info;
    }

    @Override
    public String getDelayInfo() {
        // Null until setPlayserver has run.
        return serverInfo != null ? serverInfo.address + " Delay: " + delay + " RemoteInputSize: " + inputQueue.size() : null;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public SparseArray<SymeraUser> getInputMap() {
        return playerUsers;
    }

    /**
     * Receives a player's whole held-key mask, not single key changes.
     */
    public interface CoreKeyEvent {
        void onKey(int player, int keyCode);
    }

    /**
     * Reused by processData for each input entry.
     */
    private ByteBuffer buffer;

    public ConcurrentHashMap<Long, SymeraUser> getSpectatorMap() {
        return spectatorMap;
    }

    /**
     * Largest count seen in the local seat's input entries; only processData writes it.
     */
    private int maxFrame = 0;

    public void setMask(Control_Game_Mask mask) {
        this._mask = mask;
    }

    public void insertDefaultControl(int i) {
        _mask.insertDefaultControl(i);
    }

    /**
     * A negative i loads a device for every seat from 0 to maxPlayers-1, turning null into an
     * empty string. An i of zero or more sets only its own seat, from the device stored under
     * index 7, with empty turned into null. Both paths then refresh the mask and the touch pad.
     */
    public void initControl(int i) {
        _mask.refreshPlayerBlank();
        if (i < 0) {
            if (EmuBaseActivity.getInstance().IsLocal) // 只有本地才读
                for (int j = 0; j < maxPlayers; j++) {
                    String device = DeviceSettings.getInstance().getDevice(j);
                    if (device == null)
                        device = "";
                    _mask.setInitDevice(j, device);
                }
        } else {
            String device = DeviceSettings.getInstance().getDevice(7);
            if (device != null && device.isEmpty())
                device = null;
            _mask.setInitDevice(i, device);
        }
        _mask.refreshPlayerControl();
        ArcadeActivity.Instance.displayTouchPad();
    }

    /**
     * isAdd sends operation 3, otherwise 2, with pos in header 9, and the caller's event gets the
     * reply. Without a live connection it returns false and sends nothing, though delay has
     * already been reset to 100.
     */
    public boolean setControlPos(int pos, boolean isAdd, TiEventTransaction event) {
        delay = 100;
        if (connection == null || !connection.isTcpConnected()) {
            return false;
        }
        TiRequest request = new TiRequest((byte) 1);
        if (isAdd) {
            request.addHeader(new TiHeader((byte) 16, 3));
        } else {
            request.addHeader(new TiHeader((byte) 16, 2));
        }
        request.addHeader(new TiHeader((byte) 9, pos));
        TiTransaction trans = connection.createTransaction(request);
        trans.setEvent(event);
        trans.sendRequest();
        return true;
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    /**
     * On the SDL thread this drops queued input, calls stateload(2015), sends operation 16 and
     * then wakes the callback; the put outside ends any poll holding the SDL thread early.
     */
    public void resetGame() {
        ArcadeActivity.surfaceView.mSDLThread.addInjectEvent(new SDLThread.ArcadeInjectEvent() {

            @Override
            public void callback() {
                inputQueue.clear();
                SDLJni.stateload(2015);
                sendRequestState();
                try {
                    inputQueue.put(new int[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            inputQueue.put(new int[0]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method 1 with operation 16; skipped without notice when there is no connection.
     */
    public void sendRequestState() {
        TiRequest requestState = new TiRequest((byte) 1);
        requestState.addHeader(new TiHeader((byte) 16, 16));
        if (connection != null)
            connection.createTransaction(requestState).sendRequest();
    }
}
