/*
 * Runs the same session-creation exchange as CreateSessionWorker, except that header 9 carries an
 * integer session id instead of a name. The type-1 request holds the game id in header 7, the
 * session id in header 9, and 50 in header 16, and the event is set before sendRequest is called.
 * On the success code, the response body is decoded into one GameSession, which is placed in the
 * callback's ret list. Any other code sets errorCode to -1 and calls onFailed. A timeout calls
 * onFailed without touching errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameSession;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class CreateSessionWorkerNew implements ConnectionWorker
{
    /**
     * All three fields are final, so a worker always sends the ids and reports to the callback it
     * was built with.
     */
    private final int gameId;
    private final int sessionId;
    private final GetDataCallBack<GameSession> callback;

    public CreateSessionWorkerNew(int gameId, int sessionId, GetDataCallBack<GameSession> callback)
    {
        super();
        this.gameId = gameId;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn)
    {
        // Replacing ret before the request goes out means the single GameSession added on success
        // is the list's only entry.
        callback.ret = new ArrayList<GameSession>();
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 7, gameId));
        request.addHeader(new TiHeader((byte) 9, sessionId));
        request.addHeader(new TiHeader((byte) 16, 50));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction()
        {
            @Override
            public void timeOut(TiTransaction transaction)
            {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response)
            {
                // -16 is the server's success code
                if (response.getResponseCode() == -16)
                {
                    // The session is read from the response body, not from header 10 as in the
                    // bind workers.
                    GameSession gameSession = TiObjectConverter.getObject(GameSession.class,
                            response.getBody().getValue());
                    callback.ret.add(gameSession);
                    callback.onResultOK();
                }
                else
                {
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        transaction.sendRequest();

    }
}
