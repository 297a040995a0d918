/*
 * Callback pair reporting whether a connection was established or failed.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocket {
	public void connected(TiConnection conn);

	public void connectFailed(TiConnection conn);
}
