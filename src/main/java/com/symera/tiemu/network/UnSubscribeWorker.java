/*
 * Sends a one-way unsubscribe request for a game, with the game id in a type-7 header and 49 in a
 * type-16 header.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;

public class UnSubscribeWorker implements ConnectionWorker
{
	private int gameId;

	public UnSubscribeWorker(int gameId)
	{
		this.gameId = gameId;
	}

	@Override
	public void work(TiConnection conn)
	{
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 7, gameId));

		r.addHeader(new TiHeader((byte) 16, 49));

		// No event is attached, so the reply and any timeout go unobserved.
		conn.createTransaction(r).sendRequest();
	}
}
