/*
 * Starts one TiSocketThreadConnect in its constructor and hands it a new TiConnector on every
 * connect call. The constructor turns its timeout from seconds into milliseconds for the thread.
 * Each connect call also sets its own per-connector timeout, which defaults to 15 seconds.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

public class TiSocketConnector {
	private static final TiTracer tracer = TiTracer.create(TiSocketConnector.class);

	private int poolSize;
	private int bufferSize;
	private int timeoutMillis;
	private TiSocketThreadConnect connectThread;

	public TiSocketConnector(int poolSize, int bufferSize, int timeoutSeconds) {
		this(new TiTransactionProcessManager(), poolSize, bufferSize, timeoutSeconds);
	}

	public TiSocketConnector(iSocketProcessManager processManager, int poolSize, int bufferSize, int timeoutSeconds) {
		this.poolSize = poolSize;
		this.bufferSize = bufferSize;
		this.timeoutMillis = timeoutSeconds * 1000;

		// In a constructor this field is always still null, so the thread is always created and
		// started.
		if (connectThread == null) {
			connectThread = new TiSocketThreadConnect(processManager, this.poolSize, bufferSize, this.timeoutMillis);
			connectThread.start();
		}
	}

	public TiConnector connect(String connectString, TiEventSocketConnect event) {
		return connect(connectString, 15, event);
	}

	public TiConnector connect(String connectString, int timeOutSeconds, TiEventSocketConnect event) {
		// Expects "host:port"; a string with no colon throws ArrayIndexOutOfBoundsException, and a
		// non-numeric port throws NumberFormatException.
		String[] con = connectString.split(":");
		return connect(con[0], Integer.parseInt(con[1]), bufferSize, timeOutSeconds, event);
	}

	public TiConnector connect(String host, int port, int timeOutSeconds, TiEventSocketConnect event) {
		return connect(host, port, bufferSize, timeOutSeconds, event);
	}

	public TiConnector connect(String host, int port, int bufferSize, int timeOutSeconds, TiEventSocketConnect event) {

		TiConnector connector = new TiConnector(host, port, bufferSize, event);
		// The int product overflows for timeouts above 2147483 seconds.
		connector.setTimeOut(timeOutSeconds * 1000);
		connectThread.addConnector(connector);

		if (tracer.InfoAvailable()) {
			tracer.Info("TiConnector connect to: @R/" + host + ":" + port + ", timeout: " + timeOutSeconds);
		}

		// Returned so the caller can call stopConnect before the outcome arrives.
		return connector;
	}

	public void dispose() {
		if (connectThread != null) {
			connectThread.dispose();
		}
	}
}
