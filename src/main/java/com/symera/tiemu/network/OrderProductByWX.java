/*
 * Creates an order for a product, with 88 in the type-16 header and the ProductOuter serialized
 * into a type-10 header. The qrCode flag fixed at construction decides whether a type-11 header
 * set to 1 is added. On reply code -16, each type-10 header is decoded into a WXOrderInfo and
 * appended to the callback's list before onResultOK. Other codes set errorCode to -1 and fail, and
 * a timeout fails without touching errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.datamodel.WXOrderInfo;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class OrderProductByWX implements ConnectionWorker
{
	private final boolean qrCode;
	private ProductOuter product;
	private GetDataCallBack<WXOrderInfo> callback;

	public OrderProductByWX(boolean qrCode, ProductOuter product, GetDataCallBack<WXOrderInfo> callback)
	{
		super();
		this.qrCode = qrCode;
		this.product = product;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<WXOrderInfo>();
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 88));

		r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(product)));

		// With qrCode false the request has just two headers. With qrCode true the type-11 header
		// follows the product header, the reverse of the Alipay QR variant's order.
		if (qrCode)
			r.addHeader(new TiHeader((byte) 11, 1));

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
						callback.ret.add(TiObjectConverter.getObject(WXOrderInfo.class, h.getValue()));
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
