/*
 * Loads an order list as GameInfo records. work clears the callback's list and sends a type-1
 * request that carries only the operation header. The event handler appends one GameInfo per
 * type-10 header on -13 or -16 responses. On -16 it also sets hasmore and calls onResultOK. Other
 * response codes set errorCode to -1 and call onFailed, and a timeout calls onFailed.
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

public class GetOrderListWorker implements ConnectionWorker {
    private GetDataCallBack<GameInfo> callback;

    public GetOrderListWorker(GetDataCallBack<GameInfo> callback) {
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request = new TiRequest((byte) 1);
        // No paging or filter header is sent, so the request is identical on every call.
        request.addHeader(new TiHeader((byte) 16, 83));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();

            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()==-13||
                        tiResponse.getResponseCode()==-16) {

                    // Items from -13 responses stay in ret and are delivered together with those
                    // of the final -16 response.
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    for(TiHeader h:headers){
                        callback.ret.add(TiObjectConverter.getObject(GameInfo.class,h.getValue()));
                    }
                    if(tiResponse.getResponseCode()==-16){
                        // hasmore comes only from whether the type-9 header is present, not from
                        // its value. For example, a reply with ten items and no type-9 header
                        // gives hasmore false.
                        callback.hasmore=tiResponse.getHeader((byte) 9)!=null;
                        callback.onResultOK();
                    }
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
