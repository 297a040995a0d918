/*
 * Requests game records for one int game id and passes them to a GetDataCallBack. work replaces
 * the callback's result list, builds a type-1 request with an operation header and the id, and
 * sends it. The anonymous TiEventTransaction adds one GameInfo to ret for each type-10 header of a
 * -13 or -16 response. Only a -16 response sets hasmore and calls onResultOK. Any other code sets
 * errorCode to -1 and calls onFailed, and a timeout calls onFailed.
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

public class GetGameInfoByGameIdWorker implements ConnectionWorker {

    private GetDataCallBack<GameInfo> callback;
    private int gameId;
    public GetGameInfoByGameIdWorker(int gameId, GetDataCallBack<GameInfo> callback) {
        this.gameId=gameId;
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        // ret is replaced before sending, so items from an earlier run with the same callback are
        // not carried into this result.
        callback.ret=new ArrayList<>();
    TiRequest request = new TiRequest((byte) 1);
    request.addHeader(new TiHeader((byte) 16,25));
    request.addHeader(new TiHeader((byte) 7,gameId));
    TiTransaction transaction = conn.createTransaction(request);
    transaction.setEvent(new TiEventTransaction(){
        @Override
        public void timeOut(TiTransaction tiTransaction) {
            callback.onFailed();
        }
        @Override
        public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
            // A -13 response only appends to ret. The callback hears nothing until a -16 arrives,
            // and by then ret also holds the items from any earlier -13 responses.
            if(tiResponse.getResponseCode()==-13||
                tiResponse.getResponseCode()==-16){

                ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                for(TiHeader h:headers){
                    callback.ret.add(TiObjectConverter.getObject(GameInfo.class,h.getValue()));
                }
                if(tiResponse.getResponseCode()==-16){
                    // hasmore depends only on whether a type-9 header is present, not on its
                    // value.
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
