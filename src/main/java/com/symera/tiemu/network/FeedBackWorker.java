/*
 * Submits user feedback by serialising a Feedback object into header 10 of a type-111 request
 * whose header 16 is 64. The reply carries no data the code reads, so the callback is typed with a
 * wildcard and its ret list is never set. Only onResultOK or onFailed signals the outcome.
 */
package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.Feedback;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class FeedBackWorker implements ConnectionWorker {
	private Feedback feedback;
	private GetDataCallBack<?> callback;

	public FeedBackWorker(Feedback feedback, GetDataCallBack<?> callback) {
		super();
		this.feedback = feedback;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection connection) {
		TiRequest request = new TiRequest((byte) 111);

		request.addHeader(new TiHeader((byte) 16, 64));
		request.addHeader(new TiHeader((byte) 10, TiObjectConverter
				.getBytes(feedback)));
		TiTransaction transaction = connection.createTransaction(request);
		transaction.setEvent(new TiEventTransaction() {

			// 超时会调用此方法
			@Override
			public void timeOut(TiTransaction transaction) {
				callback.onFailed();
			}

			// 返回
			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				// -16 is the server's success code
				if (response.getResponseCode() == -16) {
					// Nothing is decoded from a successful reply; the response code alone decides
					// which callback method runs.
					callback.onResultOK();
				} else {
					// errorCode becomes -1 only for a rejected reply, so a callback can tell that
					// case from a timeout.
					callback.errorCode = -1;
					callback.onFailed();
				}
			}
		});

		transaction.sendRequest();
	}

}
