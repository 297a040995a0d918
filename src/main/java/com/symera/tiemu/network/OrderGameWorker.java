/*
 * Places an order for a game, reports the result as one display string and updates the stored
 * user. The request carries 80 in a type-16 header, the game id in a type-7 header and the order
 * id in a type-9 header. A -16 reply updates SymeraUser, then builds the same free-or-days text as
 * the order check. A refusal passes the type-9 value as errorCode, or -1 when that header is
 * absent. A timeout calls onFailed without setting errorCode.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.OrderInner;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class OrderGameWorker implements ConnectionWorker
{
	private GetDataCallBack<String> callback;
	private int gameId, orderId;

	public OrderGameWorker(int gameId, int orderId, GetDataCallBack<String> callback)
	{
		this.gameId = gameId;
		this.orderId = orderId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		// Cleared first so the callback's list holds only this order's text.
		callback.ret = new ArrayList<String>();

		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 80));
		r.addHeader(new TiHeader((byte) 7, gameId));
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
					// On success the type-9 header holds the user's point count, which is saved
					// through SymeraUser.saveUser before the callback runs.
					SymeraUser.getInstance().point = response.getHeader((byte) 9).getInt();
					SymeraUser.saveUser(true);
					// An absent type-10 header means no OrderInner came back, and that case is
					// shown as the unlock_free text.
					TiHeader h = response.getHeader((byte) 10);
					if (h == null)
					{
						callback.ret.add(TiEmuApplication.getInstance().getString(R.string.unlock_free));
					}
					else
					{
						OrderInner order = TiObjectConverter.getObject(OrderInner.class, h.getValue());
						// Integer days are rounded down, then one is added. For example, 36 hours
						// in milliseconds gives 1 + 1 = 2.
						int days = (int) (order.expiretime / (24 * 3600 * 1000L) + 1);
						callback.ret.add(TiEmuApplication.getInstance().getString(R.string.unlock_left) + days + TiEmuApplication.getInstance().getString(R.string.unlock_days));
					}
					callback.onResultOK();
				}
				else
				{
					// a refusal carries the CommonErrorCode in the type-9 header
					callback.errorCode = response.getHeader((byte) 9) == null ? -1 : response.getHeader((byte) 9).getInt();
					callback.onFailed();
				}
			}
		});

		transaction.sendRequest();
	}
}
