/*
 * Sends a text search for GameInfo records and collects the matches page by page into a shared
 * GetDataCallBack. The request always carries the search text and carries a page number only when
 * it is above zero. Replies are collected as in the other loaders here, and the closing reply also
 * sets hasmore before success is reported. A timeout or an unexpected code ends the run through
 * onFailed.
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

class GameSearchLoader implements NetworkTask {

    private String searchKey;
    private int pageId;
    private GetDataCallBack<GameInfo> callback;

    GameSearchLoader(String text, int pId, GetDataCallBack<GameInfo> callback) {
        this.pageId = pId;
        this.searchKey = text;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<GameInfo>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 21));
        // The text goes in unchecked under key 7, the key that other loaders here use for numeric
        // ids.
        req.addHeader(new TiHeader((byte) 7, searchKey));

        // A page of 0 leaves the header out, so the first request for a search can pass 0.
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
                        TiHeader h = rsp.getHeader((byte) 9);
                        // For example, if the closing reply has a header keyed 9, hasmore becomes
                        // true, which tells the caller to ask again with the next page.
                        callback.hasmore = (h != null);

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
