/*
 * Runs outgoing TCP connects on its own selector thread and, once a socket connects, hands it to a
 * TiSocketThreadReadWrite for I/O. Other threads enqueue connectors with addConnector. The loop
 * registers them, waits for connect readiness, and then either builds a connection or queues the
 * connector's connectFailed task on the read-write pool. The constructor starts the read-write
 * thread, but the caller must start this one. dispose stops both, and the selector is closed on
 * this thread as the loop ends.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadConnect extends Thread
{
	private static final TiTracer tracer = TiTracer.create(TiSocketThreadConnect.class);

	private iSocketProcessManager processManager;
	private TiSocketThreadReadWrite readWriteThread;
	private ConcurrentLinkedQueue<TiConnector> pendingConnectors = new ConcurrentLinkedQueue<TiConnector>();
	private Selector selector;
	private int bufferSize;
	private int timeOut;
	private volatile boolean _running;

	TiSocketThreadConnect(iSocketProcessManager processManager,
						  int threadPoolSize,
						  int bufferSize,
						  int timeOut)
	{
		readWriteThread = new TiSocketThreadReadWrite("TiConnector", threadPoolSize);
		readWriteThread.start();

		_running = true;
		this.processManager = processManager;
		this.bufferSize = bufferSize;
		this.timeOut = timeOut;

		setName("TiConnector");
		setPriority(Thread.MAX_PRIORITY);

		try
		{
			selector = Selector.open();
		}
		catch (Exception e)
		{
			if (tracer.ErrorAvailable())
				tracer.Error(e);
		}
	}

	void addConnector(final TiConnector connector)
	{
		pendingConnectors.add(connector);
		// Registration happens on this thread, so wakeup breaks the blocking select and lets the
		// loop drain the queue.
		selector.wakeup();
	}

	@Override
	public void run()
	{
		TiConnector connector = null;
		int keyNumber = 0;
		while (_running)
		{
			while ((connector = pendingConnectors.poll()) != null)
			{
				try
				{
					// The returned key carries the connector so readiness events can find it
					// again.
					connector.connect(selector).attach(connector);
				}
				catch (Exception e)
				{
					if (tracer.WarnAvailable())
						tracer.Warn("TiConnector Connect Error, " + e.getLocalizedMessage() + ", connector: " + connector);

					// A connector that cannot register is cancelled, and its failure task runs on
					// the pool rather than on this thread.
					connector.cancelConnect();
					readWriteThread.addTask(connector.connectFailed);
				}
			}

			try
			{
				keyNumber = selector.select();
			}
			catch (Exception e)
			{
				if (tracer.ErrorAvailable())
					tracer.Error(e);
			}
			if (tracer.DebugAvailable())
				tracer.Debug("Connector - SelectedKeys: " + keyNumber + ", RegKeys: " + selector.keys().size());

			if (keyNumber > 0)
			{
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				while (iter.hasNext())
				{
					SelectionKey key = iter.next();
					connector = (TiConnector) key.attachment();
					iter.remove();

					try
					{
						if (key.isConnectable())
						{
							SocketChannel channel = (SocketChannel) key.channel();
							if (channel.finishConnect())
							{
								connector.finishConnect();

								final TiConnection connection = TcpConnection.create(channel, bufferSize);
								final TiConnector attachment = connector;
								// Runs on the pool after the read-write thread has registered the
								// connection; it attaches a processer and timeout before asking
								// for read interest, so no read event is dispatched before the
								// connection is ready.
								connection.sendSuccessCallback = new Runnable()
								{
									@Override
									public void run()
									{
										connection.setProcesser(processManager.get(connection));
										connection.setTimeOut(timeOut);

										if (tracer.InfoAvailable())
											tracer.Info("Connection: " + connection.toString() + " is Connected. [CONNECT], connection timeOut: " + timeOut);

										attachment.connected(connection);
										readWriteThread.addReadKey(connection.selectionKey);
									}
								};

								// The connect key is cancelled because the read-write thread
								// registers the channel on its own selector; continue skips the
								// failure steps below.
								key.cancel();
								readWriteThread.addNewConnection(connection);
								continue;
							}

							if (tracer.InfoAvailable())
								tracer.Info("Connect to: " + connector + " is Failed. [CONNECT]");
						}
					}
					catch (IOException e)
					{
						if (tracer.InfoAvailable())
							tracer.Info("Connect to: " + connector + " is Failed. [CONNECT], " + e.getLocalizedMessage());
					}
					catch (Exception e)
					{
						if (tracer.ErrorAvailable())
							tracer.Error(e);
					}

					// Reached when the key was not connectable, finishConnect returned false, or
					// an exception occurred.
					key.cancel();
					connector.cancelConnect();
					readWriteThread.addTask(connector.connectFailed);
				}
			}
		}

		try
		{
			selector.close();
		}
		catch (IOException e)
		{
			if (tracer.InfoAvailable())
				tracer.Info("_selector.close(), " + connector + " is Failed. [CONNECT], " + e.toString());
		}
	}

	public void dispose()
	{
		_running = false;
		selector.wakeup();
		readWriteThread.dispose();
	}
}
