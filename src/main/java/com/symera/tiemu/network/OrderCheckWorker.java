/*
 * Queries one order by id and turns the reply into a single display string for the callback. The
 * request carries 81 in its type-16 header and the order id in a type-9 header. On code -16, a
 * missing type-10 header yields the unlock_free text. Otherwise the decoded OrderInner's
 * expiretime becomes a day count placed between the unlock_left and unlock_days texts. Other codes
 * set errorCode to -1, and a timeout just calls onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.OrderInner;
import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class OrderCheckWorker implements ConnectionWorker
{
	private GetDataCallBack<String> callback;
	private int orderId;

	public OrderCheckWorker(int orderId, GetDataCallBack<String> callback)
	{
		this.orderId = orderId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<String>();

		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 81));
		r.addHeader(new TiHeader((byte) 9, orderId));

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
					TiHeader h = response.getHeader((byte) 10);
					if (h == null)
					{
						// A reply with no order record is reported as the free text rather than as
						// a failure.
						callback.ret.add(TiEmuApplication.getInstance().getString(R.string.unlock_free));
					}
					else
					{
						OrderInner order = TiObjectConverter.getObject(OrderInner.class, h.getValue());
						// Whole days of 86,400,000 ms are counted with truncation, then one is
						// added. An expiretime of 129,600,000 (36 hours) gives 1 + 1 = 2, and any
						// value below one day gives 1.
						int days = (int) (order.expiretime / (24 * 3600 * 1000L) + 1);
						callback.ret.add(TiEmuApplication.getInstance().getString(R.string.unlock_left) + days + TiEmuApplication.getInstance().getString(R.string.unlock_days));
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
