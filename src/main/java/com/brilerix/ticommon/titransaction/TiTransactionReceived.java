/*
 * Listener told of each incoming request's new transaction and of a connection's disconnect.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;

public interface TiTransactionReceived {
	void transactionCreated(TiConnection connection, TiTransaction transaction);
	void disconnected(TiConnection connection);
}
