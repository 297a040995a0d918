/*
 * Accepts TCP clients on one server channel with its own selector thread, drops blocklisted
 * clients, and hands each accepted socket to a TiSocketThreadReadWrite. The constructor starts
 * that read-write thread and registers for accept events; the owner sets the process manager and
 * then starts this thread. For each client, a setup task runs on the read-write pool: it attaches
 * a processer and timeout, fires the accept event and only then enables reads. dispose stops the
 * loop and the read-write thread; this thread closes the selector and server channel on exit.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class TiSocketThreadListen extends Thread
{
	private static final TiTracer tracer = TiTracer.create(TiSocketThreadListen.class);
	/**
	 * Static, so entries added through any listener block clients on every listener; each key maps
	 * to itself, making the map a set.
	 */
	private static ConcurrentHashMap<Integer, Integer> blackList = new ConcurrentHashMap<Integer, Integer>();

	private ServerSocketChannel serverChannel;
	private InetSocketAddress localAddress;
	private Selector selector;
	private iSocketProcessManager processManager;
	private TiSocketThreadReadWrite readWriteThread;
	private int bufferSize;
	private int timeOut;
	private TiEventSocketAccept acceptEvent;
	private volatile boolean _running;

	TiSocketThreadListen(ServerSocketChannel serverChannel,
						 InetSocketAddress localAddress,
						 int threadPoolSize,
						 int bufferSize,
						 int timeOut,
						 TiEventSocketAccept acceptEvent)
	{
		readWriteThread = new TiSocketThreadReadWrite(localAddress.toString(), threadPoolSize);
		readWriteThread.start();

		this.serverChannel = serverChannel;
		this.localAddress = localAddress;
		this.bufferSize = bufferSize;
		this.timeOut = timeOut;
		this.acceptEvent = acceptEvent;
		_running = true;

		setName("Listen: " + this.localAddress.toString());
		setPriority(Thread.MAX_PRIORITY);

		try
		{
			selector = Selector.open();
			// register needs the channel to be non-blocking, which TiSocketListener sets before
			// constructing this thread.
			this.serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		}
		catch (Exception e1)
		{
			if (tracer.ErrorAvailable())
				tracer.Error(e1);
		}
	}

	void addBlackList(InetAddress remoteAddress)
	{
		if (remoteAddress == null)
			return;
		Integer ipInt = TiUtil.getInt(remoteAddress.getAddress());
		blackList.put(ipInt, ipInt);
	}

	void setProcessManager(iSocketProcessManager processManager)
	{
		this.processManager = processManager;
	}

	@Override
	public void run()
	{
		int keyNumber = 0;
		SocketChannel clientChannel = null;
		while (_running)
		{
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
				tracer.Debug("Listener - SelectedKeys: " + keyNumber + ", RegKeys: " + selector.keys().size());

			if (keyNumber > 0)
			{
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				while (iter.hasNext())
				{
					SelectionKey key = iter.next();
					iter.remove();
					if (key.isAcceptable())
					{
						// Drains every pending client for this readiness: the non-blocking accept
						// returns null when none is left, which ends the loop.
						do
						{
							try
							{
								clientChannel = null;
								clientChannel = serverChannel.accept();
								if (clientChannel != null)
								{
									if (isBlocked(clientChannel))
									{
										clientChannel.close();
										
										if (tracer.WarnAvailable())
											tracer.Warn("Connection: " + clientChannel.socket().getInetAddress().getHostAddress() + " is Blocked. [BLOCK], channel closed.");
										// continue jumps to the while test, where the non-null
										// channel keeps the loop accepting.
										continue;
									}

									clientChannel.configureBlocking(false);
									clientChannel.socket().setTcpNoDelay(true);
									clientChannel.socket().setSendBufferSize(bufferSize);
									clientChannel.socket().setReceiveBufferSize(bufferSize);

									final TiConnection connection = TcpConnection.create(clientChannel, bufferSize);
									connection.sendSuccessCallback = new Runnable()
									{
										@Override
										public void run()
										{
											connection.setProcesser(processManager.get(connection));
											connection.setTimeOut(timeOut);

											if (tracer.InfoAvailable())
												tracer.Info("Connection: " + connection.toString() + " is Accepted. [ACCEPT], connection timeOut: " + timeOut);

											if (acceptEvent != null)
												acceptEvent.accept(connection);
											// Reads are enabled last, so data is dispatched only
											// once the processer and accept event are in place.
											readWriteThread.addReadKey(connection.selectionKey);
										}
									};

									readWriteThread.addNewConnection(connection);
									continue;
								}
							}
							catch (Exception e)
							{
								if (tracer.ErrorAvailable())
									tracer.Error(e);

								if (clientChannel != null && clientChannel.isOpen())
								{
									try
									{
										clientChannel.close();
									}
									catch (IOException e1)
									{
										if (tracer.ErrorAvailable())
											tracer.Error(e1);
									}
									// Nulling the channel ends the accept loop for this key after
									// a failure.
									clientChannel = null;
								}
							}
						}
						while (clientChannel != null);
					}
				}
			}
		}

		try
		{
			selector.close();
			serverChannel.close();
		}
		catch (IOException e)
		{
			if (tracer.ErrorAvailable())
				tracer.Error(e);
		}
	}

	// Blocked if either the exact address or its /24 network is listed.
	private boolean isBlocked(SocketChannel clientChannel)
	{
		int clientAddress = TiUtil.getInt(clientChannel.socket().getInetAddress().getAddress());
		Object o = blackList.get(clientAddress);
		if (o == null)
			o = blackList.get(clientAddress & 0xFFFFFF00);
		if (o != null)
			return true;
		return false;
	}

	void dispose()
	{
		_running = false;
		selector.wakeup();
		readWriteThread.dispose();
	}
}
