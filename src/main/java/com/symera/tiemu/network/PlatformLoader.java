/*
 * Loads the Platform list with a single unfiltered request, with value 18 under header key 16, and
 * fills a shared GetDataCallBack from the replies. Entries from every partial and closing reply
 * are appended in order of arrival. The caller sees the result through onResultOK after the
 * closing reply, or through onFailed on a timeout or a rejected reply.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.Platform;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

class PlatformLoader implements NetworkTask {

    private GetDataCallBack<Platform> callback;

    public PlatformLoader(GetDataCallBack<Platform> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {

        // The list is replaced before anything is sent, so the handler never appends to an old
        // result.
        callback.ret = new ArrayList<Platform>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 18));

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
                        // The list is open to the caller while it grows, so it is complete only
                        // once onResultOK runs.
                        callback.ret.add(TiObjectConverter.getObject(Platform.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        callback.onResultOK();

                    }
                } else {
                    // A rejected reply after partial ones leaves the items already added in ret,
                    // with errorCode -1.
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        trans.sendRequest();
    }
}
