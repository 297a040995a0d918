/*
 * Runs a keyword search for GameInfo records over a TiConnection, one page per request, and fills
 * a GetDataCallBack with the results. work resets callback.ret, builds the request from the
 * keyword and the optional page, registers the handlers and sends. Code -13 only appends items;
 * code -16 appends, sets hasmore from the reply and reports success; any other code or a timeout
 * calls onFailed.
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

class GameInfoByKeywordFetcher implements ConnectionWorker{

	private GetDataCallBack<GameInfo> callback;
	private String keyword;
	private int page;
	
	GameInfoByKeywordFetcher(String keyword, int page, GetDataCallBack<GameInfo> callback){
		this.page = page;
		this.keyword = keyword;
		this.callback = callback;
	}
	
	@Override
	public void work(TiConnection conn) {
		
		callback.ret = new ArrayList<GameInfo>();
		TiRequest req = new TiRequest((byte) 1);

		req.addHeader(new TiHeader((byte) 16, 21));
		req.addHeader(new TiHeader((byte) 7, keyword));
		// A page of 0 or below adds no page header, so the request carries only the keyword.
		if(page>0){
			req.addHeader(new TiHeader((byte) 9, page));
		}
		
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
					// hasmore is true exactly when the final reply has a header keyed 9, and that
					// header's value is not read here.
					TiHeader h = res.getHeader((byte) 9);
					callback.hasmore = (h!=null);
					callback.onResultOK();
				}
				
			}
			
		});
		trans.sendRequest();
	}

}
