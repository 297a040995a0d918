/*
 * Requests a single string with a type-16 header holding 33 and hands it to the callback as its
 * only list element. Reply code -16 is success. Other codes set errorCode to -1 before onFailed,
 * and a timeout calls onFailed alone.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

public class GetWXAuthQRCodeWorker implements ConnectionWorker
{
	private final GetDataCallBack<String> callback;

	public GetWXAuthQRCodeWorker(GetDataCallBack<String> callback)
	{
		super();
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		// A list is used even though this worker adds at most one string, because the callback
		// reports results as a list.
		callback.ret = new ArrayList<String>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 33));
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
					// One type-10 header is fetched through getHeader and read as text rather than
					// as a decoded object.
					TiHeader h = response.getHeader((byte) 10);
					callback.ret.add(h.getString());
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
