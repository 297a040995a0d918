/*
 * Loads the Subject list with one request, with value 16 under header key 16, and collects the
 * replies into a shared GetDataCallBack. Each accepted reply adds one Subject per header keyed 10.
 * The closing reply triggers onResultOK, and a timeout or any other code triggers onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.Subject;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

class SubjectLoader implements NetworkTask {

    private GetDataCallBack<Subject> callback;

    public SubjectLoader(GetDataCallBack<Subject> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        // The fresh list belongs to this run, and the caller should read it only after onResultOK.
        callback.ret = new ArrayList<Subject>();

        TiRequest req = new TiRequest((byte) 1);
        req.addHeader(new TiHeader((byte) 16, 16));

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
                        // The order of the list follows the order in which replies and headers
                        // arrive.
                        callback.ret.add(TiObjectConverter.getObject(Subject.class, h.getValue()));
                    }

                    if (rsp.getResponseCode() == -16) {
                        callback.onResultOK();

                    }
                } else {
                    // Setting errorCode before onFailed lets the failure handler read it. A
                    // timeout skips this step.
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        trans.sendRequest();
    }
}
