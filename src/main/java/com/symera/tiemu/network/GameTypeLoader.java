/*
 * Fetches the full list of GameType records in one request and builds the list from the replies in
 * a shared GetDataCallBack. The request carries a single header keyed 16 with value 19, and only
 * that value sets it apart from the sibling loaders. The list grows with each accepted reply and
 * is reported by onResultOK when the closing reply comes.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameType;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

class GameTypeLoader implements NetworkTask {

    private GetDataCallBack<GameType> callback;

    public GameTypeLoader(GetDataCallBack<GameType> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        // The list is created before the request is sent, so the reply handler can append to it.
        callback.ret = new ArrayList<GameType>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 19));

        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
                // errorCode is not set here, so after a timeout it keeps whatever value it had
                // before.
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                // -13 carries a partial result, -16 the last part
                if (rsp.getResponseCode() == -13 || rsp.getResponseCode() == -16) {

                    ArrayList<TiHeader> rsps = rsp.getHeaders((byte) 10);
                    for (TiHeader h : rsps) {
                        // A reply with no headers keyed 10 adds nothing. A closing reply of that
                        // kind still reports success, possibly with an empty list.
                        callback.ret.add(TiObjectConverter.getObject(GameType.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        callback.onResultOK();

                    }
                } else {
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        trans.sendRequest();
    }
}
