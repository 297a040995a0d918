/*
 * Pulls TiMessage objects, optionally from a given message id, and acknowledges them. work resets
 * the callback's list and sends a type-2 request. The header of each -13 or -16 response is parsed
 * with TiMessageParser into a message, which is added to ret. When the -16 response arrives,
 * onResultOK runs first. A second request on the same connection then returns the type-8 header of
 * the last parsed message. Other codes set errorCode to -1 and fail, and a timeout fails.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

public class GetMessageWorker implements ConnectionWorker {

    private GetDataCallBack<TiMessage> callback;
    private long messageId;

    public GetMessageWorker(long messageId, GetDataCallBack<TiMessage> callback) {
        this.messageId=messageId;

        this.callback=callback;
    }

    @Override
    public void work(TiConnection conn) {
        callback.ret=new ArrayList<>();
        TiRequest request=new TiRequest((byte) 2);
        request.addHeader(new TiHeader((byte) 16,69));
        // A messageId of zero or below leaves out the type-8 header. For example, 0 sends only the
        // operation header.
        if(messageId>0){
            request.addHeader(new TiHeader((byte) 8,messageId));
        }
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
                    ArrayList<TiHeader> headers=tiResponse.getHeaders((byte) 10);
                    // m is declared outside the loop so that afterwards it holds the last message
                    // parsed successfully in this response, which the acknowledgement needs.
                    TiMessage m=null;
                    TiMessageParser parser=TiMessageParser.create();
                    for(TiHeader h:headers){
                        try {
                            // Each header value is parsed on its own and only the first element is
                            // kept. A parse error prints the trace, skips that header and leaves m
                            // at the previous message.
                            m= (TiMessage)parser.read(h.getValue()).get(0);
                            callback.ret.add(m);
                        } catch (TiMessageParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if(tiResponse.getResponseCode()==-16){
                        callback.onResultOK();
                        // m is local to this call, so if the -16 response itself parsed nothing,
                        // no acknowledgement is sent, even when earlier -13 responses delivered
                        // messages.
                        if(m!=null) {
                            // acknowledge the last received message
                            TiRequest request = new TiRequest((byte) 2);
                            request.addHeader(new TiHeader((byte) 16, 74));
                            request.addHeader(m.getHeader((byte) 8));
                            // The acknowledgement reuses the transaction's own connection and sets
                            // no event, so its response and any timeout go unobserved here.
                            tiTransaction.getConnection().createTransaction(request).sendRequest();
                        }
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
