/*
 * Fetches the GameInfo records for one subject id and gathers them into a shared GetDataCallBack.
 * The id is always sent under header key 7, next to value 17 under key 16. The replies are handled
 * as in the other loaders: entries gather across partial replies, and success is reported on the
 * closing one. Unlike the paged loaders, this one never sets hasmore.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

class SubjectGameLoader implements NetworkTask {

    /**
     * Unlike the page and filter ids in the other loaders, this value is sent whatever it is,
     * including 0 or a negative number.
     */
    private int subjectId;
    private GetDataCallBack<GameInfo> callback;

    SubjectGameLoader(int sId, GetDataCallBack<GameInfo> callback) {
        this.subjectId = sId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<GameInfo>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 17));
        req.addHeader(new TiHeader((byte) 7, subjectId));

        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction trans) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                // -13 carries a partial result, -16 the last part
                if (rsp.getResponseCode() == -13 || rsp.getResponseCode() == -16) {

                    ArrayList<TiHeader> rsps = rsp.getHeaders((byte) 10);
                    for (TiHeader h : rsps) {
                        // With partial replies of 4 and 4 headers keyed 10 and a closing reply of
                        // 1, onResultOK sees 9 games.
                        callback.ret.add(TiObjectConverter.getObject(GameInfo.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        callback.onResultOK();

                    }
                } else {
                    callback.errorCode = -1;
                    // onFailed can follow partial replies, so ret may already hold some games when
                    // failure is reported.
                    callback.onFailed();
                }
            }
        });
        trans.sendRequest();
    }
}
