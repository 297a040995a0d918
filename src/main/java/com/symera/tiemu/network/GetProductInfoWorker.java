/*
 * Fetches the details of one product id as a ProductInner. work clears the callback's list and
 * sends a type-1 request with the operation and id headers. A -16 response decodes the single
 * type-10 header and calls onResultOK. Any other code, -13 included, sets errorCode to -1 and
 * calls onFailed, and a timeout calls onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ProductInner;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class GetProductInfoWorker implements ConnectionWorker {
    private GetDataCallBack<ProductInner> callback;
    private int productId;

    public GetProductInfoWorker(int productId, GetDataCallBack<ProductInner> callback) {
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret = new ArrayList<>();
        TiRequest request = new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16, 29));
        request.addHeader(new TiHeader((byte) 7, productId));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if (tiResponse.getResponseCode() == -16) {
                    // The type-10 header is read without a null check, so a -16 reply is expected
                    // to carry it. On success, ret holds exactly one element.
                    callback.ret.add(TiObjectConverter.getObject(ProductInner.class, tiResponse.getHeader((byte) 10).getValue()));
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
