/*
 * Holds one client's state in a game session: its random lookup key, its seat input buffers and a
 * queue of frame requests that wait for acknowledgement. On each tick the session calls sendInput
 * with the frame request, then addSingleInput(null), which rotates the buffers. Acknowledgements
 * arrive through cutUdpInputList and trim the queue. Frames go out over UDP in batches when a UDP
 * connection is set, otherwise over TCP. Each player is kept in a static map under the hex form of
 * its key, and onDispose removes it once it has been inactive for 20 seconds.
 */
package com.symera.tiemu.emuhelper;

import com.symera.tiemu.datamodel.GameUser;
import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TiGamePlayer extends TiCleanerObject {
    private static TiCleanerThread cleanerThread = new TiCleanerThread(25);
    /**
     * Looked up by get() with the hex string of a player's key; the constructor adds entries and
     * onDispose removes them.
     */
    private static ConcurrentHashMap<String, TiGamePlayer> players;

    static {
        cleanerThread.start();
        players = new ConcurrentHashMap();
    }

    public static TiGamePlayer get(String key) {
        return (TiGamePlayer) players.get(key);
    }

    private long userId;
    private long lastActiveTime;
    private int delay;
    private int stallCount;
    private int inputId;
    private TiGameSession session;
    private ArrayList<TiHeader> singleInputs;
    private ArrayList<TiHeader> doubleInputs;
    private AtomicInteger inputIndex;
    /**
     * Random for each player; its hex string is this player's key in players.
     */
    private byte[] key;
    private GameUser userInfo;
    TiConnection udpConnection;
    TiConnection tcpConnection;
    /**
     * Frame requests sent but not yet acknowledged, oldest first; the TCP path sets it to null
     * once it grows past 1024 entries.
     */
    private ArrayList<TiMessage> udpMessages;
    /**
     * How many queued messages, counted from the head, have already gone out over UDP; sendInput
     * resumes from this index.
     */
    private int sentCount;
    /**
     * Frame number last acknowledged through cutUdpInputList, -1 before the first acknowledgement.
     */
    private int ackedId;
    private boolean available;

    public TiGamePlayer(TiConnection tcpConnection, TiGameSession session, long userId) {
        super(cleanerThread);
        this.lastActiveTime = System.currentTimeMillis();
        this.stallCount = 0;
        this.inputId = -1;
        this.sentCount = 0;
        this.ackedId = -1;
        this.userId = userId;
        this.tcpConnection = tcpConnection;
        this.session = session;
        this.available = false;
        this.doubleInputs = null;
        this.inputIndex = new AtomicInteger(0);
        this.key = TiHelperDigest.getRandomKey();
        // Registration happens inside the constructor, so get() can find the player before
        // construction finishes.
        players.put(TiHelperHex.getHexString(this.key), this);
        this.udpMessages = new ArrayList();
    }

    public void initUdpMessageList() {
    }

    public byte[] getKey() {
        return this.key;
    }

    public synchronized void addDoubleInput(ArrayList<TiHeader> input) {
        this.doubleInputs = input;
    }

    /**
     * Merges the incoming list into the stored one entry by entry, then shifts them: the stored
     * list becomes doubleInputs, which getInput reads, and the incoming list becomes the new
     * stored list. An entry is merged only when the incoming value at the same index is 8 bytes
     * long; the result is 12 bytes, 4 from the stored entry's getInt followed by the 8 incoming
     * bytes. With a null argument the stored list is merged with itself, which is what the
     * session's tick does after each frame.
     */
    public synchronized void addSingleInput(ArrayList<TiHeader> input) {
        if (input == null) {
            input = this.singleInputs;
        }
        if (this.singleInputs == null) {
            this.singleInputs = input;
        } else {
            for (int i = 0; i < this.singleInputs.size(); i++) {
                if (i < input.size() && ((TiHeader) input.get(i)).getValue().length == 8) {
                    ByteBuffer buf = ByteBuffer.allocate(12);
                    buf.putInt(((TiHeader) this.singleInputs.get(i)).getInt());
                    buf.put(((TiHeader) input.get(i)).getValue());
                    ((TiHeader) this.singleInputs.get(i)).setValue(buf.array());
                }
            }
            this.doubleInputs = this.singleInputs;
            this.singleInputs = input;
        }
        keepAlive();
    }

    public synchronized void cutUdpInputList(int lastInput) {
        if (this.udpMessages == null) {
            return;
        }
        if (this.ackedId < lastInput) {
            // Example: ackedId 5, lastInput 8 and sentCount 6 give sentCount 3, because three of
            // the sent messages are now acknowledged.
            this.sentCount -= lastInput - this.ackedId;
            this.ackedId = lastInput;
            this.stallCount = 0;
            if (this.sentCount < 0) {
                this.sentCount = 0;
            }
            // Drops acknowledged messages from the head and stops at the first one whose type-9
            // frame header is above lastInput; messages after it are not checked.
            Iterator localIterator = this.udpMessages.iterator();
            while (localIterator.hasNext() && ((TiMessage) localIterator.next()).getHeader((byte) 9).getInt() <= lastInput) {
                localIterator.remove();
            }
        } else {
            // No progress: the next send restarts at the head of the queue, and from the second
            // such acknowledgement in a row the queue is resent at once.
            this.sentCount = 0;
            this.stallCount += 1;
            if (this.stallCount > 1) {
                sendInput(null);
            }
        }
    }

    public void quit() {
        // Zero makes the 20-second inactivity test in onDispose pass immediately.
        this.lastActiveTime = 0L;
        dispose();
    }

    public TiGameSession getSession() {
        return this.session;
    }

    public String toString() {
        return "TiGamePlayer: " + this.tcpConnection.toString();
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserInfo(GameUser userInfo) {
        this.userInfo = userInfo;
    }

    public GameUser getUserInfo() {
        return this.userInfo;
    }

    public void resetInput() {
        this.inputIndex.set(0);
    }

    public TiHeader getInput() {
        if ((this.doubleInputs == null) || (this.doubleInputs.size() <= this.inputIndex.get())) {
            return null;
        }
        return (TiHeader) this.doubleInputs.get(this.inputIndex.getAndIncrement());
    }

    public boolean isAvailable() {
        return this.available;
    }

    public void setAvialable(boolean avialable) {
        this.available = avialable;
    }

    public void keepAlive() {
        this.lastActiveTime = System.currentTimeMillis();
    }

    /** Takes the session's seats before this player, in the order TiGameSession.sendInput takes them. */
    @Override
    public boolean dispose() {
        synchronized (this.session.seats) {
            return super.dispose();
        }
    }

    protected boolean onDispose() {
        // Declines disposal while the player was active in the last 20 seconds; keepAlive and
        // addSingleInput refresh that time.
        if (System.currentTimeMillis() - this.lastActiveTime < 20000L) {
            return false;
        }
        players.remove(TiHelperHex.getHexString(this.key));
        this.session.remove(this);
        if (this.tcpConnection.isTcpConnected()) {
            this.tcpConnection.close();
        }
        if (this.udpConnection != null) {
            this.udpConnection.close();
        }
        return true;
    }

    public synchronized void sendInput(TiRequest request) {
        if (this.udpConnection == null) {
            // Without UDP each frame goes out over TCP at once but is still queued, so
            // acknowledgements keep working; past 1024 entries the queue is dropped, and from then
            // on cutUdpInputList does nothing.
            if (request != null) {
                this.tcpConnection.createTransaction(request).sendRequest();
                if (this.udpMessages != null) {
                    this.udpMessages.add(request);
                }
                if ((this.udpMessages != null) && (this.udpMessages.size() > 1024)) {
                    this.udpMessages.clear();
                    this.udpMessages = null;
                }
            }
            return;
        }
        // An overlong or dropped queue ends the player: both connections are closed and nothing is
        // sent.
        if ((this.udpMessages == null) || (this.udpMessages.size() >= 1024)) {
            this.tcpConnection.close();
            this.udpConnection.close();
            return;
        }
        if (request != null) {
            this.udpMessages.add(request);
        }
        ArrayList<TiMessage> list = new ArrayList();
        // Only queue indices up to 9 are ever sent, starting after those already sent. Example:
        // sentCount 7 with 15 queued sends indices 7 to 9 and sets sentCount to 10, so later calls
        // send nothing until an acknowledgement lowers sentCount.
        for (int i = this.sentCount; (i < this.udpMessages.size()) && (i <= 9); i++) {
            list.add(this.udpMessages.get(i));
        }
        if (list.size() > 0) {
            ByteBuffer buffer = ByteBuffer.allocate(512);
            for (TiMessage message : list) {
                byte[] data = message.toBytes();
                // A message that does not fit in the 512-byte buffer waits for a later call, and
                // sentCount counts only the messages packed.
                if (buffer.remaining() < data.length) {
                    break;
                }
                buffer.put(data);
                this.sentCount += 1;
            }
            ((Buffer) buffer).flip();
            this.udpConnection.sendBuffer(buffer);
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getInputId() {
        return this.inputId;
    }

    public void setInputId(int id) {
        this.inputId = id;
    }
}
