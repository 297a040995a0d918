/*
 * Requests one page of GameInfo records, narrowed by up to three optional filters, and fills a
 * shared GetDataCallBack from the replies. work adds each filter header only when its value is
 * above zero and then sends the request. The reply handler gathers the converted entries across
 * partial replies. On the closing reply it sets hasmore before calling onResultOK, so the caller
 * can decide whether to ask for the next page.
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

class GameInfoLoader implements NetworkTask {

    private int typeId;
    private int platformId;
    private int pageId;
    private GetDataCallBack<GameInfo> callback;

    /**
     * The first argument is stored as typeId and the second as platformId, so callers must pass
     * them in that order.
     */
    GameInfoLoader(int tId, int sId, int pId, GetDataCallBack<GameInfo> callback) {
        this.platformId = sId;
        this.typeId = tId;
        this.pageId = pId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<GameInfo>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 20));

        // A value of 0 or below leaves the header out, so that filter is not sent at all.
        if (typeId > 0)
            req.addHeader(new TiHeader((byte) 11, typeId));

        if (platformId > 0)
            req.addHeader(new TiHeader((byte) 7, platformId));

        if (pageId > 0)
            req.addHeader(new TiHeader((byte) 9, pageId));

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
                        callback.ret.add(TiObjectConverter.getObject(GameInfo.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        // hasmore depends only on whether the closing reply has a header keyed 9,
                        // the same key that carries the page in the request, and not on that
                        // header's value.
                        TiHeader h = rsp.getHeader((byte) 9);
                        callback.hasmore = (h != null);

                        callback.onResultOK();
                    }
                } else {
                    // Every code other than the two accepted ones is reduced to -1, while a
                    // timeout calls onFailed without touching errorCode.
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        trans.sendRequest();
    }
}
