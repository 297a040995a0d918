/*
 * Asks the server to create a game session from a game id and a session name. These are sent as
 * headers 7 and 9 of a type-1 request, with header 16 set to 50. Unlike the bind workers, it
 * decodes the reply's body rather than a header into a GameSession. That session becomes the only
 * entry in the callback's ret list before onResultOK.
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

public class CreateSessionWorker implements ConnectionWorker
{
	private int gameId;
	private String sessionName;
	private GetDataCallBack<GameSession> callback;

	public CreateSessionWorker(int gameId, String sessionName, GetDataCallBack<GameSession> callback)
	{
		super();
		this.gameId = gameId;
		this.sessionName = sessionName;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		// Reset before sending so the reply handler adds to an empty list, even if the callback
		// held a result from an earlier call.
		callback.ret = new ArrayList<GameSession>();
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 7, gameId));
		request.addHeader(new TiHeader((byte) 9, sessionName));
		request.addHeader(new TiHeader((byte) 16, 50));
		TiTransaction transaction = conn.createTransaction(request);
		transaction.setEvent(new TiEventTransaction()
		{
			@Override
			public void timeOut(TiTransaction transaction)
			{
				callback.onFailed();
			}

			@Override
			public void responseReceived(TiTransaction transaction, TiResponse response)
			{
				// -16 is the server's success code
				if (response.getResponseCode() == -16)
				{
					GameSession gameSession = TiObjectConverter.getObject(GameSession.class,
							response.getBody().getValue());
					callback.ret.add(gameSession);
					callback.onResultOK();
				}
				else
				{
					// errorCode is set before onFailed so the callback can tell a rejected request
					// from a timeout, which leaves errorCode untouched.
					callback.errorCode = -1;
					callback.onFailed();
				}
			}
		});
		transaction.sendRequest();

	}
}
