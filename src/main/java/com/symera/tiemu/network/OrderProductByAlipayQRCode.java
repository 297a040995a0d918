/*
 * Sends the same request as the plain Alipay order, with 89 in the type-16 header and the
 * serialized ProductOuter in a type-10 header, plus a type-11 header set to 1. On code -16, the
 * reply's type-10 headers are read as plain strings rather than decoded objects and collected in
 * the callback's list. Other codes set errorCode to -1 before onFailed, and a timeout only calls
 * onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ProductOuter;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class OrderProductByAlipayQRCode implements ConnectionWorker
{
	private ProductOuter product;
	private GetDataCallBack<String> callback;

	public OrderProductByAlipayQRCode(ProductOuter product, GetDataCallBack<String> callback)
	{
		this.product = product;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<String>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 89));

		// The type-11 header holding 1 is the only request difference from OrderProductByAlipay,
		// and here it is added before the product header.
		r.addHeader(new TiHeader((byte) 11, 1));
		r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(product)));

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
						callback.ret.add(h.getString());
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
