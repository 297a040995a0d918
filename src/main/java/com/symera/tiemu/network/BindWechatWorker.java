/*
 * Binds the current account to WeChat by serialising a BindWXModel into header 10 of a type-112
 * request whose header 16 is 1. It differs from the QQ binding only in that value and that model.
 * A success reply's header 10 is decoded as a SymeraUser, added to the callback's ret list, and
 * merged into the persisted singleton. Other codes, or a timeout, call onFailed.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.BindWXModel;
import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class BindWechatWorker implements ConnectionWorker
{
	private BindWXModel bindWXModel;
	private GetDataCallBack<SymeraUser> callback;

	public BindWechatWorker(BindWXModel bindWXModel, GetDataCallBack<SymeraUser> callback)
	{
		this.bindWXModel = bindWXModel;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection conn)
	{
		callback.ret = new ArrayList<SymeraUser>();
		TiRequest request = new TiRequest((byte) 112);
		request.addHeader(new TiHeader((byte) 16, 1));
		request.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(bindWXModel)));
		TiTransaction transaction = conn.createTransaction(request);
		transaction.setEvent(new TiEventTransaction()
		{
			@Override
			public void timeOut(TiTransaction transaction)
			{
				// A timeout leaves errorCode as it was, whereas a rejected reply sets it to -1
				// first, so the callback can tell the two apart.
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
					// The bound flag and the copied fields must be in place before saveUser(true)
					// runs, or the saved user would lack them when onResultOK fires.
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
