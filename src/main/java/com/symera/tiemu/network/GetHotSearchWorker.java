/*
 * Retrieves the hot search list as GameInfo records, sending nothing beyond the operation header.
 * work clears the callback's list and sends one type-1 request. Each -13 or -16 response adds a
 * GameInfo for every type-10 header, and the -16 response then calls onResultOK. Other codes set
 * errorCode to -1 and call onFailed, and a timeout calls onFailed.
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

public class GetHotSearchWorker implements ConnectionWorker {
    private GetDataCallBack<GameInfo> callback;

    public GetHotSearchWorker(GetDataCallBack<GameInfo> callback) {
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request=new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16,24));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()==-13||
                   tiResponse.getResponseCode()==-16){
                    // A -13 response only appends to ret, so the final result also contains items
                    // from earlier -13 responses. Unlike the order list worker, this worker never
                    // sets hasmore.
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    for(TiHeader h:headers){
                        callback.ret.add(TiObjectConverter.getObject(GameInfo.class,h.getValue()));
                    }
                    if(tiResponse.getResponseCode()==-16){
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
