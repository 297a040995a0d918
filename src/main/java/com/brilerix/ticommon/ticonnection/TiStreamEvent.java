/*
 * Callbacks a stream processer forwards: data received on a connection, and its disconnection.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface TiStreamEvent
{
	void disconnected(TiConnection connection);
	void received(TiConnection connection, ByteBuffer buffer);
}
