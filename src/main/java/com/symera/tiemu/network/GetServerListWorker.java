/*
 * Fetches a list of PlayServerInfo records with one request whose type-16 header holds 59. work
 * resets the callback's list, attaches the reply handler and then sends. A reply with code -16
 * decodes each type-10 header into one entry and calls onResultOK. Any other code sets errorCode
 * to -1 before onFailed, while a timeout calls onFailed without changing errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.PlayServerInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class GetServerListWorker implements ConnectionWorker
{

	private GetDataCallBack<PlayServerInfo> callback;

	public GetServerListWorker(GetDataCallBack<PlayServerInfo> cb)
	{
		this.callback = cb;
	}

	@Override
	public void work(TiConnection conn)
	{
		// A fresh list on every call, so entries from an earlier run on the same callback are
		// dropped.
		callback.ret = new ArrayList<PlayServerInfo>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 59));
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
					// Zero type-10 headers still count as success and give an empty list.
					for (TiHeader h : response.getHeaders((byte) 10))
					{
						callback.ret.add(TiObjectConverter.getObject(PlayServerInfo.class, h.getValue()));
					}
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
