/*
 * Receives raw inbound bytes, which bypass message parsing, plus a disconnection notice.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface TiEventStreamReceived {
	public void received(ByteBuffer buffer, TiConnection conn);

	public void disconnected(TiConnection conn);
}
