/*
 * Runs the client side of a networked emulator session: it connects to a play server, joins a room
 * for the ROM, learns its seat, and then exchanges inputs, save states, chat and voice over one
 * TiConnection. Control passes from connect to the socket's connected callback, then to
 * sendJoinRequest and then to requestPlayerInfo; after that, transactionCreated dispatches each
 * request pushed to this client. Local key presses build up as per-seat bit masks in inputs, while
 * processData queues remote input frames into BaseActivity.choreographerHelper. Emulator-side work
 * such as saving or loading a state is not done directly but queued as EmuInjectEvent callbacks on
 * that helper. playerId is shared by most methods: -2 means not joined, other negative values mean
 * joined without a seat, and zero or above is the seat index.
 */
package com.symera.tiemu.emuhelper;

import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.imagine.ChoreographerHelper.EmuInjectEvent;
import com.symera.tiemu.sdl.SDLInputThread;
import com.symera.tiemu.utils.AmrDecoder;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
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

/*
 * 联机游戏核心类
 */
public class TiBaseEmuNetCore implements IBaseNetCore, TiEventReceived {

    private static final String TAG = TiBaseEmuNetCore.class.getSimpleName();
    /**
     * Set once the first chunk of a state download has been written, so later chunks of the same
     * transfer open the temp file in append mode instead of truncating it.
     */
    private boolean stateWritten;
    /**
     * Set when any chunk fails to write; the final chunk then skips loading the partial file.
     */
    private boolean stateFailed;
    /**
     * Smoothed delay figure reported by getDelay and getDelayInfo. It is reset to 100 whenever
     * seat information is requested, then averaged with each new frameDelta in processData.
     */
    private int delay = 0;  //输入延时时间
    /**
     * Highest timestamp seen in this seat's own echoed input. A packet whose timestamp is not
     * above it is treated as stale and leaves delay unchanged.
     */
    private int lastTimestamp = 0; //用于计算延时
    public boolean Dispose;
    /**
     * Taken from header 7 of a successful join response and exposed by getKey; it stays as it was
     * if that header is absent.
     */
    private byte[] key;
    private Control_Game_Mask mask;
    private CoreKeyEvent keyListener; //按键状态变化的监听器
    /**
     * Changed only after the server answers -16 to a block or unblock request, so it follows what
     * the server accepted.
     */
    private ArrayList<Long> blockedUsers; //屏蔽用户列表
    /**
     * Keyed by seat index; filled from the player-info response and from join and leave events in
     * transactionCreated.
     */
    private SparseArray<SymeraUser> players; //玩家用户列表
    private LongSparseArray<AmrDecoder> voiceDecoders;
    /**
     * Every user known in the room, seated or not, keyed by user id; a seated user is added here
     * as well when their join event arrives.
     */
    private ConcurrentHashMap<Long, SymeraUser> spectators; //观众用户列表
    /**
     * Wrapper over the header value currently being parsed in processData; it is replaced for each
     * header.
     */
    private ByteBuffer inputBuffer;
    private TiConnection connection;
    private SDLInputThread inputThread;
    /**
     * One button bit mask per seat; initInputKey recreates it, all zero, on every connect.
     */
    private int[] inputs; //当前设备输入
    /**
     * Per-seat delay values copied from header 8 of incoming input packets; read through
     * getDelay(int).
     */
    private int[] delays;
    /**
     * Starts at -2; set from header 9 of the player-info response and reset to -2 by stopNetPlay
     * and disconnect.
     */
    private int playerId;

    /**
     * Cleared by dispose and doEmuFramePosted; read through isRunning.
     */
    private boolean running;
    private int maxPlayers;
    private String romId;
    private int platform;
    TiSocket socket;
    private PlayServerInfo serverInfo;

    /**
     * Sets the library-wide tracer level and the connection and transaction expiry values before
     * creating the socket, so they already apply to the first connection. Nothing connects here:
     * connect must be called after setPlayserver, and setMask must be called before a join
     * succeeds, because the join and seat callbacks use mask.
     */
    private TiBaseEmuNetCore(String romId, int platform, int maxPlayers) {
        super();
        TiTracer.initialize(TiTraceLevel.Warn);
        TiConnection.initialize(30);
        TiConnection.updateExpireDateTime(30);
        TiTransaction.updateExpireDateTime(30);

        this.romId = romId;

        this.blockedUsers = new ArrayList<>();


        this.platform = platform;

        this.maxPlayers = maxPlayers;
        this.delays = new int[this.maxPlayers];
        this.playerId = -2;
        this.running = true;
        this.initInputKey(this.maxPlayers);
        this.voiceDecoders = new LongSparseArray<>();
        this.players = new SparseArray<>();
        this.spectators = new ConcurrentHashMap<>();
        this.Dispose = false;

        // On each successful connection the new TiConnection replaces the old one and this object
        // becomes its request and disconnect listener. An input thread that is already running is
        // pointed at the connection, and the join request goes out at once. A failed connection is
        // ignored, so serverInfo and playerId keep their values.
        socket = TiSocket.create(new TiEventSocket() {

            @Override
            public void connected(TiConnection conn) {
                connection = conn;
                connection.setEvent(TiBaseEmuNetCore.this);
                if (inputThread != null) {
                    inputThread.setConn(connection);
                }
                sendJoinRequest();
            }

            @Override
            public void connectFailed(TiConnection conn) {

            }
        }, 3);
    }

