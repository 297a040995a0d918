/*
 * Loads ShareContent items with a request whose type-16 header holds 30. The reply may arrive as
 * several responses on one transaction. Responses coded -13 and -16 both append decoded type-10
 * headers to the callback's list. Only -16 sets hasmore and calls onResultOK. Any other code sets
 * errorCode to -1 and fails, and a timeout fails without changing errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ShareContent;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class GetShareContentByTypeWorker implements ConnectionWorker
{
	private GetDataCallBack<ShareContent> callback;

	public GetShareContentByTypeWorker(GetDataCallBack<ShareContent> cb)
	{
		this.callback = cb;
	}

	@Override
	public void work(TiConnection conn)
	{
		// Reset before sending, because each -13 response keeps adding to this same list until the
		// -16 response arrives.
		callback.ret = new ArrayList<ShareContent>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 30));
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
				if (response.getResponseCode() == -16 || response.getResponseCode() == -13)
				{
					for (TiHeader h : response.getHeaders((byte) 10))
					{
						callback.ret.add(TiObjectConverter.getObject(ShareContent.class, h.getValue()));
					}
					// only the final response completes the request
					if (response.getResponseCode() == -16)
					{
						// hasmore is true whenever the final response carries a type-9 header,
						// whatever value it holds.
						callback.hasmore = response.getHeader((byte) 9) != null;
						callback.onResultOK();
					}
					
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
