/*
 * Runs one selector thread that multiplexes accepted and outgoing TCP channels, plus a pool of
 * TiThreadWorker threads that do the per-connection work. Other threads never register or change
 * keys themselves. They put channels (addChannel), started connects (connect) or keys needing read
 * or write interest (addReadKey, addWriteKey) on concurrent queues and wake the selector. run then
 * alternates processQueues, which applies those queues on the selector thread, with selectLoop,
 * which dispatches ready keys. Dispatch clears the ready interest bit and hands the connection's
 * read, write or connect agent to a worker, so interest must be re-armed through the queues.
 * Pending connects stay in connectTimeouts until they complete or pass their deadline.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TiTcpSocket extends Thread implements SelectorHost
{
	private static final TiTracer															logger				= TiTracer
																																		.create(TiTcpSocket.class);

	/**
	 * Receives accepted connections and connects made without their own listener; it must be set
	 * before the first accepted channel arrives.
	 */
	private TiEventSocket																			eventListener;
	/**
	 * These three are scratch state touched only by the selector thread inside processQueues,
	 * selectLoop and expireConnects.
	 */
	private Iterator<SelectionKey>														keyIterator;
	private SelectionKey																			currentKey;
	private int																								readyCount;
	private TiCleanerThread															_cleaner;

	/**
	 * Seconds; used as each connection's timeout and as the default for connect calls without one.
	 */
	int																								timeoutSeconds;
	private int																								bufferSize;

	/**
	 * Connects started on a worker and waiting to be registered by the selector thread.
	 */
	private ConcurrentLinkedQueue<PendingConnect>							pendingConnects;
	/**
	 * Registered connects waiting for OP_CONNECT; a non-empty queue switches select to a
	 * one-second timeout.
	 */
	private ConcurrentLinkedQueue<PendingConnect>							connectTimeouts;
	private ConcurrentLinkedQueue<SocketChannel>							acceptQueue;
	private ConcurrentLinkedQueue<SelectionKey>								acceptKeys;
	private ConcurrentLinkedQueue<SelectionKey>								readKeys;
	private ConcurrentLinkedQueue<SelectionKey>								writeKeys;
	/**
	 * Workers put themselves here when idle; getWorker takes one out.
	 */
	private LinkedBlockingQueue<TiThreadWorker>							idleWorkers;
	private TiThreadWorker[]												allWorkers;

	private Selector																					selector;
	private volatile boolean																			_running;

	public TiTcpSocket(int threads, int bufferSize, int timeout)
	{
		setPriority(Thread.MAX_PRIORITY);
		setName("TiTcpSocket");

		// This cleaner is handed to every connection, accepted or connected, through setCleanner.
		_cleaner = new TiCleanerThread(timeout);
		_cleaner.setName("TiTcpCleanerThread");
		_cleaner.start();

		this.timeoutSeconds = timeout;
		this.bufferSize = bufferSize;
		pendingConnects = new ConcurrentLinkedQueue<PendingConnect>();
		connectTimeouts = new ConcurrentLinkedQueue<PendingConnect>();

		acceptQueue = new ConcurrentLinkedQueue<SocketChannel>();

		acceptKeys = new ConcurrentLinkedQueue<SelectionKey>();
		readKeys = new ConcurrentLinkedQueue<SelectionKey>();
		writeKeys = new ConcurrentLinkedQueue<SelectionKey>();
		idleWorkers = new LinkedBlockingQueue<TiThreadWorker>();

		// With zero threads the pool is empty, so getWorker always times out and every agent runs
		// on the caller's thread.
		allWorkers = new TiThreadWorker[threads];
		for (int i = 0; i < threads; i++)
		{
			TiThreadWorker worker = new TiThreadWorker(idleWorkers);
			allWorkers[i] = worker;
			worker.setName("TiTcpWorker-" + i);
			worker.start();
		}

		try
		{
			selector = Selector.open();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		_running = true;
		// The selector thread starts from the constructor, so the queues and selector must already
		// exist at this point.
		this.start();
	}

	public void addChannel(SocketChannel channel)
	{
		acceptQueue.add(channel);
		// Wakeup makes a blocked select return so processQueues registers the channel without
		// waiting for other traffic.
		selector.wakeup();
		return;
	}

	public void connect(String address)
	{
		// Only the first two pieces are used: "h:7000" gives host h and port 7000.
		String[] val = address.split(":");
		int port = Integer.parseInt(val[1]);
		connect(val[0], port, timeoutSeconds);
		return;
	}

	public void connect(String address, int timeout)
	{
		String[] val = address.split(":");
		int port = Integer.parseInt(val[1]);
		connect(val[0], port, timeout);
		return;
	}

	public void connect(String host, int port, int timeout)
	{
		connect(host, port, eventListener, timeout);
		return;
	}

	public void connect(String address, TiEventSocket listener)
	{
		String[] val = address.split(":");
		int port = Integer.parseInt(val[1]);
		connect(val[0], port, listener, timeoutSeconds);
		return;
	}

	public void connect(String address, TiEventSocket listener, int timeout)
	{
		String[] val = address.split(":");
		int port = Integer.parseInt(val[1]);
		connect(val[0], port, listener, timeout);
		return;
	}

	public void connect(String host, int port, TiEventSocket listener)
	{
		connect(host, port, listener, timeoutSeconds);
		return;
	}

	/**
	 * Starts a non-blocking connect; the timeout is given in seconds.
	 */
	public void connect(final String host, final int port, final TiEventSocket listener, final int timeout)
	{
		// Channel setup and InetSocketAddress host resolution run on a worker, not on the caller
		// or selector thread.
		runAgent(new TiThreadAgent()
		{
			public void process()
			{
				SocketChannel channel = null;
				try
				{
					channel = SocketChannel.open();
					Socket socket = channel.socket();
					socket.setReceiveBufferSize(bufferSize);
					socket.setSendBufferSize(bufferSize);
					channel.configureBlocking(false);
					channel.socket().setTcpNoDelay(true);

					InetSocketAddress address = new InetSocketAddress(host, port);
					channel.connect(address);
					// The timeout goes in as milliseconds, so 30 seconds becomes 30000.
					PendingConnect connect = new PendingConnect(channel, address, listener, timeout * 1000);

					// Registration has to happen on the selector thread, so the channel is queued
					// and the possibly blocked select is woken.
					pendingConnects.add(connect);
					selector.wakeup();
					return;
				}
				catch (Exception e)
				{
					TiFileUtils.closeQuietly(channel);
					// No TiConnection exists yet at this stage, so the listener is told of the
					// failure with null.
					listener.connectFailed(null);
					e.printStackTrace();
					return;
				}
			}
		});
		return;
	}

	/**
	 * Hands the agent to an idle worker, or runs it on the calling thread if none is free.
	 */
	void runAgent(TiThreadAgent agent)
	{
		TiThreadWorker worker = getWorker();
		if (worker != null)
		{
			worker.setAgentAndWorkingOn(agent);
		}
		else
		{
			// The agent can run on the selector thread itself, which then handles no other keys
			// until it returns.
			agent.process();
		}
		return;
	}

	public void run()
	{
		// Exceptions from one pass are printed and the loop continues, so only dispose ends it.
		while (_running)
		{
			try
			{
				processQueues();
				selectLoop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Shut down: the connections' channels and the selector are closed.
		for (SelectionKey key : selector.keys())
			TiFileUtils.closeQuietly(key.channel());
		TiFileUtils.closeQuietly(selector);
		return;
	}

	private void selectLoop() throws IOException
	{
		// Check for connections that timeout.
		if (connectTimeouts.isEmpty() == true)
		{
			// Get the number of SelectionKeys (ready to be) acted on.
			readyCount = selector.select();
		}
		else
		{
			// Check every second to see if we need to time anyone out...
			readyCount = selector.select(1000);
		}

		// Nothing selected: woken up or timed out, so check pending connects.
		if (readyCount <= 0)
		{
			// Expiry is also checked on a wakeup or a one-second timeout with nothing ready.
			expireConnects();
			return;
		}

		keyIterator = selector.selectedKeys().iterator();

		while (keyIterator.hasNext())
		{
			currentKey = (SelectionKey) keyIterator.next();
			keyIterator.remove();

			// Only one readiness kind is dispatched per key per pass, in the order read, write,
			// connect; a pending write stays in the interest set and is seen on a later select.
			if (currentKey.isValid())
			{
				if (currentKey.isReadable())
				{
					// OP_READ is cleared so the key is not reported again while a worker reads;
					// the read side re-arms it through addReadKey.
					currentKey.interestOps(currentKey.interestOps() & ~SelectionKey.OP_READ);

					TiConnection connection = (TiConnection) currentKey.attachment();
					TiThreadAgent readAgent = connection.getNode();
					runAgent(readAgent);
				}
				else if (currentKey.isWritable())
				{
					currentKey.interestOps(currentKey.interestOps() & ~SelectionKey.OP_WRITE);

					TiConnection connection = (TiConnection) currentKey.attachment();
					TiThreadAgent agent = connection.getWriteAgent();
					runAgent(agent);
				}
				else if (currentKey.isConnectable())
				{
					currentKey.interestOps(currentKey.interestOps() & ~SelectionKey.OP_CONNECT);

					TiConnection connection = (TiConnection) currentKey.attachment();
					// getAgent returns the PendingConnect stored in processQueues; removing it
					// keeps expireConnects from also timing this connect out.
					connectTimeouts.remove((PendingConnect) connection.getAgent());
					currentKey.attach(connection);
					// The connection's connect agent handles both this completion and the expiry
					// path in expireConnects.
					TiThreadAgent agent = connection.getConnectAgent();
					runAgent(agent);
				}
			}
			else
			{
				if (logger.WarnAvailable())
					logger.Warn("KEY CANCELLED. " + currentKey);
				// A key that is no longer valid is cancelled and nothing is dispatched for it.
				currentKey.cancel();
			}
		}
		expireConnects();
		return;
	}

	private void expireConnects()
	{
		Iterator<PendingConnect> it = connectTimeouts.iterator();
		while (it.hasNext())
		{
			PendingConnect connect = it.next();
			// A connect expires only once the clock is strictly past its deadline: a deadline of
			// 5000 is kept at 5000 and expired at 5001.
			if (connect.deadline >= System.currentTimeMillis())
				continue;

			currentKey = connect.key; // remember this is the "key" to us
			// Clearing OP_CONNECT keeps a late completion from being dispatched after the timeout
			// agent has already run.
			currentKey.interestOps(currentKey.interestOps() & ~SelectionKey.OP_CONNECT);
			it.remove();
			TiThreadAgent timeout = connect.connection.getConnectAgent();
			runAgent(timeout);
		}
	}

	private void processQueues() throws Exception
	{
		currentKey = null;

		// Do we have any new SocketChannels to register?
		while (acceptQueue.isEmpty() == false)
		{
			SocketChannel channel = (SocketChannel) acceptQueue.poll();
			// Accepted connections start with OP_READ interest and the connection attached, which
			// selectLoop casts back from the key.
			TiConnection connection = TiConnection.newConnection(channel.socket().getLocalSocketAddress(),
					channel.socket().getRemoteSocketAddress(), timeoutSeconds);
			connection.setChannel(channel);
			connection.initQueues();
			connection.setSocket(this);

			connection.setSelectionKey(channel.register(selector, SelectionKey.OP_READ, connection));

			connection.setCleanner(_cleaner);
			if (logger.InfoAvailable())
				logger.Info("Connection: [" + connection.toString() + "] is Accepted. [ACCEPT]");

			// Accepted connections are reported here on the selector thread, through the shared
			// eventListener.
			eventListener.connected(connection);
		}

		// Do we have any connections needing to connect?
		while (pendingConnects.isEmpty() == false)
		{
			PendingConnect connect = (PendingConnect) pendingConnects.poll();
			SocketChannel channel = connect.channel;

			// An unconnected channel has no remote address yet, so the address saved by connect is
			// set on the connection next.
			TiConnection connection = TiConnection.newConnection(channel.socket().getLocalSocketAddress(),
					channel.socket().getRemoteSocketAddress(), timeoutSeconds);
			connection.setChannel(channel);
			connection.setRemoteAddress(connect.remoteAddress);
			connection.setSocket(this);
			// The PendingConnect is stored as the connection's agent so selectLoop can find and
			// remove it from connectTimeouts.
			connection.setAgent(connect);

			SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT, connection);
			connection.setSelectionKey(key);
			connect.connection = connection;
			connect.key = key;
			// Every queued connect is checked for expiry in selectLoop.
			connectTimeouts.add(connect);
		}

		// Do we have had an asynchronous request for accepting?
		while (acceptKeys.size() > 0)
		{
			currentKey = acceptKeys.poll();
			currentKey.interestOps(currentKey.interestOps() | SelectionKey.OP_ACCEPT);
		}

		// Do we have had an asynchronous request for reading?
		while (readKeys.size() > 0)
		{
			currentKey = readKeys.poll();
			// Keys whose channel has been closed are skipped instead of having interest added.
			if (currentKey.channel().isOpen() == true)
				currentKey.interestOps(currentKey.interestOps() | SelectionKey.OP_READ);
		}

		// Do we have had an asynchronous request for writing?
		while (writeKeys.size() > 0)
		{
			currentKey = writeKeys.poll();
			if (currentKey.channel().isOpen() == true)
				currentKey.interestOps(currentKey.interestOps() | SelectionKey.OP_WRITE);
		}
		return;
	}

	// Methods for SelectorHost

	public void addReadKey(SelectionKey key)
	{
		// Any thread may call this after finishing a read; the wakeup lets processQueues restore
		// OP_READ promptly.
		readKeys.add(key);
		selector.wakeup();
		return;
	}

	public void addWriteKey(SelectionKey key)
	{
		writeKeys.add(key);
		selector.wakeup();
		return;
	}

	public void setEvent(TiEventSocket listener)
	{
		eventListener = listener;
		return;
	}

	void notifyConnected(TiConnection connection, TiEventSocket listener)
	{
		// Connected outgoing connections get the cleaner here; accepted ones already got it in
		// processQueues.
		connection.setCleanner(_cleaner);
		listener.connected(connection);
		return;
	}

	void notifyConnectFailed(TiConnection connection, TiEventSocket listener)
	{
		// A failed connection is disposed before its listener hears of the failure.
		connection.dispose();
		listener.connectFailed(connection);
		return;
	}

	public void dispose()
	{
		// Wakeup makes the selector thread leave its loop and close every registered channel; each
		// worker is told to exit.
		_running = false;
		selector.wakeup();

		for (TiThreadWorker worker : allWorkers)
		{
			worker.exit();
		}
		return;
	}

	public TiThreadWorker getWorker()
	{
		try
		{
			// Waits at most 4000 microseconds (4 ms) for an idle worker and returns null if none
			// frees up, so runAgent falls back to running inline.
			return idleWorkers.poll(4000, TimeUnit.MICROSECONDS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
