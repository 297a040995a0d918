/*
 * Looks up a single game by its rom name string. work clears the callback's list, sends a type-1
 * request with an operation header and the name, and waits for the transaction event. On a -16
 * response it converts the one type-10 header into a GameInfo and then calls onResultOK. Any other
 * response code sets errorCode to -1 and fails. A timeout fails without touching errorCode.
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

public class GetGameInfoByRomNameWorker implements ConnectionWorker {

    private GetDataCallBack<GameInfo> callback;
    private String romName;

    public GetGameInfoByRomNameWorker(String romName, GetDataCallBack<GameInfo> callback) {
        this.romName=romName;
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request=new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16,26));
        request.addHeader(new TiHeader((byte) 7,romName));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()==-16){
                    // Only one type-10 header is read here, so ret holds at most one GameInfo
                    // after a successful reply.
                    TiHeader header=tiResponse.getHeader((byte) 10);
                    // A -16 response without a type-10 header counts as a failure. In that case
                    // errorCode is left unchanged, unlike on the other failure branch.
                    if(header==null){
                        callback.onFailed();
                        return;
                    }
                    GameInfo gi=TiObjectConverter.getObject(GameInfo.class,header.getValue());
                    callback.ret.add(gi);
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
