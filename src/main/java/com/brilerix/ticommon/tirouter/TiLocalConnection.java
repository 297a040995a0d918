/*
 * Keeps transactions in-process: requests are queued on a worker pool that passes them to a
 * registered received-handler, and responses go straight back to the transaction on the calling
 * thread. Socket-level overrides are inert: always connected, no data received or sent, no
 * selection key. setEvent must be called before the first request.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiThreadReadWriteInterface;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class TiLocalConnection extends TiConnection {
	/**
	 * Built with this connection and registered through setProcesser in the constructor, then
	 * released in dispose.
	 */
	private TiTransactionProcesser processor = new TiTransactionProcesser(this);
	private TiTransactionReceived _event;
	private TiThreadPool m_threadPool;
	private String _serviceName;
	
	public TiLocalConnection(String serviceName, int threadCount) {
		_serviceName = serviceName;
		setProcesser(processor);
		// Requests run on these threadCount workers, so handlers may run concurrently.
		m_threadPool = TiThreadPool.create("LocalConn", threadCount);
	}

	public void setEvent(TiTransactionReceived event) {
		_event = event;
	}

	@Override
	public boolean sendRequest(final TiTransaction transaction, TiRequest request, final Runnable onSuccess, final Runnable onFailure, String caller) {
		// A non-null caller is always logged; otherwise the message is built only when info
		// tracing is enabled.
		if (caller != null)
			tracer.Info("Local " + _serviceName + ", Conn: " + this + ", \r\n" + caller); 
		else if (tracer.InfoAvailable())
			tracer.Info("Local " + _serviceName + ", Conn: " + this); 
		
		// Hand the transaction to the local handler on the pool instead of the network
		m_threadPool.addTask(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread and dereferences _event without a check.
				_event.transactionCreated(TiLocalConnection.this, transaction);
				// onSuccess runs only after the handler returns; onFailure is never called here.
				if (onSuccess != null) onSuccess.run();
			}
		});
		// True means the task was queued, not that the handler has run.
		return true;
	}
	
	@Override
	public boolean sendResponse(final TiTransaction transaction, TiResponse response, Runnable onSuccess, Runnable onFailure, String caller) {
		if (caller != null)
			tracer.Info("Local " + _serviceName + ", Conn: " + this + ", \r\n" + caller); 
		else if (tracer.InfoAvailable())
			tracer.Info("Local " + _serviceName + ": -x, Conn: " + this); 

		// Delivered synchronously on the caller's thread, unlike requests.
		transaction.receiveResponse(response);
		if (onSuccess != null) onSuccess.run();

		return true;
	}
	
	@Override
	public String toString() {
		return "@Local - " + _serviceName;
	}

	public void dispose() {
		// The processor is disposed before the pool that feeds it.
		processor.dispose(this);
		m_threadPool.dispose();
	}
	
	@Override
	protected void readRemoteClosed(int error) { }
	@Override
	public boolean isConnected() { return true; }
	@Override
	protected boolean receive(ByteBuffer buffer) {return false; }
	@Override
	protected void closeConnection(boolean errorOccured) { return; }
	@Override
	public boolean sendBuffer(ByteBuffer buffer, Runnable onSuccess, Runnable onFailure,String caller) { return false; }
	public void recvRequest(TiRequest request) { }
	public void recvResponse(TiResponse response) { }
	@Override
	protected SelectionKey register(TiThreadReadWriteInterface instance, Selector selector, int ops) { return null; }
}
