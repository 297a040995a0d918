/*
 * Runs one selector thread that multiplexes I/O readiness for many connections and hands the work
 * to a thread pool. Other threads feed it through three queues: new connections to register, and
 * keys that need read or write interest. Each pass applies the queues, then selects and dispatches
 * ready keys as pool tasks. dispose stops the loop and the pool, and the selector is closed on
 * this thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadReadWrite extends Thread implements TiThreadReadWriteInterface
{
	private static final TiTracer tracer = TiTracer.create(TiSocketThreadReadWrite.class);

	private Selector selector;
	private ConcurrentLinkedQueue<TiConnection> newConnections = new ConcurrentLinkedQueue<TiConnection>();
	private ConcurrentLinkedQueue<SelectionKey> readKeys = new ConcurrentLinkedQueue<SelectionKey>();
	private ConcurrentLinkedQueue<SelectionKey> writeKeys = new ConcurrentLinkedQueue<SelectionKey>();
	private TiThreadPool taskPool;
	private volatile boolean _running;

	TiSocketThreadReadWrite(String key, int threadPoolSize)
	{
		setName("RW: " + key);
		setPriority(Thread.MAX_PRIORITY);
		_running = true;
		taskPool = TiThreadPool.create("RW: " + key, threadPoolSize);
	}

	void addTask(Runnable task)
	{
		taskPool.addTask(task);
	}

	@Override
	public void addNewConnection(TiConnection connection)
	{
		newConnections.add(connection);
		selector.wakeup();
	}

	@Override
	public void addReadKey(SelectionKey key)
	{
		readKeys.add(key);
		selector.wakeup();
	}

	@Override
	public void addWriteKey(SelectionKey key)
	{
		writeKeys.add(key);
		selector.wakeup();
	}

	@Override
	public void run()
	{
		try
		{
			selector = Selector.open();
		}
		catch (IOException e)
		{
			if (tracer.ErrorAvailable())
				tracer.Error(e);
			return;
		}

		while (_running)
		{
			try
			{
				TiConnection connection;
				while (!newConnections.isEmpty())
				{
					connection = newConnections.poll();
					// Registered with no interest ops, so no event fires until the setup callback
					// asks for reads.
					connection.register(this, selector, 0).attach(connection);
					Runnable task = connection.sendSuccessCallback;
					// The callback is cleared so it runs once, on the pool.
					connection.sendSuccessCallback = null;
					taskPool.addTask(task);
				}

				SelectionKey key;
				while (!readKeys.isEmpty())
				{
					key = readKeys.poll();
					// Keys cancelled or closed since they were queued are skipped.
					if (key.isValid())
						key.interestOps(key.interestOps() | SelectionKey.OP_READ);
				}

				while (!writeKeys.isEmpty())
				{
					key = writeKeys.poll();
					if (key.isValid())
						key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
				}

				if (selector.select() > 0)
				{
					Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
					while (iter.hasNext())
					{
						key = iter.next();
						iter.remove();

						if (key.isValid())
						{
							if (key.isReadable())
							{
								// Clearing the interest bit before dispatch stops select from
								// reporting the same readiness while the pool task runs; the bit
								// returns only through addReadKey or addWriteKey.
								key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
								taskPool.addTask(((TiConnection) key.attachment()).sendDoneCallback);
							}
							else if (key.isWritable())
							{
								key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
								taskPool.addTask(((TiConnection) key.attachment()).sendFailCallback);
							}
						}
						else
						{
							if (tracer.WarnAvailable())
								tracer.Warn("KEY CANCELLED. " + key);
							key.cancel();
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception in one pass is logged and the loop continues.
				if (tracer.ErrorAvailable())
					tracer.Error(e);
			}
		}

		try
		{
			selector.close();
		}
		catch (IOException e)
		{
			if (tracer.ErrorAvailable())
				tracer.Error(e);
		}
	}

	void dispose()
	{
		_running = false;
		taskPool.dispose();
		selector.wakeup();
	}
}
