/*
 * Loads a list of GameInfo records over a TiConnection and hands them to a shared GetDataCallBack.
 * work builds a request with no filters, attaches a reply handler and sends it. The handler adds
 * the entries of every accepted reply to callback.ret and reports success only on the closing
 * reply. A timeout or any other reply code ends the run through onFailed.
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

class FeaturedGameLoader implements NetworkTask {

    /**
     * The task returns nothing itself, so the caller reads the list, the error code and the
     * outcome from this object.
     */
    private GetDataCallBack<GameInfo> callback;

    FeaturedGameLoader(GetDataCallBack<GameInfo> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        // A new list drops any items left from an earlier run of the same callback.
        callback.ret = new ArrayList<GameInfo>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 22));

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
                        // Each header keyed 10 becomes one GameInfo, so replies with 3, 3 and then
                        // 2 such headers leave 8 items when onResultOK fires.
                        callback.ret.add(TiObjectConverter.getObject(GameInfo.class, h.getValue()));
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
