/*
 * Outcome listener for a connect: connected passes the TiConnection, and connectFailed gives no
 * detail.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketConnect {
	public void connected(TiConnection connection);	
	public void connectFailed();
}
