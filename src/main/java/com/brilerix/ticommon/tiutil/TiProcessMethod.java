/*
 * Routes connection events: on connect it registers itself as the connection's event sink, and
 * each new transaction goes to a handler indexed by the request's method number. Disconnects go to
 * an optional handler.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public class TiProcessMethod implements TiEventReceived, TiEventSocket{
	private TiProcessInterface methodHandlers[] = null;
	private TiProcessInterface disconnectedHandler = null;

	public TiProcessMethod(TiProcessInterface handlers[]){
		this.methodHandlers = handlers;
	}

	public void setOnDisconnected(TiProcessInterface handler){
		this.disconnectedHandler = handler;
	}

	@Override
	public void connected(TiConnection conn) {
		conn.setEvent(this);
	}

	@Override
	public void connectFailed(TiConnection conn) {}

	@Override
	public void transactionCreated(TiConnection conn, TiTransaction ta) {
		// Method 0, numbers outside the array and empty slots are ignored.
		if ((ta.getRequest().getMethod() > 0) && (ta.getRequest().getMethod() < methodHandlers.length) && (this.methodHandlers[ta.getRequest().getMethod()] != null)) {
			this.methodHandlers[ta.getRequest().getMethod()].process(conn, ta);
		}
	}

	@Override
	public void disconnected(TiConnection conn) {
		if(disconnectedHandler!=null){
			// The handler receives a null transaction, so it must not dereference it.
			disconnectedHandler.process(conn, null);
		}
	}

}
