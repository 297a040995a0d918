/*
 * Sends a value as an RPC request and, when the send times out or the response code is anything
 * other than OK, writes the request's bytes as hex to the error log. sendLog builds each request
 * with a Time header and a converted body, and one shared static handler serves every transaction
 * it creates.
 */
package com.brilerix.ticommon.tilog;

import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tirouter.TiRouter;
import com.brilerix.ticommon.tirpc.TiRPC;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiLog {
	private static final TiTracer logger = TiTracer.create(TiLog.class);

	public static void sendLog(int methodId, Object obj) {
		TiRequest request = TiRPC.create(methodId);
		request.addHeader(TiHeaderType.Time, System.currentTimeMillis());
		request.setBody(TiObjectConverter.getBytes(obj));

		// The transaction comes from the router looked up with byte -1, and the shared handler is
		// attached before sendRequest is called.
		TiTransaction trx = TiRouter.get((byte) -1).createTransaction(request);
		trx.setEvent(transactionEvent);
		trx.sendRequest();
	}

	private final static TiEventTransaction transactionEvent = new TiEventTransaction() {
		@Override
		public void timeOut(TiTransaction trx) {
			logRequestHex(trx.getRequest());
		}

		@Override
		public void responseReceived(TiTransaction trx, TiResponse response) {
			if (response.getResponseCode() != TiResponseCode.OK) {
				logRequestHex(trx.getRequest());
			}
		}
	};

	private static void logRequestHex(TiRequest request) {
		logger.Error(TiHelperHex.getHexString(request.toBytes()));
	}
}
