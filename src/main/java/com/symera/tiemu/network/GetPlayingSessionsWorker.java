/*
 * Fetches GameSession records for a user, capped by a limit. work resets the callback's list and
 * sends a type-1 request whose headers are the operation, the user id and the limit. The event
 * handler appends a GameSession per type-10 header on -13 or -16 responses and calls onResultOK on
 * -16. Other codes set errorCode to -1 and call onFailed, and a timeout calls onFailed.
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

public class GetPlayingSessionsWorker implements ConnectionWorker {

    private GetDataCallBack<GameSession> callback;
    private int userId;
    private int limit;
    public GetPlayingSessionsWorker(int userId, int limit, GetDataCallBack<GameSession> callback) {
        this.userId=userId;
        this.limit=limit;
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest r=new TiRequest((byte) 1);
        r.addHeader(new TiHeader((byte) 16,54));
        r.addHeader(new TiHeader((byte) 7,userId));
        // The limit is sent unchanged under header type 9. No check is made here for zero or
        // negative values.
        r.addHeader(new TiHeader((byte) 9,limit));
        TiTransaction transaction = conn.createTransaction(r);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                // The two codes are tested in the reverse order of the other workers, which does
                // not change the outcome.
                if(tiResponse.getResponseCode()==-16||
                   tiResponse.getResponseCode()==-13){
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    for(TiHeader h:headers){
                        callback.ret.add(TiObjectConverter.getObject(GameSession.class,h.getValue()));
                    }
                }else{
                    callback.errorCode=-1;
                    callback.onFailed();
                }
                // This check sits outside the if/else. A -16 code always takes the first branch,
                // though, so onResultOK and onFailed are never both called for one response.
                if(tiResponse.getResponseCode()==-16){
                    callback.onResultOK();
                }
            }
        });
     transaction.sendRequest();

    }

}
