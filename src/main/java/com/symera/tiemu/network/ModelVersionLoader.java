/*
 * Fetches ModelVersion records with a request whose header keyed 16 has the value 32, and gathers
 * them into a shared GetDataCallBack. The handler set before sending accepts the partial and the
 * closing reply codes and converts every header keyed 10 into a ModelVersion. Success is reported
 * once, on the closing reply, and failure through onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ModelVersion;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

class ModelVersionLoader implements NetworkTask {

    private GetDataCallBack<ModelVersion> callback;

    public ModelVersionLoader(GetDataCallBack<ModelVersion> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        // The list is reset on every call to work, so running the task twice does not mix the two
        // result sets.
        callback.ret = new ArrayList<ModelVersion>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 32));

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
                        // TiObjectConverter builds each ModelVersion from the raw value of its
                        // header.
                        callback.ret.add(TiObjectConverter.getObject(ModelVersion.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        callback.onResultOK();

                    }
                } else {
                    // The server's own code is lost here, and callers see -1 for every rejected
                    // reply.
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        // The handler is attached before this call, so replies that follow the send have somewhere
        // to go.
        trans.sendRequest();
    }
}
