/*
 * Lists ProductOuter records. work clears the callback's list and sends a type-1 request with only
 * an operation header. On a -16 response, every type-10 header becomes one ProductOuter in ret and
 * onResultOK is called. Other codes set errorCode to -1 and call onFailed, and a timeout calls
 * onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ProductOuter;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class GetProductOuterWorker implements ConnectionWorker {
    private GetDataCallBack<ProductOuter> callback;
    public GetProductOuterWorker(GetDataCallBack<ProductOuter> callback){
        this.callback=callback;
    }
    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request=new TiRequest((byte) 1);
        // Only this operation value and the target class differ from GetProductInnerWorker. The
        // response handling is the same.
        request.addHeader(new TiHeader((byte) 16,28));
        TiTransaction transaction=conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                // The complete list has to come in the single -16 response. A -13 response goes to
                // the failure branch instead of being accumulated.
                if(tiResponse.getResponseCode()==-16){
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    for(TiHeader h:headers){
                        callback.ret.add(TiObjectConverter.getObject(ProductOuter.class,h.getValue()));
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
