/*
 * Lets connections ask the selector thread to re-arm read or write interest, and borrow a worker.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

interface SelectorHost {

	void addReadKey(SelectionKey key);
	void addWriteKey(SelectionKey key);
	
	TiThreadWorker getWorker();
}
