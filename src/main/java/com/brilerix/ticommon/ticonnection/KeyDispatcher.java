/*
 * Receives selection keys to be read or written, and exposes an associated worker.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

interface KeyDispatcher
{
	public void addReadKey(SelectionKey key);
	public void addWriteKey(SelectionKey key);
	public TiThreadWorker getWorker();

}
