/*
 * Unbinds the current user by sending a request of type 112 with 2 in its type-16 header. On reply
 * code -16, it marks SymeraUser as not bound and clears its profile, then calls onResultOK. Other
 * codes set errorCode to -1 and fail, and a timeout fails alone.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

public class UnBindWorker implements ConnectionWorker
{

	private GetDataCallBack<SymeraUser> callback;

	public UnBindWorker(GetDataCallBack<SymeraUser> cb)
	{
		this.callback = cb;
	}

	@Override
	public void work(TiConnection conn)
	{
		TiRequest r = new TiRequest((byte) 112);
		r.addHeader(new TiHeader((byte) 16, 2));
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
					// User state changes before the callback runs, so onResultOK already sees the
					// unbound user. No result list is filled.
					SymeraUser.getInstance().setBinded(false);
					SymeraUser.getInstance().clearProfile();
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
