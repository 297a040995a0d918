/*
 * Sends a request whose only header is 16 set to 22 and collects the GameInfo objects in the reply
 * into a GetDataCallBack. work resets callback.ret, attaches the timeout and response handlers,
 * then sends. A -13 reply only appends, -16 appends and then calls onResultOK, any other code sets
 * errorCode to -1 and calls onFailed, and a timeout calls onFailed alone.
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

class GameInfoFetcher implements ConnectionWorker {

	private GetDataCallBack<GameInfo> callback;
	
	GameInfoFetcher(GetDataCallBack<GameInfo> callback){
		this.callback = callback;
	}
	
	@Override
	public void work(TiConnection conn) {
		// Replaced before sending because the handlers add to this list rather than creating their
		// own.
		callback.ret = new ArrayList<GameInfo>();
		TiRequest req = new TiRequest((byte) 1);

		req.addHeader(new TiHeader((byte) 16, 22));
		
		TiTransaction trans = conn.createTransaction(req);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction paramTiTransaction) {
				callback.onFailed();
			}

			@Override
			public void responseReceived(TiTransaction paramTiTransaction, TiResponse res) {
				if (res.getResponseCode() != -13 && res.getResponseCode() != -16) {
					callback.errorCode = -1;
					callback.onFailed();
					return;
				}
				ArrayList<TiHeader> hs = res.getHeaders((byte) 10);
				for (TiHeader h : hs) {
					callback.ret.add(TiObjectConverter.getObject(GameInfo.class, h.getValue()));
				}
				if (res.getResponseCode() == -16) {
					callback.onResultOK();
				}
			}
			
		});
		trans.sendRequest();
	}
	

}
