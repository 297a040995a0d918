/*
 * Subscribes to sessions of one game and returns their current GameSession records. The request
 * has a type-7 header with the game id, a type-16 header holding 48, and one type-9 header per id
 * in the array. On code -16, each type-10 header is decoded into the callback's list, and hasmore
 * is set from the presence of a type-9 header, before onResultOK. Other codes set errorCode to -1,
 * and a timeout only calls onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameSession;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class SubscribeWorker implements ConnectionWorker
{
	private int[] ids;
	private GetDataCallBack<GameSession> callback;
	private int gameId;

	public SubscribeWorker(int gameId, int[] ids, GetDataCallBack<GameSession> cb)
	{
		this.gameId = gameId;
		this.ids = ids;
		this.callback = cb;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<GameSession>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 7, gameId));

		r.addHeader(new TiHeader((byte) 16, 48));

		// Ids go out in array order, one header each. An empty array sends no type-9 headers, and
		// a null array throws here before anything is sent.
		for (int id : ids)
		{
			r.addHeader(new TiHeader((byte) 9, id));
		}

		TiTransaction transaction = conn.createTransaction(r);
		transaction.setEvent(new TiEventTransaction()
		{

			@Override
			public void timeOut(TiTransaction arg0)
			{
				callback.onFailed();
			}

			@Override
			public void responseReceived(TiTransaction arg0, TiResponse response)
			{
				if (response.getResponseCode() == -16)
				{
					for (TiHeader h : response.getHeaders((byte) 10))
					{
						callback.ret.add(TiObjectConverter.getObject(GameSession.class, h.getValue()));
					}
					callback.hasmore = response.getHeader((byte) 9) != null;
					callback.onResultOK();
				}
				else
				{
					callback.errorCode = -1;
					callback.onFailed();
				}

			}
		});

		transaction.sendRequest();
	}
}