    /**
     * The only way to build an instance, because the constructor is private.
     */
    public static TiBaseEmuNetCore create(String romId, int platform, int maxPlayers) {
        return new TiBaseEmuNetCore(romId, platform, maxPlayers);
    }

    /**
     * Receives a seat's whole button mask after each local press or release, but only while
     * playerId is -2.
     */
    public interface CoreKeyEvent {
        void onKey(int buttonIndex, int state);
    }

    /**
     * Returns the last server-reported delay for a seat; index must be below maxPlayers, and a
     * seat never reported reads 0.
     */
    public int getDelay(int index) {
        return delays[index];
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    public void setKeyEvent(CoreKeyEvent ke) {
        keyListener = ke;
    }

    /**
     * Also called by connect, which discards any buttons still held from before the connection.
     */
    public void initInputKey(int maxPlayers) {
        inputs = new int[maxPlayers];
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Marks the core as disposed, so that stopNetPlay skips switching back to local play, clearing
     * the lists and showing the toast; then releases the socket.
     */
    public void dispose() {
        Dispose = true;
        running = false;
        if (socket != null) {
            socket.dispose();
        }
    }

    /**
     * On platform 1, codes 0x40 and 0x80 are recorded as turbo on the mask and then handled as
     * ordinary presses of 0x10 and 0x20. The bit is stored and the listener notified only when
     * playerId is -2; when seated the bit is only stored for the input thread; with any other
     * negative id the press is dropped. After that, the two opposing key pairs are kept exclusive.
     */
    @Override
    public void setKeyPadDown(int index, int keyCode) {
        if (EmuBaseActivity.getInstance().getSession().gameinfo.platformid == 1) {
            // 连发键按普通键处理并记录连发
            switch (keyCode) {
                case 0x40:
                    Control_Game_Mask.Instance.addTurbos(index, 0x10);
                    keyCode = 0x10;
                    break;
                case 0x80:
                    Control_Game_Mask.Instance.addTurbos(index, 0x20);
                    keyCode = 0x20;
                    break;
            }
        }
        if (playerId == -2) {
            inputs[index] |= keyCode;
            if (keyListener != null)
                keyListener.onKey(index, inputs[index]);
        } else if (playerId >= 0) {
            inputs[index] |= keyCode;
        }

        // 互斥的两个键同时按下时只保留新按下的键
        if ((inputs[index] & 3) == 3)
            inputs[index] &= 0xfffffffc | (keyCode);
        // Together with the check just above, when both bits of pair 1/2 (mask 3) or pair 4/8
        // (mask 12) are set, the older bit is cleared and the new one kept. Example: inputs is 0x1
        // and 0x2 is pressed, giving 0x3; 0x3 & 3 == 3, so inputs &= 0xFFFFFFFC | 0x2, which is
        // 0xFFFFFFFE, leaving 0x2. The checks run on the stored mask even when the press itself
        // was dropped.
        if ((inputs[index] & 12) == 12)
            inputs[index] &= 0xfffffff3 | (keyCode);
    }

    /**
     * Mirrors setKeyPadDown: on platform 1 the turbo record is removed before the mapped bit is
     * cleared, and the same playerId rules decide whether the release is stored and reported.
     * Releasing needs no exclusivity check.
     */
    @Override
    public void setKeyPadUp(int index, int keyCode) {
        if (EmuBaseActivity.getInstance().getSession().gameinfo.platformid == 1) {
            // 连发键按普通键处理并取消连发
            switch (keyCode) {
                case 0x40:
                    Control_Game_Mask.Instance.removeTurbos(index, 0x10);
                    keyCode = 0x10;
                    break;
                case 0x80:
                    Control_Game_Mask.Instance.removeTurbos(index, 0x20);
                    keyCode = 0x20;
                    break;
            }
        }
        if (playerId == -2) {
            inputs[index] &= ~keyCode;
            if (keyListener != null)
                keyListener.onKey(index, inputs[index]);
        } else if (playerId >= 0) {
            inputs[index] &= ~keyCode;
        }
    }

    /**
     * Only clears running; the connection and the input thread are left as they are.
     */
    public void doEmuFramePosted() {
        running = false;
    }

    /**
     * Does nothing when no server has been set. Otherwise it clears the held buttons and dials
     * serverInfo.address, and the socket's connected callback continues the join sequence.
     */
    public void connect() {
        if (serverInfo != null) {
            initInputKey(maxPlayers);
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, serverInfo.address);
            socket.connect(serverInfo.address);
        }
    }

    @Override
    public PlayServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * True only when a mask is set and its position map holds an entry under key 0.
     */
    @Override
    public boolean isAdmin() {
        return mask != null && mask.getPosMap().get(0) != null;
    }

    /**
     * Sends method 1 with command 32 in header 16 and the target user id in header 9. Only
     * response code -16 is reported as success; a timeout or any other code is reported as
     * failure. An open connection is required.
     */
    @Override
    public void kickUser(final long userId) {
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 32));
        req.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() == -16) {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " "
                            + TiEmuApplication.getInstance().getString(R.string.setting_success)
                    );
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.kick) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Sends command 33 for the user in header 9. The id is added to blockedUsers only on -16, and
     * no duplicate check is made before adding.
     */
    @Override
    public void addBlockUser(final long userId) {
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 33));
        req.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() == -16) {
                    blockedUsers.add(userId);
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " " + TiEmuApplication.getInstance().getString(R.string.setting_success));
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.block) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }


    /**
     * Sends command 34. On -16 the id is boxed to a Long, so ArrayList.remove(Object) drops its
     * first matching entry rather than treating it as an index.
     */
    @Override
    public void removeBlockUser(final long userId) {
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 34));
        req.addHeader(new TiHeader((byte) 9, userId));

        TiTransaction trans = connection.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
                TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() == -16) {
                    blockedUsers.remove(userId);
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " " + TiEmuApplication.getInstance().getString(R.string.setting_success));
                } else {
                    TiEmuApplication.getInstance().shortToast(TiEmuApplication.getInstance().getString(R.string.unblock) + " " + TiEmuApplication.getInstance().getString(R.string.setting_failed));
                }
            }
        });
        trans.sendRequest();
    }


    /**
     * Unlike the other commands, this one blocks the calling thread. Command 35 is sent while the
     * thread holds the connection's monitor, and the thread waits until the timeout or response
     * callback calls notify. It returns false only when the reply code is -3; a timeout, an
     * interrupt or any other code gives true.
     */
    @Override
    public boolean isBlocked(long userId) {
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 35));
        req.addHeader(new TiHeader((byte) 9, userId));

        final TiTransaction trans = connection.createTransaction(req);
        // Because the monitor is held across setEvent and sendRequest, a quick reply's notify
        // cannot run until wait has released the monitor, so the wakeup is not lost.
        synchronized (connection) {
            trans.setEvent(new TiEventTransaction() {
                @Override
                public void timeOut(TiTransaction trans) {
                    synchronized (connection) {
                        connection.notify();
                    }
                }

                @Override
                public void responseReceived(TiTransaction trans, TiResponse rsp) {
                    synchronized (connection) {
                        connection.notify();
                    }
                }
            });
            trans.sendRequest();
            try {
                connection.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return !(trans.getResponse() != null && trans.getResponse().getResponseCode() == -3);

    }

    /**
     * Sent from the connected callback: method 112 carries command 1, the ROM id, the user's id
     * and the user's credential. On -16 the session key is kept, the control positions are
     * cleared, the input thread is started and seat information is requested, in that order. Any
     * other code forgets serverInfo and closes the connection, so connect does nothing until
     * setPlayserver supplies a server again.
     */
    private void sendJoinRequest() {
        TiRequest req = new TiRequest((byte) 112);

        req.addHeader(new TiHeader((byte) 16, 1));
        req.addHeader(new TiHeader((byte) 7, romId));
        req.addHeader(new TiHeader((byte) 1, SymeraUser.getInstance().userid));
        req.addHeader(new TiHeader((byte) 9, 1));
        req.addHeader(new TiHeader((byte) 12, SymeraUser.getInstance().credential));


        TiTransaction trans = connection.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                switch (rsp.getResponseCode()) {
                case -16: {
                    TiHeader key = rsp.getHeader((byte) 7);
                    if (key != null)
                        TiBaseEmuNetCore.this.key = key.getValue();
                    // The position map is cleared before startInputThread hands mask.getPosMap()
                    // to a newly created input thread.
                    mask.clearPosMap();
                    startInputThread();
                    requestPlayerInfo();
                }
                break;
                default:

                    serverInfo = null;
                    connection.close();
                    break;
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Requests seat information, sending the current playerId in header 9. Replies -16 and -14
     * carry the seat in header 9, one header 7 per seat with a serialized user, and an optional
     * input index in header 11; -14 also starts a full state download through setRemoteMode. A
     * reply of -13 instead lists spectators in repeated header 10.
     */
    private void requestPlayerInfo() {
        this.delay = 100;
        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 1));
        req.addHeader(new TiHeader((byte) 9, playerId));

        TiTransaction trans = connection.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                switch (rsp.getResponseCode()) {
                case -16:
                case -14: {
                    if (rsp.getHeader((byte) 11) != null) {
                        if (inputThread != null)
                            inputThread.setInputIndex(rsp.getHeader((byte) 11).getInt());
                    }

                    BaseActivity.Instance.getMessageView().setPlayers(spectators.values());
                    if (rsp.getHeader((byte) 9) != null) {
                        playerId = rsp.getHeader((byte) 9).getInt();
                        // The position in this list is the seat index. A seat whose value is empty
                        // is skipped, which leaves any earlier entry for that seat in players
                        // untouched.
                        ArrayList<TiHeader> headers = rsp.getHeaders((byte) 7);
                        SymeraUser user;
                        for (int i = 0; i < headers.size(); i++) {
                            if (headers.get(i).getValue() != null && headers.get(i).getValue().length > 0) {
                                user = TiObjectConverter.getObject(SymeraUser.class, headers.get(i).getValue());
                                players.put(i, user);
                            }
                        }
                        initControl(playerId);
                        setRemoteMode(rsp.getResponseCode() == -14);
                        // A negative seat here means the client joined but controls no seat, so
                        // the user is asked to take one.
                        if (playerId < 0) {
                            TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.control_set_failed_need_sit));
                            delay = 100;
                        }
                    } else {
                        playerId = -2;
                        connection.close();
                    }
                }
                break;
                case -13: {
                    ArrayList<TiHeader> headers = rsp.getHeaders((byte) 10);
                    SymeraUser user;
                    for (int i = 0; i < headers.size(); i++) {
                        if (headers.get(i).getValue() != null && headers.get(i).getValue().length > 0) {
                            user = TiObjectConverter.getObject(SymeraUser.class, headers.get(i).getValue());
                            spectators.put(user.userid, user);
                        }
                    }
                }
                break;
                default:
                    break;
                }
            }
        });
        trans.sendRequest();
    }

    /**
     * Leaves local mode in every case; the state download happens only when the server answered
     * -14.
     */
    private void setRemoteMode(boolean needRequestState) {
        BaseActivity.Instance.IsLocal = false;
        if (needRequestState)
            requestRemoteState();
    }

    /**
     * Creates the thread only once per session; stopNetPlay sets it to null, so the next
     * successful join creates a fresh thread at maximum priority with the current positions and
     * connection.
     */
    private void startInputThread() {
        if (inputThread == null) {
            inputThread = new SDLInputThread(this);
            inputThread.setPriority(Thread.MAX_PRIORITY);
            inputThread.setControlSetting(mask.getPosMap());
            inputThread.setConn(connection);
            inputThread.start();
        }
    }

    /**
     * Number of remote frames queued in the choreographer helper; processData uses it when it
     * computes frameDelta.
     */
    @Override
    public int getRemoteInputSize() {
        return BaseActivity.choreographerHelper.getRemoteInputCount();
    }

    /**
     * Downloads the current game state from the session. The input index is reset to 0 and both
     * flags are cleared. The method 5 request is then sent from an inject event, under this
     * object's monitor, which is the same one sendRequestState and the response handler use. The
     * reply arrives as zero or more -13 chunks followed by a final -16, which is the layout
     * sendSaveState produces. Nothing is sent if the choreographer helper is null.
     */
    private void requestRemoteState() {
        inputThread.setInputIndex(0);
        stateWritten = false;
        stateFailed = false;
        if (BaseActivity.choreographerHelper != null)
            BaseActivity.choreographerHelper.addInjectEvent(new EmuInjectEvent() {
                @Override
                public void callback() {
                    synchronized (TiBaseEmuNetCore.this) {
                        TiRequest req = new TiRequest((byte) 5);
                        TiTransaction trans = connection.createTransaction(req);
                        trans.setEvent(new TiEventTransaction() {
                            @Override
                            public void timeOut(TiTransaction trans) {
                                if (Log.isLoggable(TAG, Log.ERROR))
                                    Log.e(TAG, "RequestState TimeOut");
                            }

                            @Override
                            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                                synchronized (TiBaseEmuNetCore.this) {
                                    switch (rsp.getResponseCode()) {
                                    case -16:
                                    case -13:
                                        File f = null;
                                        Consts.createDirectory(Consts.ROM_PATH);
                                        f = new File(Consts.ROM_PATH + ".temp.sav");
                                        FileOutputStream fos = null;
                                        try {
                                            // The first chunk opens the file with append false,
                                            // which truncates any file left by an earlier
                                            // transfer; stateWritten then switches every later
                                            // chunk to append mode.
                                            fos = new FileOutputStream(f, stateWritten);
                                            stateWritten = true;
                                            fos.write(rsp.getBody().getValue());
                                            if (Log.isLoggable(TAG, Log.INFO))
                                                Log.i(TAG, "load state size: " + rsp.getBody().getValue().length);
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            stateFailed = true;
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            stateFailed = true;
                                            e.printStackTrace();
                                        } finally {
                                            TiFileUtils.closeQuietly(fos);
                                        }
                                        // Only the final chunk sets the input index from header 9
                                        // and clears the queued remote input; it holds the input
                                        // thread's lock while doing so. The file is loaded only if
                                        // no chunk failed to write.
                                        if (rsp.getResponseCode() == -16) {
                                            if (inputThread != null) {
                                                synchronized (inputThread) {
                                                    inputThread.setInputIndex(rsp.getHeader((byte) 9)
                                                            .getInt());
                                                    BaseActivity.choreographerHelper.clearInput();
                                                }
                                            }
                                            if (!stateFailed)
                                                loadTempState();
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }

                            // Loading is queued as another inject event instead of being run
                            // inside the network callback; the synchronized toast follows the
                            // load.
                            private void loadTempState() {
                                if (BaseActivity.choreographerHelper != null)
                                    BaseActivity.choreographerHelper.addInjectEvent(new EmuInjectEvent() {
                                        @Override
                                        public void callback() {
                                            BaseActivity.loadStateFromFile(Consts.ROM_PATH + ".temp.sav");
                                            TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.netplay_synchronized));
                                        }
                                    });
                            }
                        });
                        trans.sendRequest();
                    }
                }
            });

    }

    /**
     * Clears the queued input, closes the connection and stops the input thread before the
     * local-mode switch. When Dispose is set, players, spectators and the mask are left as they
     * are and no toast is shown; otherwise mask must be non-null.
     */
    public void stopNetPlay() {
        playerId = -2;
        BaseActivity.choreographerHelper.clearInput();
        if (connection != null)
            connection.close();
        if (inputThread != null)
            inputThread.stopRunning();
        inputThread = null;
        if (!Dispose) {
            BaseActivity.Instance.IsLocal = true;
            players.clear();
            spectators.clear();
            mask.refreshPlayerBlank();
            mask.refreshPlayerControl();
            TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.disconnect_changeto_local));
        }
    }

    /**
     * Returns the seat's stored button mask after Control_Game_Mask.turboInput has applied the
     * turbo keys recorded in setKeyPadDown.
     */
    @Override
    public int getPlayerInput(int index) {
        return mask.turboInput(index, inputs[index]);
    }

    public int getPlayerId() {
        return playerId;
    }

    /**
     * The value changes how setKeyPadDown and setKeyPadUp treat local input: -2 stores and
     * notifies, zero or above only stores, and other values drop the input.
     */
    public void setPlayerId(int id) {
        playerId = id;
    }

    /**
     * Handles every request pushed to this connection. Method 5 asks this client to upload its
     * state, 4 carries input frames, 2 carries chat text or voice, and 3 carries session events
     * selected by header 16. Other methods are ignored.
     */
    @Override
    public void transactionCreated(TiConnection conn, TiTransaction trans) {
        TiRequest req = trans.getRequest();
        TiHeader event;
        switch (req.getMethod()) {
        case 5:
            sendSaveState(trans, req);
            break;
        case 4:
            processData(req);
            break;
        case 2:
            event = req.getHeader((byte) 16);
            // Header 1 is read before the command check, so every method 2 request is expected to
            // carry it.
            long fromUser = req.getHeader((byte) 1).getLong();
            if (event == null) {
                // 不带命令的消息作为弹幕显示
                SymeraUser sender = spectators.get(fromUser);
                BaseActivity.Instance.getMessageView().addDanmaku(sender != null ? sender.getNickName() : String.valueOf(fromUser),
                        req.getBody().getString());
                break;
            }
            switch (event.getInt()) {
            // Each clip pauses game audio. The speaker's AmrDecoder is created and started on
            // their first clip and then receives every later clip in arrival order. The speaker
            // key is header 1 read with getInt and widened to long.
            case 1:
                BaseActivity.pauseAudio();
                long speaker = trans.getRequest().getHeader((byte) 1).getInt();
                AmrDecoder decoder = voiceDecoders.get(speaker);
                if (decoder == null) {
                    decoder = new AmrDecoder();
                    voiceDecoders.put(speaker, decoder);
                    decoder.start();
                }
                decoder.addClip(trans.getRequest().getBody().getValue());
                break;
            // Ends a speaker's stream: their decoder is stopped and removed, and game audio is
            // resumed even when no decoder existed.
            case 2:

                long player = trans.getRequest().getHeader((byte) 1).getInt();
                decoder = voiceDecoders.get(player);
                if (decoder != null) {
                    decoder.stop();
                    voiceDecoders.remove(player);
                }
                BaseActivity.resumeAudio();
                break;
            default:
                break;
            }
            break;
        case 3: {
            event = req.getHeader((byte) 16);
            if (event != null) {
                switch (event.getInt()) {
                // A user took a seat: header 7 holds the serialized user, and header 9, when
                // present, holds the seat.
                case 51: {
                    SymeraUser user;
                    int index;
                    TiHeader indexHeader = req.getHeader((byte) 9);
                    user = TiObjectConverter.getObject(SymeraUser.class, req.getHeader((byte) 7)
                            .getValue());
                    if (indexHeader != null) {
                        index = indexHeader.getInt();
                        // The toast and replacement happen only when the seat was empty or held by
                        // a different user, so a repeated event for the same user is not announced
                        // twice. Seat numbers are shown as index + 1, so seat 0 appears as 1.
                        if (players.get(index) == null || players.get(index).userid != user.userid) {
                            TiEmuApplication.getInstance().shortToast(String.format(TiEmuApplication.getInstance().getString(R.string.gamesession_join), user.getNickName(),
                                    index + 1));
                            players.put(index, user);
                            mask.getPosMap().remove(index);
                        }

                        mask.refreshPlayerBlank();
                        mask.refreshPlayerControl();
                    }
                    // A seated user is also registered as a spectator if they are not already
                    // known, and the message view is refreshed.
                    if (spectators.get(user.userid) == null) {
                        spectators.put(user.userid, user);
                        BaseActivity.Instance.getMessageView().setPlayers(spectators.values());
                    }
                }
                break;
                // A user left a seat or the room. Header 1 gives the user id, and header 9, when
                // present, gives the vacated seat, whose position entry is removed.
                case 52: {
                    SymeraUser user;
                    int index;
                    long userid;
                    TiHeader indexHeader = req.getHeader((byte) 9);
                    userid = req.getHeader((byte) 1).getLong();
                    if (indexHeader != null) {
                        index = indexHeader.getInt();
                        mask.getPosMap().remove(index);
                        user = players.get(index);
                        if (user != null) {
                            players.remove(index);

                            // A header 7 marks the user leaving the room altogether: they are
                            // dropped from spectators and the exit message is shown. Without it
                            // only the seat is freed, and the quit message names the seat number.
                            if (req.getHeader((byte) 7) != null) {
                                spectators.remove(userid);
                                BaseActivity.Instance.getMessageView().setPlayers(spectators.values());
                                TiEmuApplication.getInstance().shortToast(String.format(TiEmuApplication.getInstance().getString(R.string.gamesession_exit), user.getNickName()));

                            } else {
                                TiEmuApplication.getInstance().shortToast(String.format(TiEmuApplication.getInstance().getString(R.string.gamesession_quit), user.getNickName(),
                                        index + 1));
                            }
                        }

                        mask.refreshPlayerBlank();
                        mask.refreshPlayerControl();

                    } else {
                        // Without a seat header, only a user leaving the room (header 7 present)
                        // changes anything, and that user is removed from spectators only.
                        if (req.getHeader((byte) 7) != null) {
                            user = spectators.remove(userid);
                            BaseActivity.Instance.getMessageView().setPlayers(spectators.values());

                        }
                    }
                }
                break;
                // Command 16 is the one sendRequestState sends; receiving it makes this client
                // download the current state again.
                case 16:
                    requestRemoteState();
                    TiEmuApplication.getInstance().toast(TiEmuApplication.getInstance().getString(R.string.netplay_request_new_state));

                    break;
                default:
                    break;
                }
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Each header 7 holds one seat's input, in seat order: a first int, an optional second int for
     * a second frame, and then, for this client's own seat, an optional timestamp. The first ints
     * of all seats form one frame queued into the choreographer helper, and the second ints form
     * another frame. Header 8 carries per-seat delays.
     */
    @Override
    public void processData(TiRequest req) {
        ArrayList<TiHeader> keys = req.getHeaders((byte) 7);
        int[] key1 = new int[keys.size()];
        int[] key2 = new int[keys.size()];

        for (int i = 0; i < keys.size(); i++) {
            byte[] value = keys.get(i).getValue();
            // A missing value becomes an empty buffer, so no ints are read and that seat's entry
            // stays 0.
            this.inputBuffer = ByteBuffer.wrap(value != null ? value : new byte[0]);
            if (inputBuffer.remaining() >= 4)
                key1[i] = inputBuffer.getInt();
            // A second int is read only if more than four bytes remain after the first. Example: a
            // 12-byte value gives key, second key and timestamp. An 8-byte value leaves exactly 4
            // bytes, so key2 becomes null and those bytes are read as the timestamp. Once one
            // header lacks a second int, the whole second frame is dropped.
            if (inputBuffer.remaining() > 4) {
                int k = inputBuffer.getInt();
                if (key2 != null)
                    key2[i] = k;
            } else
                key2 = null;
            if (i == playerId) {
                if (inputBuffer.remaining() >= 4) {
                    int time = inputBuffer.getInt();

                    if (time <= lastTimestamp) {
                        time = 0; // 包过期
                    } else {
                        lastTimestamp = time;
                    }

                    // A stale or missing timestamp leaves delay unchanged.
                    if (time > 0) {
                        // The clock is masked to 28 bits to match the sender's timestamp, and 17
                        // ms is added for each queued remote frame. Example: masked now 5000, time
                        // 4900 and 2 queued frames give 100 + 34 = 134; with delay at 100, the new
                        // delay is (100 + 134) / 2 = 117.
                        frameDelta = (int) ((System.currentTimeMillis() & 0xFFFFFFFL) - time + 17
                                * getRemoteInputSize()); // 按照之后开始要响应了算...

                        delay = (delay + frameDelta) / 2;
                    }
                }
            }
        }
        BaseActivity.choreographerHelper.addInput(key1);

        if (key2 != null) {
            BaseActivity.choreographerHelper.addInput(key2);
        }

        // 处理包之外带着的延迟信息
        ArrayList<TiHeader> ts = req.getHeaders((byte) 8);
        // Extra values beyond maxPlayers are ignored, and seats missing from the list keep their
        // old delay.
        if (ts != null) {
            for (int i = 0; i < ts.size() && i < delays.length; i++) {
                delays[i] = ts.get(i).getInt();
            }
        }
    }

    /**
     * Answers a peer's method 5 request with this client's state. Header 9 picks the save slot and
     * defaults to 0. The work runs as an inject event so that the state is taken between emulator
     * frames.
     */
    private void sendSaveState(final TiTransaction trans, final TiRequest req) {
        int index;
        TiHeader indexHeader = req.getHeader((byte) 9);
        if (indexHeader != null)
            index = indexHeader.getInt();
        else
            index = 0;
        if (BaseActivity.choreographerHelper != null) {
            final int slot = index;
            BaseActivity.choreographerHelper.addInjectEvent(new EmuInjectEvent() {
                @Override
                public void callback() {
                    if (inputThread != null)
                        synchronized (inputThread) {
                            // While runFrame reports true, the event queues itself again and
                            // returns, so the state is saved only on a callback where runFrame
                            // reports false. When an input thread exists, this check holds its
                            // lock.
                            if (BaseActivity.choreographerHelper.runFrame()) {
                                // 再跑下去
                                BaseActivity.choreographerHelper.addInjectEvent(this);
                                return;
                            }
                        }
                    else {
                        if (BaseActivity.choreographerHelper.runFrame()) {
                            // 再跑下去
                            BaseActivity.choreographerHelper.addInjectEvent(this);
                            return;
                        }
                    }

                    Consts.createDirectory(Consts.ROM_PATH);
                    String filename = Consts.ROM_PATH + ".temp.sav";
                    // Slots 1 to 9 use the ROM's numbered state file; for example, slot 3 gives
                    // ROM_PATH + "states" + platform + "/" + romId + ".003". Slot 0 and any other
                    // value use the shared temp file.
                    if (slot > 0 && slot < 10) {
                        filename = Consts.ROM_PATH + "states" + platform + "/" + BaseActivity.Instance.getRomId()
                                + ".00" + slot;
                    }
                    BaseActivity.saveStateIntoFile(filename);
                    // Resets the helper's last frame time after the save.
                    BaseActivity.choreographerHelper.restLastFrameTime();

                    byte[] buffer = null;
                    File f = new File(filename);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(f);
                        // The buffer is sized from available(), and one read fills it.
                        buffer = new byte[fis.available()];
                        if (Log.isLoggable(TAG, Log.INFO))
                            Log.i(TAG, "save state size: " + buffer.length);

                        fis.read(buffer);
                        fis.close();
                    } catch (FileNotFoundException e) {
                        // A missing file answers -5 and a read error answers -3, with no body;
                        // neither starts a transfer.
                        TiResponse rsp;
                        rsp = new TiResponse(req, (byte) -5);
                        trans.sendResponse(rsp);
                        return;
                    } catch (IOException e) {
                        TiResponse rsp;
                        rsp = new TiResponse(req, (byte) -3);
                        trans.sendResponse(rsp);
                        return;
                    } finally {
                        TiFileUtils.closeQuietly(fis);
                    }
                    // States larger than 30 KiB go out as several responses: each chunk except the
                    // last is marked -13 and the last -16. Example: 71680 bytes are sent as 30720
                    // (-13), 30720 (-13) and 10240 (-16). requestRemoteState appends the chunks in
                    // this order.
                    int maxbodysize = 30 * 1024;
                    if (buffer.length > maxbodysize) {
                        int pos = 0;
                        byte[] bytes;
                        TiResponse rsp;
                        while (pos < buffer.length) {
                            bytes = new byte[buffer.length - pos > maxbodysize ? maxbodysize : buffer.length - pos];

                            System.arraycopy(buffer, pos, bytes, 0, bytes.length);
                            pos += bytes.length;
                            rsp = new TiResponse(req, pos < buffer.length ? (byte) -13 : (byte) -16);
                            rsp.setBody(new TiBody(bytes));
                            trans.sendResponse(rsp);
                        }
                    } else {
                        TiResponse rsp;
                        rsp = new TiResponse(req, (byte) -16);
                        rsp.setBody(new TiBody(buffer));
                        trans.sendResponse(rsp);
                    }
                }
            });
        }
    }

    /**
     * The stored connection is cleared only if it is the one that dropped, but stopNetPlay runs
     * for any disconnected connection.
     */
    @Override
    public void disconnected(TiConnection conn) {
        if (connection == conn)
            connection = null;
        stopNetPlay();
    }

    /**
     * Closes the connection and resets to the not-joined state without touching players,
     * spectators, the input thread or local mode.
     */
    public void disconnect() {
        if (connection != null)
            connection.close();
        playerId = -2;
        connection = null;
    }

    /**
     * A null buffer sends command 2, which ends the stream, and a non-null buffer sends a clip
     * with command 1, matching how transactionCreated handles method 2. Nothing is sent unless TCP
     * is connected.
     */
    @Override
    public void sendVoiceClip(byte[] buffer) {
        if (connection != null && connection.isTcpConnected()) {
            TiRequest msg = new TiRequest((byte) 2);
            if (buffer != null) {
                msg.addHeader(new TiHeader((byte) 16, 1));
                msg.setBody(new TiBody(buffer));
            } else {
                msg.addHeader(new TiHeader((byte) 16, 2));
            }
            TiTransaction trans = connection.createTransaction(msg);
            trans.sendRequest();
        }
    }

    @Override
    public void sendMessage(String content, TiConnection.SendCallback callback) {
        if (connection != null && connection.isTcpConnected()) {
            TiRequest msg = new TiRequest((byte) 2);
            if (content != null && content.length() > 0) {
                msg.setBody(new TiBody(content));
                msg.setCallback(callback);
                TiTransaction trans = connection.createTransaction(msg);
                trans.sendRequest();
            }
        }
    }

    @Override
    public void pauseAudio() {
        BaseActivity.pauseAudio();
    }

    @Override
    public void resumeAudio() {
        BaseActivity.resumeAudio();
    }

    public int[] getLocalInput() {
        return inputs;
    }

    public void setPlayserver(PlayServerInfo playserver) {
        this.serverInfo = playserver;
    }

    /**
     * Returns null when no server is set; otherwise it combines the address, the smoothed delay
     * and the queued remote frame count.
     */
    @Override
    public String getDelayInfo() {
        String info = serverInfo != null ? serverInfo.address + " Delay: " + delay + " RemoteInputSize: "
                + BaseActivity.choreographerHelper.getRemoteInputCount() : null;
        return info;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    public SparseArray<SymeraUser> getInputMap() {
        return players;
    }

    public ConcurrentHashMap<Long, SymeraUser> getSpectatorMap() {
        return spectators;
    }

    public void setMask(Control_Game_Mask controlMask) {
        mask = controlMask;
    }

    /**
     * device is the seat index from requestPlayerInfo; the mask is refreshed around setInitDevice
     * and the touch pad is then shown.
     */
    public void initControl(int device) {
        mask.refreshPlayerBlank();
        mask.setInitDevice(device);
        mask.refreshPlayerControl();
        BaseActivity.Instance.displayTouchPad();
    }

    /**
     * Sends command 2 to take seat idPosition or command 3 to release it, and resets delay to 100.
     * The result says only whether the request was sent; the server's answer goes to event.
     */
    public boolean setControlPos(int idPosition, boolean releaseControl, TiEventTransaction event) {
        this.delay = 100;
        boolean sendSuccess = false;

        if (connection != null && connection.isTcpConnected()) {
            TiRequest req = new TiRequest((byte) 1);
            if (releaseControl) {
                req.addHeader(new TiHeader((byte) 16, 3));
            } else {
                req.addHeader(new TiHeader((byte) 16, 2));
            }
            req.addHeader(new TiHeader((byte) 9, idPosition));
            TiTransaction trans = connection.createTransaction(req);
            trans.setEvent(event);
            trans.sendRequest();
            sendSuccess = true;
        }
        return sendSuccess;
    }

    @Override
    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    public boolean hasServerAddr() {
        return serverInfo != null;
    }

    public void insertDefaultControl(int configId) {
        mask.insertDefaultControl(configId);
    }

    /**
     * Last computed delay sample in processData; it is stored here and only used there.
     */
    private int frameDelta;

    /**
     * Loads ROM_PATH + ".reset.sav" between emulator frames. When online, it then sends command 16
     * so the session's clients fetch the new state. Nothing happens if the choreographer helper is
     * null.
     */
    public void resetGame() {
        if (BaseActivity.choreographerHelper != null) {
            BaseActivity.choreographerHelper.addInjectEvent(new EmuInjectEvent() {
                @Override
                public void callback() {
                    BaseActivity.loadStateFromFile(Consts.ROM_PATH + ".reset.sav");
                    if (!BaseActivity.Instance.IsLocal) {
                        sendRequestState(); // 同步所有人......
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the same monitor as the state download in requestRemoteState. The request is
     * silently skipped when there is no connection.
     */
    public synchronized void sendRequestState() {
        TiRequest req;
        req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 16));
        if (connection != null) {
            TiTransaction trans = connection.createTransaction(req);
            trans.sendRequest();
        }
    }
}
