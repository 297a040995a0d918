/*
 * Creates an Alipay order for a product. The ProductOuter is serialized with TiObjectConverter
 * into a type-10 header, sent next to a type-16 header holding 89. On a -16 reply, each type-10
 * header is decoded into an AliPayOrderReq in the callback's list before onResultOK. Other codes
 * set errorCode to -1 and fail, and a timeout fails without setting errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.AliPayOrderReq;
import com.symera.tiemu.datamodel.ProductOuter;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class OrderProductByAlipay implements ConnectionWorker
{
	private ProductOuter product;
	private GetDataCallBack<AliPayOrderReq> callback;

	public OrderProductByAlipay(ProductOuter product, GetDataCallBack<AliPayOrderReq> callback)
	{
		this.product = product;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<AliPayOrderReq>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 89));

		// The product is serialized when work runs, not at construction, so its field values at
		// send time are what go out.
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
					// Every type-10 header becomes one entry, and none still counts as success
					// with an empty list.
					for (TiHeader h : response.getHeaders((byte) 10))
					{
						callback.ret.add(TiObjectConverter.getObject(AliPayOrderReq.class, h.getValue()));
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
