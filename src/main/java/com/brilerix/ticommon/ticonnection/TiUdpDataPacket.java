/*
 * Holds one buffer with its connection, done and fail callbacks, and a tag. isFinished reports
 * whether the buffer has no bytes remaining. clear drops the buffer so isEmpty turns true, after
 * which isFinished throws NullPointerException.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public class TiUdpDataPacket
{
	TiConnection connection;
	ByteBuffer buffer;
	Runnable onDone;
	Runnable onFail;
	String tag;

	public static TiUdpDataPacket create(TiConnection connection, ByteBuffer buffer, Runnable onDone, Runnable onFail, String tag)
	{
		return new TiUdpDataPacket(connection, buffer, onDone, onFail, tag);
	}

	private TiUdpDataPacket(TiConnection connection, ByteBuffer buffer, Runnable onDone, Runnable onFail, String tag)
	{
		this.connection = connection;
		this.buffer = buffer;
		this.onDone = onDone;
		this.onFail = onFail;
		this.tag = tag;
	}

	public boolean isFinished()
	{
		return !buffer.hasRemaining();
	}

	public boolean isEmpty()
	{
		return buffer == null;
	}

	public void clear()
	{
		buffer = null;
	}
}
