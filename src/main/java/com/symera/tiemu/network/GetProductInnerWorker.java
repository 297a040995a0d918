/*
 * Lists ProductInner records using a request that carries only an operation header. work resets
 * the callback's list and sends it. A -16 response converts every type-10 header into a
 * ProductInner and then calls onResultOK. Any other code sets errorCode to -1 and calls onFailed,
 * and a timeout calls onFailed.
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

public class GetProductInnerWorker implements ConnectionWorker {
    private GetDataCallBack<ProductInner> callback;
    public GetProductInnerWorker(GetDataCallBack<ProductInner> callback){
        this.callback=callback;
    }
    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request=new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16,27));
        TiTransaction transaction=conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                // The whole list must arrive in one -16 response. A -13 response is not
                // accumulated here; it takes the failure branch.
                if(tiResponse.getResponseCode()==-16){
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    for(TiHeader h:headers){
                        callback.ret.add(TiObjectConverter.getObject(ProductInner.class,h.getValue()));
                    }
                    callback.onResultOK();
                }
                else{
                    callback.errorCode=-1;
                    callback.onFailed();
                }
            }
        });
    transaction.sendRequest();
    }
}
