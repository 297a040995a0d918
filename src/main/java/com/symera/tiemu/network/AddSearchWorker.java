/*
 * Sends one type-1 request with header 16 set to 23 and header 7 set to the game id. No event is
 * attached, so the caller never learns of a reply or a timeout.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;

public class AddSearchWorker implements ConnectionWorker
{
	private int gameId;

	public AddSearchWorker(int gameId)
	{
		this.gameId = gameId;
	}

	@Override
	public void work(TiConnection conn)
	{
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 23));
		request.addHeader(new TiHeader((byte) 7, gameId));
		TiTransaction transaction = conn.createTransaction(request);
		transaction.sendRequest();
	}
}
