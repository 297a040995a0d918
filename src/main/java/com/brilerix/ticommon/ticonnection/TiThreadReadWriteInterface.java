/*
 * Queues a read-write thread accepts: new connections to register, and keys to arm for read or
 * write.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

public interface TiThreadReadWriteInterface
{
	void addNewConnection(TiConnection connection);

	void addReadKey(SelectionKey key);

	void addWriteKey(SelectionKey key);
}
