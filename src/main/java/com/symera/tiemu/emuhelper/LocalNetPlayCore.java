/*
 * Serves TCP requests from players who have logged in through LocalNetPlay. Method 0x01 covers
 * seats and moderation, 0x02 relays to the session, 0x04 carries input, 0x05 asks for state, and
 * 0x70 is a keepalive. The player is read from the connection's agent, and most methods close the
 * connection when the agent or its session is missing. On disconnect the player quits and the
 * agent is cleared.
 */
package com.symera.tiemu.emuhelper;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

public class LocalNetPlayCore implements TiEventReceived {

    /**
     * One eager shared instance with no fields; all per-player state comes from each connection's
     * agent.
     */
    private static LocalNetPlayCore instance = new LocalNetPlayCore();

    public static TiEventReceived getInstance() {
        return instance;
    }

    @Override
    public void disconnected(TiConnection connection) {
        if(connection.getAgent() != null) {
            ((TiGamePlayer) connection.getAgent()).quit();
            // The agent is cleared so that a later disconnect callback does not call quit again.
            connection.setAgent(null);
        }
    }

    @Override
    public void transactionCreated(TiConnection connection, TiTransaction transaction) {
        TiRequest request = transaction.getRequest();
        switch (request.getMethod()){
            case 0x01:
                handleSeatRequest(connection, transaction);
                break;
            case 0x02:
                if(connection.getAgent() == null
                        || ((TiGamePlayer)connection.getAgent()).getSession() == null)
                    connection.close();
                else
                    ((TiGamePlayer) connection.getAgent()).getSession().sendMessage(request, connection);
                break;
            case 0x04: // 游戏输入
                // Unlike the UDP path, there is no 0x0b id check here, so every batch is added.
                // Trim and delay are applied before the inputs.
                TiGamePlayer playerInput = (TiGamePlayer) connection.getAgent();
                if(playerInput == null) {
                    connection.close();
                    break;
                }
                TiHeader cutUdpInput = request.getHeader((byte) 0x09);
                if(cutUdpInput != null){
                    playerInput.cutUdpInputList(cutUdpInput.getInt());
                }

                TiHeader delayHeader = request.getHeader((byte) 0x08);
                if(delayHeader != null) {
                    playerInput.setDelay(delayHeader.getInt());
                }

                ArrayList<TiHeader> inputs = request.getHeaders((byte) 0x07);
                if (inputs.size() > 0) {
                    if(inputs.get(0).getValue().length == 8){
                        playerInput.addSingleInput(inputs);
                    }
                    else if(inputs.get(0).getValue().length == 12) {
                        playerInput.addDoubleInput(inputs);
                    }
                }
                break;
            case 0x05:
                if(connection.getAgent() == null
                        || ((TiGamePlayer) connection.getAgent()).getSession() == null) {
                    // A request without a player or session gets -4, and then the connection is
                    // closed.
                    transaction.sendResponse((byte) -4);
                    connection.close();
                    return;
                }

                ((TiGamePlayer) connection.getAgent()).getSession().requestState(transaction);
                break;
            case 0x70:
                // The reply is sent before the player check, so unbound connections still get -16.
                // For a bound player it refreshes the player, its UDP connection if bound, and its
                // TCP connection.
                transaction.sendResponse((byte) -16);
                TiGamePlayer player = (TiGamePlayer) connection.getAgent();
                if (player == null) {
                    break;
                }
                player.keepAlive();
                if (null != player.udpConnection) {
                    player.udpConnection.keepAlive();
                }
                player.tcpConnection.keepAlive();
                break;
        }
    }

    /**
     * Header 0x10 selects the command and defaults to 1 when it is absent; requests without a
     * player or session close the connection.
     */
    private void handleSeatRequest(TiConnection connection, TiTransaction transaction){
        if(connection.getAgent() == null
                || ((TiGamePlayer) connection.getAgent()).getSession() == null) {
            connection.close();
            return;
        }
        TiGamePlayer player = (TiGamePlayer) connection.getAgent();
        TiGameSession gameSession = player.getSession();
        int command = 1;

        TiHeader commandHeader = transaction.getRequest().getHeader((byte) 0x10);
        if(commandHeader != null)
            command = commandHeader.getInt();

        TiHeader userIdHeader;
        long userId = 0L;

        if(command == 0x10){ //设置所有观察者状态
            // No response is sent for this command.
            gameSession.setAllSpectorRequestState(player);
        }
        else{
            // Commands not listed below get no response.
            switch (command){
                case 0x01:
                    // Spectators are notified first, and then the reply carries the player id from
                    // the session.
                    gameSession.sendSpectatorsNotify(transaction);
                    transaction.sendResponse(
                            gameSession.getPlayerId(transaction.getRequest(), player));
                    break;
                case 0x02: //坐下
                    // Header 0x09 holds the seat number. An unavailable player gets -4; otherwise
                    // the reply is -16 when sitAt succeeds and -2 when it fails.
                    int seatNo = transaction.getRequest().getHeader((byte) 0x09).getInt();
                    byte sitResult = (byte) -4;
                    if(player.isAvailable()){
                        sitResult = gameSession.sitAt(seatNo, player) ? (byte) -16 : (byte) -2;
                    }

                    transaction.sendResponse(new TiResponse(transaction.getRequest(), sitResult));
                    break;
                case 0x03: //离开
                    seatNo = transaction.getRequest().getHeader((byte) 0x09).getInt();
                    boolean isOk = false;
                    if(gameSession.leaveSeat(seatNo, player))
                        isOk = true;

                    transaction.sendResponse(new TiResponse(transaction.getRequest(),
                            isOk ? (byte) -16 : (byte) -4 ));
                    break;
                case 0x20: //踢下线
                    userIdHeader = transaction.getRequest().getHeader((byte) 0x09);
                    userId = userIdHeader.getLong();
                    isOk = gameSession.kickUser(player, userId);

                    // The kick and blacklist commands reply only when the request carries a
                    // sequence; the reply is -16 on success and -3 on failure.
                    if(transaction.getRequest().getCsquence() != null)
                        transaction.sendResponse(isOk ? (byte) -16 : (byte) -3);
                    break;
                case 0x21: //增加黑名单
                    userIdHeader = transaction.getRequest().getHeader((byte) 0x09);
                    userId = userIdHeader.getLong();
                    boolean result = gameSession.addBlockUser(player, userId);

                    if(transaction.getRequest().getCsquence() != null)
                        transaction.sendResponse(result ? (byte) -16 : (byte) -3);
                    break;
                case 0x22: //移出黑名单
                    userIdHeader = transaction.getRequest().getHeader((byte) 0x09);
                    userId = userIdHeader.getLong();
                    result = gameSession.removeBlockUser(player, userId);

                    if(transaction.getRequest().getCsquence() != null)
                        transaction.sendResponse(result ? (byte) -16 : (byte) -3);
                    break;
                case 0x23: //查询黑名单
                    userIdHeader = transaction.getRequest().getHeader((byte) 0x09);
                    userId = userIdHeader.getLong();
                    // Only the target id is checked; the requesting player is not passed.
                    result = gameSession.isBlocked(userId);

                    if(transaction.getRequest().getCsquence() != null)
                        transaction.sendResponse(result ? (byte) -16 : (byte) -3);
                    break;
            }
        }
    }
}
