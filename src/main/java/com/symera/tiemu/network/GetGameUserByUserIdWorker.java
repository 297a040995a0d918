/*
 * Fetches one GameUser by its long user id. work resets the callback's list and sends a type-1
 * request with the id header first, then the operation header. A -16 response yields exactly one
 * GameUser, decoded from the type-10 header, followed by onResultOK. Any other code sets errorCode
 * to -1 and calls onFailed, and a timeout calls onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class GetGameUserByUserIdWorker implements ConnectionWorker {

    private GetDataCallBack<GameUser> callback;
    private long userId;

    public GetGameUserByUserIdWorker(long userId, GetDataCallBack<GameUser> callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<>();
        TiRequest request = new TiRequest((byte) 1);
        // The id goes through the long overload of TiHeader, unlike the int ids used by the
        // game-info workers.
        request.addHeader(new TiHeader((byte) 7, userId));
        request.addHeader(new TiHeader((byte) 16, 37));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
               if(tiResponse.getResponseCode()==-16){
                   // The type-10 header is dereferenced directly, so this path relies on every -16
                   // reply including it.
                   callback.ret.add(TiObjectConverter.getObject(GameUser.class,tiResponse.getHeader((byte) 10).getValue()));
                   callback.onResultOK();
               }
                else{
                   callback.errorCode=-1;
                   callback.onFailed();
               }
            }
        });
        transaction.sendRequest();
    }
}
