/*
 * Runs one shared game room: a fixed array of seats whose holders supply input, and a set of
 * watchers that receive every frame. The constructor registers a work item with TiThreadSession,
 * so sendInput runs on each tick. sendInput packs each seat's input and delay, plus a frame
 * number, into one request and sends it to every watcher. When a client asks for state,
 * requestState relays the question to another client and raises busyCount, which pauses the ticks
 * until the answer comes back. The seats array is also the lock for seat, watcher and tick
 * changes, and TiGamePlayer.dispose takes it too.
 */
package com.symera.tiemu.emuhelper;

import com.symera.tiemu.datamodel.GameSession;
import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class TiGameSession extends TiCleanerObject {
    public static int InputMAXBufferSize;
    private static final byte[] emptyKey = new byte[12];
    /**
     * Filler for a seat with no input; its 12-byte value has the same length as an input entry
     * merged by TiGamePlayer.addSingleInput.
     */
    static final TiHeader blankHeader = new TiHeader((byte) 7, emptyKey);
    private static final TiTracer tracer = TiTracer.create(TiGameSession.class);
    private static TiCleanerThread cleanerThread;
    /**
     * The single session for the process, created by initialize.
     */
    private static TiGameSession instance;

    static {
        InputMAXBufferSize = 6;
        cleanerThread = new TiCleanerThread(60);
        cleanerThread.start();
    }

    private TiRequest pendingRequest;
    private long lastSendTime;
    private String sessionKey;
    private int maxPlayers;
    private int gameId;
    private CopyOnWriteArraySet<TiGamePlayer> watchers;
    /**
     * The index is the seat number and null marks a free seat; the array also serves as the lock
     * for seat, watcher and tick state.
     */
    TiGamePlayer[] seats;
    private boolean stopped = false;
    /**
     * Number given to the next frame sent by sendInput; acknowledgements and state answers refer
     * to these numbers.
     */
    private AtomicInteger frameCounter = new AtomicInteger(0);
    private CopyOnWriteArraySet<Long> blockedUsers = new CopyOnWriteArraySet();
    /**
     * Above zero while a state transfer is pending; sendInput skips ticks in the meantime.
     */
    private AtomicInteger busyCount = new AtomicInteger(0);

    public TiGameSession(GameSession gameSession) {
        super(cleanerThread);
        this.sessionKey = gameSession.sessionkey;
        // A player count outside 1 to 5 falls back to 2, and the corrected value is written back
        // into the passed GameSession.
        if ((gameSession.gameinfo.maxplayers > 5) || (gameSession.gameinfo.maxplayers < 1)) {
            if (tracer.WarnAvailable()) {
                tracer.Warn("Wrong maxPlayers num. maxPlayers: " + gameSession.gameinfo.maxplayers);
            }
            gameSession.gameinfo.maxplayers = 2;
        }
        this.maxPlayers = gameSession.gameinfo.maxplayers;
        this.gameId = gameSession.gameinfo.gameid;
        this.watchers = new CopyOnWriteArraySet();
        this.seats = new TiGamePlayer[this.maxPlayers];
        // TiThreadSession.initialize must already have run, because addWork goes through its
        // static instance; from here on sendInput runs on each tick of that thread.
        TiThreadSession.addWork(new TiWorkSession() {
            public void work() {
                sendInput();
            }

            public boolean isStop() {
                return stopped;
            }

            public void onStopWork() {
                lastSendTime = -1L;
            }
        });
        if (tracer.InfoAvailable()) {
            tracer.Info("GAMEID: " + gameSession.gameinfo.gameid + " KEY: " + this.sessionKey + " MaxPlayers: " + this.maxPlayers);
        }
    }

    /**
     * Only the first call creates the session; later calls ignore their argument.
     */
    public static void initialize(GameSession gameSession) {
        if (instance == null) {
            instance = new TiGameSession(gameSession);
        }
    }

    public static TiGameSession getInstance() {
        return instance;
    }

    public void watch(TiGamePlayer player) {
        synchronized (this.seats) {
            this.watchers.add(player);
            // The new watcher is announced to the other watchers without a seat header.
            broadcastSeatChange(player, null);
        }
    }

    /**
     * Only the seat's current holder can leave it, and an empty seat counts as success. The leave
     * notice (code 52) goes to every connected watcher, and the loop does not skip the player who
     * left.
     */
    public boolean leaveSeat(int seatIndex, TiGamePlayer player) {
        if (seatIndex >= this.seats.length) {
            return false;
        }
        synchronized (this.seats) {
            if (this.seats[seatIndex] == null) {
                return true;
            }
            if (this.seats[seatIndex] == player) {
                this.seats[seatIndex] = null;
                if (tracer.InfoAvailable()) {
                    tracer.Info("Player: " + player + " is leaving seat no." + seatIndex);
                }
                keepAlive();
                logKeepAlive();
                TiRequest request = new TiRequest((byte) 3);
                request.addHeader(new TiHeader((byte) 1, player.getUserId()));
                request.addHeader(new TiHeader((byte) 9, seatIndex));
                request.addHeader(new TiHeader((byte) 16, 52));
                for (TiGamePlayer player2 : this.watchers) {
                    if (player2.tcpConnection.isTcpConnected()) {
                        player2.tcpConnection
                              .createTransaction(request)
                              .sendRequest();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only the holder of seat 0 may kick. Every watcher with that user id has its TCP connection
     * closed, and the result is true even when none matched.
     */
    public boolean kickUser(TiGamePlayer master, long userId) {
        if (master != this.seats[0]) {
            return false;
        }
        synchronized (this.seats) {
            for (TiGamePlayer watcher : this.watchers) {
                if (watcher.getUserId() == userId) {
                    watcher.tcpConnection.close();
                }
            }
            return true;
        }
    }

    /**
     * Only the holder of seat 0 may block, and never their own id. The blocked user is first
     * removed from every seat they hold, then stored, so sitAt refuses them from then on;
     * leaveSeat takes the seats lock while blockedUsers is held.
     */
    public boolean addBlockUser(TiGamePlayer player, Long blockUserId) {
        if ((this.seats[0] == null) || (this.seats[0].getUserId() == blockUserId)) {
            return false;
        }
        if (this.seats[0] == player) {
            synchronized (this.blockedUsers) {
                for (int i = 0; i < this.seats.length; i++) {
                    if ((this.seats[i] != null) && (this.seats[i].getUserId() == blockUserId)) {
                        leaveSeat(i, this.seats[i]);
                    }
                }
                if (!this.blockedUsers.contains(blockUserId)) {
                    this.blockedUsers.add(blockUserId);
                }
            }
            return true;
        }
        return false;
    }

    public boolean removeBlockUser(TiGamePlayer player, Long blockUserId) {
        if ((this.seats[0] == null) || (this.seats[0].getUserId() == blockUserId)) {
            return false;
        }
        if (this.seats[0] == player) {
            synchronized (this.blockedUsers) {
                this.blockedUsers.remove(blockUserId);
            }
            return true;
        }
        return false;
    }

    public boolean isBlocked(Long blockUserId) {
        synchronized (this.blockedUsers) {
            return this.blockedUsers.contains(blockUserId);
        }
    }

    /**
     * Returns true when the seat is now, or already was, held by the player. Returns false for a
     * seat held by someone else, an index past the end or a blocked user. A new holder is
     * announced with the seat number to all other watchers.
     */
    public boolean sitAt(int seatIndex, TiGamePlayer player) {
        if (seatIndex >= this.seats.length) {
            return false;
        }
        if (isBlocked(player.getUserId())) {
            return false;
        }
        synchronized (this.seats) {
            if (this.seats[seatIndex] == null) {
                if (this.seats[seatIndex] == player) {
                    return true;
                }
                this.seats[seatIndex] = player;
                if (tracer.InfoAvailable()) {
                    tracer.Info("Player: " + player + " having a seat at: " + seatIndex);
                }
                broadcastSeatChange(player, new TiHeader((byte) 9, seatIndex));
                return true;
            }
            if (this.seats[seatIndex] == player) {
                return true;
            }
            return false;
        }
    }

    /**
     * A null seat header announces a watcher who joined without a seat; the announced player is
     * not sent its own notice.
     */
    private void broadcastSeatChange(TiGamePlayer player, TiHeader seat) {
        TiRequest request = new TiRequest((byte) 3);
        request.addHeader(new TiHeader((byte) 7, TiObjectConverter.getBytes(player.getUserInfo())));
        request.addHeader(seat);
        request.addHeader(new TiHeader((byte) 16, 51));
        for (TiGamePlayer p : this.watchers) {
            if ((player != p) && (p.tcpConnection.isTcpConnected())) {
                p.tcpConnection.createTransaction(request).sendRequest();
            }
        }
    }

    /**
     * Takes the first seat that is free or already this player's, so seats [A, null, null] give 1
     * and a room full of other players gives -1.
     */
    public int sitAt(TiGamePlayer player) {
        for (int i = 0; i < this.seats.length; i++) {
            if (sitAt(i, player)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs once per tick. Example with two seats where only seat 0 is held: the request carries
     * seat 0's input and delay, then the blank header and -1 for seat 1, then the frame number,
     * five headers in all.
     */
    public void sendInput() {
        synchronized (this.seats) {
            // A pending state transfer or an empty room skips the tick without using up a frame
            // number.
            if (this.busyCount.get() > 0) {
                return;
            }
            if (this.watchers.size() == 0) {
                return;
            }
            this.busyCount.incrementAndGet();

            boolean hasInput = false;
            // resetInput makes the getInput call below read each seated player's first buffered
            // entry.
            for (TiGamePlayer seat : this.seats) {
                if (seat != null) {
                    seat.resetInput();
                    hasInput = true;
                }
            }
            // With every seat empty no frame is built, so frame numbers advance only while someone
            // is seated.
            if (!hasInput) {
                this.busyCount.decrementAndGet();
                return;
            }
            this.pendingRequest = new TiRequest((byte) 4);
            for (TiGamePlayer seat : this.seats) {
                if (seat != null) {
                    TiHeader header = seat.getInput();
                    if (header != null) {
                        this.pendingRequest.addHeader(header);
                    } else {
                        this.pendingRequest.addHeader(blankHeader);
                    }
                    this.pendingRequest.addHeader(new TiHeader((byte) 8, seat.getDelay()));
                } else {
                    this.pendingRequest.addHeader(blankHeader);
                    this.pendingRequest.addHeader(new TiHeader((byte) 8, -1));
                }
            }
            this.pendingRequest.addHeader(new TiHeader((byte) 9, this.frameCounter
                  .getAndIncrement()));
            for (TiGamePlayer watcher : this.watchers) {
                // Each watcher queues the same request, to be acknowledged by its frame number,
                // and then rotates its input buffers.
                watcher.sendInput(this.pendingRequest);
                watcher.addSingleInput(null);
            }
            this.lastSendTime = System.currentTimeMillis();
            this.pendingRequest = null;
            this.busyCount.decrementAndGet();
        }
    }

    /**
     * Relays a client's state request to the first seat holder, or else the first watcher, that is
     * on another connection. busyCount stays raised until relayStateRequest sees the answer or a
     * timeout. With no other client the count is lowered and -5 is answered at once.
     */
    public void requestState(final TiTransaction t) {
        if (tracer.InfoAvailable()) {
            tracer.Info("conn: " + t.getConnection() + ", soruce request State.\r\n" + t
                  .getRequest());
        }

        synchronized (this.seats) {
            this.busyCount.incrementAndGet();
            for (TiGamePlayer seat : this.seats) {
                if ((seat != null)
                      && (seat.tcpConnection != null)
                      && (seat.tcpConnection != t.getConnection())) {
                    relayStateRequest(t, seat.tcpConnection);
                    return;
                }
            }
            for (TiGamePlayer watcher : this.watchers) {
                if ((watcher != null)
                      && (watcher.tcpConnection != null)
                      && (watcher.tcpConnection != t.getConnection())) {
                    relayStateRequest(t, watcher.tcpConnection);
                    return;
                }
            }

            this.busyCount.decrementAndGet();
            t.sendResponse((byte) -5);
        }
    }

    /**
     * Sends a type 5 request to the target and forwards its answer to the requester, under the
     * original request and with the same code.
     */
    private void relayStateRequest(final TiTransaction requester, TiConnection target) {
        TiRequest request = new TiRequest((byte) 5);
        TiTransaction t = target.createTransaction(request);
        t.setEvent(new TiEventTransaction() {
            // A timeout lowers busyCount so the ticks resume, and closes the requester's
            // connection.
            public void timeOut(TiTransaction fromT) {
                synchronized (TiGameSession.this.seats) {
                    busyCount.decrementAndGet();
                }
                requester.getConnection().close();
            }

            public void responseReceived(TiTransaction t, TiResponse response) {
                if (tracer.InfoAvailable()) {
                    tracer.Info(
                          "conn: " + t.getConnection() + ", receive Rsp.\r\n" + response
                     );
                }
                TiResponse rsp = new TiResponse(requester.getRequest(), response.getResponseCode());
                synchronized (TiGameSession.this.seats) {
                    // A -13 answer is forwarded without lowering busyCount, so the ticks stay
                    // paused until an answer with another code arrives or the timeout fires.
                    if (response.getResponseCode() == -13) {
                        if (response.getBody() != null) {
                            rsp.setBody(response.getBody());
                        }
                        requester.sendResponse(rsp);
                        if (tracer.InfoAvailable()) {
                            tracer.Info("conn: " + requester.getConnection() + ", sendResponse.\r\n" + rsp);
                        }
                    } else {
                        // For -16 the requester becomes a watcher, its queue is trimmed up to the
                        // last frame sent, and that frame number goes back as header 9; for
                        // example, frameCounter 40 gives frame 39.
                        if (response.getResponseCode() == -16) {
                            TiGamePlayer spe = (TiGamePlayer) requester.getConnection().getAgent();
                            TiGameSession.this.watch(spe);
                            int currentFrame = TiGameSession.this.frameCounter.get() - 1;
                            spe.cutUdpInputList(currentFrame);

                            rsp.addHeader(new TiHeader((byte) 9, currentFrame));
                        }
                        if (response.getBody() != null) {
                            rsp.setBody(response.getBody());
                        }
                        requester.sendResponse(rsp);
                        if (tracer.InfoAvailable()) {
                            tracer.Info("conn: " + requester.getConnection() + ", sendResponse.\r\n" + rsp);
                        }
                        TiGameSession.this.busyCount.decrementAndGet();
                    }
                }
            }
        });
        t.sendRequest();
        if (tracer.InfoAvailable()) {
            tracer.Info(
                  "conn: " + t.getConnection() + ", requesting State.\r\n" + request
             );
        }
    }

    /**
     * Watchers are removed first, so leave notices reach only the players who remain.
     */
    public void remove(TiGamePlayer player) {
        synchronized (this.seats) {
            this.watchers.remove(player);
            TiHeader seatHeader = null;
            for (int s = 0; s < this.seats.length; s++) {
                if ((this.seats[s] != null) && (this.seats[s] == player)) {
                    if (tracer.InfoAvailable()) {
                        tracer.Info(
                              "Player id:" + s + " is Leaving. _controllers: " + this.seats[s]
                         );
                    }
                    this.seats[s] = null;
                    keepAlive();
                    logKeepAlive();
                    seatHeader = new TiHeader((byte) 9, s);
                    // One leave notice goes out for each seat the player held.
                    sendLeaveNotice(player, seatHeader);
                }
            }
            // A player who held no seat gets one notice without a seat header.
            if (seatHeader == null)
                sendLeaveNotice(player, null);
        }
    }

    /**
     * Builds a type 3 request with code 52 that carries the user id twice (types 1 and 7) and the
     * seat header, which may be null.
     */
    private void sendLeaveNotice(TiGamePlayer player, TiHeader seatHeader) {
        TiRequest request = new TiRequest((byte) 3);
        request.addHeader(new TiHeader((byte) 1, player.getUserId()));
        request.addHeader(seatHeader);
        request.addHeader(new TiHeader((byte) 16, 52));
        request.addHeader(new TiHeader((byte) 7, player.getUserId()));
        for (TiGamePlayer p : this.watchers) {
            if (p.tcpConnection.isTcpConnected()) {
                p.tcpConnection
                      .createTransaction(request)
                      .sendRequest();
            }
        }
    }

    /**
     * Always returns false, declining disposal by the cleaner.
     */
    protected boolean onDispose() {
        return false;
    }

    public boolean isEmpty() {
        synchronized (this.seats) {
            return this.watchers.size() == 0;
        }
    }

    private void logKeepAlive() {
        if (tracer.InfoAvailable()) {
            tracer.Info("KeepAlive: " + this.sessionKey);
        }
    }

    public void sendMessage(final TiRequest req, TiConnection src) {
        // Messages from blocked users are dropped silently. Other messages are relayed to every
        // other watcher with the sender's id, the original type-16 header and the body.
        if (isBlocked(((TiGamePlayer) src.getAgent()).getUserId())) {
            return;
        }
        TiRequest request = new TiRequest((byte) 2);
        request.addHeader(new TiHeader((byte) 1, ((TiGamePlayer) src.getAgent()).getUserId()));
        request.addHeader(req.getHeader((byte) 16));
        request.setBody(req.getBody());
        for (TiGamePlayer player : this.watchers) {
            // A failure for one watcher is ignored so that the others still receive the message.
            try {
                if (player.tcpConnection != src) {
                    player.tcpConnection.createTransaction(request).sendRequest();
                }
            } catch (Exception localException) {
            }
        }
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    public int getGameId() {
        return this.gameId;
    }

    /**
     * If no seat is held, the caller becomes a watcher at once and gets code -16 with a start
     * frame; otherwise the code is -14, and the caller becomes a watcher later through a -16 state
     * answer. Next comes one header per seat, holding that seat's user info or empty. Last comes
     * the seat taken, or -1 when the player is not available.
     */
    public TiResponse getPlayerId(TiRequest request, TiGamePlayer converstation) {
        synchronized (this.seats) {
            boolean firstShot = true;
            for (TiGamePlayer seat : this.seats) {
                if (seat != null) {
                    firstShot = false;
                    break;
                }
            }
            if (firstShot) {
                watch(converstation);
            }
            TiResponse response = new TiResponse(request, firstShot ? (byte) -16 : (byte) -14);
            if ((firstShot) && (this.frameCounter != null)) {
                int currentFrame = this.frameCounter.get();
                // Steps back to an odd frame: a counter of 10 gives 9, 7 gives 5 and 0 gives -1.
                currentFrame -= 1 + currentFrame % 2;
                response.addHeader(new TiHeader((byte) 11, currentFrame));
            }
            for (TiGamePlayer seat : this.seats) {
                if (seat != null) {
                    response.addHeader(
                          new TiHeader(
                                (byte) 7,
                                TiObjectConverter.getBytes(seat.getUserInfo())
                          )
                    );
                } else {
                    response.addHeader(new TiHeader((byte) 7));
                }
            }
            if (converstation.isAvailable()) {
                response.addHeader(new TiHeader((byte) 9, sitAt(converstation)));
            } else {
                response.addHeader(new TiHeader((byte) 9, -1));
            }
            return response;
        }
    }

    /**
     * Lists watchers in responses of at most 30 each, all with code -13, so 65 watchers give
     * responses of 30, 30 and 5; an empty room sends nothing.
     */
    public void sendSpectatorsNotify(final TiTransaction transaction) {
        if (this.watchers.size() > 0) {
            int i = 0;
            TiResponse response = null;
            for (TiGamePlayer watcher : this.watchers) {
                if ((i++ % 30 == 0)) {
                    if (response != null) {
                        transaction.sendResponse(response);
                    }
                    response = new TiResponse(transaction.getRequest(), (byte) -13);
                }
                response.addHeader(
                      new TiHeader(
                            (byte) 10,
                            TiObjectConverter.getBytes(watcher.getUserInfo())
                      )
                );
            }
            transaction.sendResponse(response);
        }
    }

    /**
     * Sends a type 3 request with code 16 to every watcher except the one given.
     */
    public void setAllSpectorRequestState(TiGamePlayer except) {
        TiRequest request = new TiRequest((byte) 3);
        request.addHeader(new TiHeader((byte) 16, 16));
        for (TiGamePlayer watcher : this.watchers) {
            if (watcher != except) {
                watcher.tcpConnection.createTransaction(request).sendRequest();
            }
        }
    }

    public String toString() {
        return "TiGameSession: " + this.sessionKey;
    }
}
