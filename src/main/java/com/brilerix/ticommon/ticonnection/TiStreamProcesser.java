/*
 * Adapts a connection's socket callbacks to a TiStreamEvent: read forwards each buffer to
 * received, and disconnection goes to disconnected. dispose returns this instance to its manager's
 * pool. setEvent must come before any read, which does not check for a null event.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public class TiStreamProcesser implements iSocketProcesser
{
	private TiStreamProcessManager processManager;
	private TiStreamEvent event;

	public TiStreamProcesser(TiStreamProcessManager processManager, TiConnection mConnection)
	{
		this.processManager = processManager;
	}

	@Override
	public void setEvent(Object event)
	{
		this.event = (TiStreamEvent) event;
	}

	@Override
	public void read(TiConnection connection, ByteBuffer readBuffer)
	{
		event.received(connection, readBuffer);
	}

	@Override
	public void dispose(TiConnection connection)
	{
		processManager.put(this);
	}

	@Override
	public void onDisconnected(TiConnection connection)
	{
		if (event != null)
			event.disconnected(connection);
	}
}
