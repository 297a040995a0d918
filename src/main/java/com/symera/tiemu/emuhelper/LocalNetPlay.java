/*
 * Hosts a local-network multiplayer game: create() keeps a single instance, which opens a TCP
 * listener on port 61024 for logins, a UDP socket on the same port for player input, and a UDP
 * socket that announces the host address to port 61025. Each TCP connection first reaches
 * transactionCreated here, and a type 1 login builds a TiGamePlayer, returns its key and hands the
 * connection over to LocalNetPlayCore. A UDP peer is tied to a player by sending that key with
 * method 0x70, and its later datagrams carry input, delay and trim headers. The volatile disposed
 * flag is shared with the announce thread and stops it after dispose.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTcpListener;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.ticonnection.TiUdpSocket;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class LocalNetPlay implements TiEventReceived, TiEventSocket {
    /**
     * Values compared against the reflective getWifiApState result; isApEnabled treats ENABLING
     * and ENABLED as on, and FAILED is also returned when the reflective call throws.
     */
    public final static int WIFI_AP_STATE_DISABLED = 11;
    public final static int WIFI_AP_STATE_DISABLING = 10;
    public final static int WIFI_AP_STATE_ENABLED = 13;
    public final static int WIFI_AP_STATE_ENABLING = 12;
    public final static int WIFI_AP_STATE_FAILED = 14;

    /**
     * Run once on the announce thread when the broadcast socket connects, before the first
     * announcement is sent.
     */
    private final Callback readyCallback;

    private TiTcpListener tcpListener;
    private TiUdpSocket udpSocket;
    private TiUdpSocket broadcastSocket;
    /**
     * Volatile because dispose writes it on the caller's thread while the announce loop reads it
     * on its own thread.
     */
    private volatile boolean disposed = false;

    /**
     * Only one host exists at a time: create disposes the previous one first, so its sockets are
     * released before the new instance listens on the same ports.
     */
    private static LocalNetPlay instance = null;
    /**
     * Set by create before the constructor runs; both background threads started by the
     * constructor read it.
     */
    private static WifiManager wifiManager = null;

    public static void create(Context context, Callback callback){
        if(instance != null)
            instance.dispose();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        instance = new LocalNetPlay(callback);
    }

    public LocalNetPlay(Callback callback){
        readyCallback = callback;

        tcpListener = new TiTcpListener(5, 0x8000, 30);
        tcpListener.setEvent(this);
        // TCP and UDP both use port 61024 and are told apart by protocol; the announced address
        // ends in this same port.
        tcpListener.listen(61024,10);

        udpSocket = new TiUdpSocket(5, 0x8000, 30);
        udpSocket.setEvent(new TiEventSocket() {

            // One handler shared by every UDP peer; a peer whose agent is still null has not yet
            // sent its player key.
            TiEventReceived receiver = new TiEventReceived() {
                @Override
                public void disconnected(TiConnection connection) {
                    // none
                }

                @Override
                public void transactionCreated(TiConnection connection, TiTransaction transaction) {
                    if(connection.getAgent() == null){
                        handleFirstRequest(connection, transaction);
                    }
                    else {
                        handleInput(connection, transaction);
                    }
                }

                private void handleInput(TiConnection connection, TiTransaction transaction){
                    TiRequest request = transaction.getRequest();
                    // On a peer that is already bound, a repeated 0x70 only gets the -16 reply and
                    // carries no input.
                    if(request.getMethod() == 0x70){
                        transaction.sendResponse((byte) -16);
                        return;
                    }

                    TiGamePlayer player = (TiGamePlayer) connection.getAgent();
                    // Header 0x0b drops stale datagrams: when it is missing, inputId stays -1 and
                    // always passes. Otherwise only an id greater than the stored one is used; for
                    // example, with 7 stored, ids 5 and 7 are ignored and 8 is accepted and
                    // stored.
                    TiHeader inputIdHeader = request.getHeader((byte) 0x0b);
                    int inputId = -1;
                    if(inputIdHeader != null)
                        inputId = inputIdHeader.getInt();
                    if (inputId < 0 || inputId > player.getInputId()) {
                        player.setInputId(inputId);
                        ArrayList<TiHeader> inputs = request.getHeaders((byte) 0x07);
                        if (inputs.size() > 0) {
                            // The width of the first 0x07 value picks the input format: 8 bytes is
                            // single and 12 is double, and any other length is ignored.
                            if(inputs.get(0).getValue().length == 8){
                                player.addSingleInput(inputs);
                            }
                            else if(inputs.get(0).getValue().length == 12) {
                                player.addDoubleInput(inputs);
                            }
                        }
                    }


                    // Delay and trim headers are applied even when the input id check rejected the
                    // inputs.
                    TiHeader delayHeader = request.getHeader((byte) 0x08);
                    if(delayHeader != null) {
                        player.setDelay(delayHeader.getInt());
                    }

                    TiHeader cutUdpInput = request.getHeader((byte) 0x09);
                    if(cutUdpInput != null){
                        player.cutUdpInputList(cutUdpInput.getInt());
                    }
                }

                // Binds a UDP peer to a player: method 0x70 must carry the key bytes in header
                // 0x07, which handleLogin sent back over TCP. The key is looked up by its hex
                // string. Any other request gets -5, and the peer stays unbound, so its next
                // request is tried as a first request again.
                private void handleFirstRequest(TiConnection connection, TiTransaction transaction){
                    TiRequest request = transaction.getRequest();
                    if(request.getMethod() == 0x70){
                        TiHeader playerKeyHeader = request.getHeader((byte) 0x07);
                        if(playerKeyHeader != null){
                            TiGamePlayer player = TiGamePlayer.get(TiHelperHex.getHexString(playerKeyHeader.getValue()));
                            if(player != null){
                                connection.setAgent(player);
                                player.initUdpMessageList();
                                player.udpConnection = connection;
                                transaction.sendResponse((byte) -16);
                                return;
                            }
                        }
                    }

                    transaction.sendResponse((byte) -5);
                }
            };

            @Override
            public void connectFailed(TiConnection connection) {
                // none
            }

            @Override
            public void connected(TiConnection connection) {
                connection.setEvent(receiver);
            }
        });
        // A failure here is only printed, and the TCP listener and broadcaster keep running.
        try {
            udpSocket.listen(Consts.LISTEN_ADDRESS, 61024);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // periodically broadcasts this host's address on the local network
        broadcastSocket = new TiUdpSocket(3, 0x8000, 30);
        broadcastSocket.setEvent(new TiEventSocket() {
            @Override
            public void connected(TiConnection connection) {
                // A new announce thread is started for each connect. It sleeps 4 seconds before
                // each send, so the first announcement goes out about 4 seconds after
                // readyCallback runs.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readyCallback.callback();
                        while(!disposed) {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Checked again after the sleep so that nothing is sent once dispose
                            // has run.
                            if (disposed)
                                break;
                            // When neither WiFi nor hotspot is up, this round is skipped but the
                            // loop keeps running.
                            if (wifiManager.isWifiEnabled()
                                    || LocalNetPlay.isApEnabled(TiEmuApplication.getInstance())) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                // Header 0x09 carries the game id and header 0x07 carries
                                // "ip:61024", where clients connect over TCP and UDP.
                                TiMessage message = new TiMessage((byte) 1);
                                message.addHeader((byte) 0x09, TiGameSession.getInstance().getGameId());
                                String value = "192.168.43.1:61024";

                                int address = wifiInfo.getIpAddress();
                                if (address != 0) {
                                    value = (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff) + ":61024";
                                }

                                message.addHeader((byte) 0x07, value);
                                connection.sendMessage(message);
                            }
                        }
                    }
                });
                // A daemon thread, so the loop does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }

            @Override
            public void connectFailed(TiConnection connection) {
                // none
            }
        });

        // Connects the broadcast socket from a separate thread, bound to the local address. If
        // neither WiFi nor hotspot is on at this moment, it never connects, so no announce thread
        // starts and readyCallback is never called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(wifiManager.isWifiEnabled()
                        || LocalNetPlay.isApEnabled(TiEmuApplication.getInstance())) {
                    int address = wifiManager.getConnectionInfo().getIpAddress();

                    String localIp = "192.168.43.1";
                    if(address != 0) {
                        localIp = (address & 0xff) + "."
                                + ((address >> 8) & 0xff) + "."
                                + ((address >> 16) & 0xff) + "."
                                + ((address >> 24) & 0xff);
                    }
                    try {

                        broadcastSocket.connect(Consts.BROADCAST_ADDRESS, 61025, InetAddress.getByName(localIp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public static boolean isApEnabled(Context context) {
        int state = getWifiApState(context);
        return WIFI_AP_STATE_ENABLING == state || WIFI_AP_STATE_ENABLED == state;
    }

    /**
     * Calls getWifiApState by reflection on WifiManager; any exception, such as a missing method,
     * yields WIFI_AP_STATE_FAILED, so isApEnabled reports false.
     */
    public static int getWifiApState(Context context)
    {
        WifiManager wifimanager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method method = null;
        try {
            method = wifimanager.getClass()
                    .getMethod("getWifiApState");
            return (Integer)method.invoke(wifimanager);
        } catch (Exception e) {
            return WIFI_AP_STATE_FAILED;
        }
    }

    private void dispose(){
        // The flag is set first so the announce loop exits at its next check.
        disposed = true;
        if(broadcastSocket != null)
            broadcastSocket.dispose();
        if(tcpListener != null)
            tcpListener.dispose();
        if(udpSocket != null)
            udpSocket.dispose();
    }

    @Override
    public void connected(TiConnection connection) {
        // Every new TCP connection starts with this object as its handler until handleLogin moves
        // it to LocalNetPlayCore.
        connection.setEvent(this);
    }

    @Override
    public void transactionCreated(TiConnection connection, TiTransaction transaction) {
        // Before login only 0x06, which gets -16, and 0x70 are accepted; any other method closes
        // the connection.
        switch (transaction.getRequest().getMethod()){
            case 0x06:
                transaction.sendResponse((byte) -16);
                break;
            case 0x70:
                handleLogin(connection, transaction);
                break;
            default:
                connection.close();
                break;
        }
    }

    @Override
    public void disconnected(TiConnection connection) {
        // none
    }

    @Override
    public void connectFailed(TiConnection connection) {
        // none
    }

    private void handleLogin(TiConnection connection, TiTransaction transaction){
        // A second 0x70 on a connection that already has a player disposes that connection.
        if(connection.getAgent() != null){
            connection.dispose();
            return;
        }
        // Headers 0x10 (login type) and 0x01 (user id) are read without a null check. The nickname
        // defaults to the id as text, so 12345 becomes "12345" unless header 0x0a is present.
        int loginType = transaction.getRequest().getHeader((byte) 0x10).getInt();
        long userId = transaction.getRequest().getHeader((byte) 0x01).getLong();
        String nickname = String.valueOf(userId);
        if(transaction.getRequest().getHeader((byte) 0x0a) != null)
            nickname = transaction.getRequest().getHeader((byte) 0x0a).getString();

        if(loginType == 1) {
            TiGameSession session = TiGameSession.getInstance();
            // Player creation runs while holding the session's monitor, so it is serialised with
            // any other code that synchronizes on that session.
            synchronized (session) {
                TiGamePlayer player = new TiGamePlayer(connection, session, userId);

                player.setAvialable(true);
                GameUser user = new GameUser();
                user.headimgurl = "";
                user.userid = userId;
                user.nickname = nickname;
                player.setUserInfo(user);

                transaction.getConnection().setAgent(player);
                // From here on, this connection's requests go to LocalNetPlayCore. Header 0x07 of
                // the reply carries the key that the client later sends over UDP.
                transaction.getConnection().setEvent(LocalNetPlayCore.getInstance());
                TiResponse response = new TiResponse(transaction.getRequest());
                response.addHeader(new TiHeader((byte)0x07, player.getKey()));
                transaction.sendResponse(response);
            }
            return;
        }

        // Any login type other than 1 gets -4, and then the connection is closed.
        transaction.sendResponse((byte) -4);
        connection.close();
    }

    public interface Callback{
        void callback();
    }
}
