/*
 * Dispatches a transaction to a handler chosen by the request's event number, and is itself a
 * TiProcessInterface, so dispatchers can be nested.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public class TiProcessEvent implements TiProcessInterface {
	private TiProcessInterface handlers[] = null;
	private TiProcessInterface defaultHandler = null;
	
	public TiProcessEvent(TiProcessInterface handlers[]){
		this.handlers = handlers;
	}

	public TiProcessEvent(TiProcessInterface handlers[], TiProcessInterface defaultHandler){
		this.handlers = handlers;
		this.defaultHandler = defaultHandler;
	}
	
	public void setDefault(TiProcessInterface defaultHandler) {
		this.defaultHandler = defaultHandler;
	}
	@Override
	public void process(TiConnection conn, TiTransaction ta) {
		int event = ta.getRequest().getEvent();
		// Negative events go to the default handler if one is set; event 0, events past the array
		// and empty slots are dropped silently, e.g. event 3 with a three-slot array does nothing.
		if (event < 0) {
			if (this.defaultHandler != null) {
				this.defaultHandler.process(conn, ta);
			}
		} else if ((event > 0) && (event < this.handlers.length) && (this.handlers[event] != null)) {
			this.handlers[event].process(conn, ta);
		}
	}
}
