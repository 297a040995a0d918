/*
 * Callbacks a connection makes for each incoming request and on disposal.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventReceived {
	public void transactionCreated(TiConnection conn, TiTransaction trans);

	public void disconnected(TiConnection conn);
}
