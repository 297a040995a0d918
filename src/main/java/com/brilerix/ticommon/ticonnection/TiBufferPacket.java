/*
 * One queued outgoing send. It holds either raw bytes or a message that the connection serializes
 * into buffer when the packet reaches the queue head, along with a destination and an optional
 * completion callback.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiMessage;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class TiBufferPacket {
	/**
	 * Null for message packets until processWrite fills it.
	 */
	ByteBuffer buffer;
	SocketAddress address;
	TiMessage message;
	private TiConnection.SendCallback callback;

	public TiBufferPacket(ByteBuffer buffer, SocketAddress address) {
		this.buffer = buffer;
		this.address = address;
	}

	public TiBufferPacket(ByteBuffer buffer, SocketAddress address, TiMessage message) {
		this.buffer = buffer;
		this.address = address;
		this.message = message;
	}

	public TiConnection.SendCallback getCallback() {
		return callback;
	}

	public void setCallback(TiConnection.SendCallback callback) {
		this.callback = callback;
	}
}
