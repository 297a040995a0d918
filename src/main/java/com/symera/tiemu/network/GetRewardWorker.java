/*
 * Claims a reward for one task id and updates the local user's points. work sends a type-1 request
 * with the operation and task id headers. On a -16 response, the integer of the optional type-9
 * header is passed to SymeraUser's setPoint before onResultOK runs. Other codes set errorCode to
 * -1 and call onFailed, and a timeout calls onFailed. This worker neither resets nor fills ret.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

/**
 * 领取奖励任务
 *
 */
public class GetRewardWorker implements ConnectionWorker {
    private GetDataCallBack<Object> callback;
    private int taskId;

    public GetRewardWorker(int taskId, GetDataCallBack<Object> callback) {
        this.taskId=taskId;
        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        TiRequest request=new TiRequest((byte) 1);
        request.addHeader(new TiHeader((byte) 16,96));
        request.addHeader(new TiHeader((byte) 7,taskId));
        TiTransaction transaction = conn.createTransaction(request);
        transaction.setEvent(new TiEventTransaction() {
            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.onFailed();
            }

            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if(tiResponse.getResponseCode()==-16){
                    TiHeader h=tiResponse.getHeader((byte) 9);
                    // Points are updated only when the reply carries a type-9 header. Without it,
                    // the call still succeeds and setPoint is not called.
                    if(h!=null) {
                    // setPoint runs before onResultOK, so the callback observes the new point
                    // value.
                    SymeraUser.getInstance().setPoint(h.getInt(),true);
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
