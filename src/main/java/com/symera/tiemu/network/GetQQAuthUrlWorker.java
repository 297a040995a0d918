/*
 * Requests an authorization URL string from the server. work resets the callback's list and sends
 * a type-1 request with only an operation header. On a -16 response, the string value of the
 * type-10 header is added as the single result and onResultOK is called. Other codes set errorCode
 * to -1 and call onFailed, and a timeout calls onFailed.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

public class GetQQAuthUrlWorker implements ConnectionWorker {
    private final GetDataCallBack<String> callback;

    public GetQQAuthUrlWorker(GetDataCallBack<String> callback) {
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<>();
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 34));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if (tiResponse.getResponseCode() == -16) {
                    TiHeader h = tiResponse.getHeader((byte) 10);
                    // The header is read with getString rather than converted to an object. It is
                    // not null-checked, so a -16 reply must include it.
                    callback.ret.add(h.getString());
                    callback.onResultOK();
                } else {
                    callback.errorCode = -1;
                    callback.onFailed();
                }
            }
        });
        transaction.sendRequest();
    }

}
