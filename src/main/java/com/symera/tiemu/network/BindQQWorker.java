/*
 * Binds the current account to QQ by serialising a BindQQModel into header 10 of a type-112
 * request whose header 16 is 3. On the success code, the returned user is decoded, merged into the
 * SymeraUser singleton, saved, and handed to the callback through its ret list. Any other code, or
 * a timeout, ends in onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.BindQQModel;
import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class BindQQWorker implements ConnectionWorker
{
	private BindQQModel bindQQModel;
	private GetDataCallBack<SymeraUser> callback;

	public BindQQWorker(BindQQModel bindQQModel, GetDataCallBack<SymeraUser> callback)
	{
		this.bindQQModel = bindQQModel;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		// A fresh list replaces any earlier result, so the callback sees only this call's user
		// even when the callback object is reused.
		callback.ret = new ArrayList<SymeraUser>();
		TiRequest request = new TiRequest((byte) 112);
		request.addHeader(new TiHeader((byte) 16, 3));
		request.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(bindQQModel)));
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
					SymeraUser symeraUser = TiObjectConverter.getObject(SymeraUser.class,
							response.getHeader((byte) 10).getValue());
					callback.ret.add(symeraUser);
					// The singleton is flagged as bound and filled from the reply before saveUser
					// and onResultOK run. That way both the saved state and whatever the callback
					// reads already show the new binding.
					SymeraUser.getInstance().setBinded(true);
					SymeraUser.getInstance().copyInfo(symeraUser);
					SymeraUser.getInstance();
					SymeraUser.saveUser(true);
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
