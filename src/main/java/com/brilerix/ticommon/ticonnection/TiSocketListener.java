/*
 * Opens a non-blocking TCP server channel for a local address and hands it to a
 * TiSocketThreadListen, which accepts clients. Pool size, buffer size and timeout are fixed at
 * construction. The process manager and default accept event are read on each listen call, so set
 * them first. Every listen overload ends in the InetSocketAddress version, and a new call replaces
 * the running listen thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class TiSocketListener
{
	private static final TiTracer tracer = TiTracer.create(TiSocketListener.class);

	private TiEventSocketAccept acceptEvent;
	private iSocketProcessManager processManager;

	private int threadPoolSize;
	private int bufferSize;
	private int timeOut;

	private TiSocketThreadListen listenThread;

	public TiSocketListener(int threadPoolSize, int bufferSize, int timeOut)
	{
		this.threadPoolSize = threadPoolSize;
		this.bufferSize = bufferSize;
		// Scaled by 1000 before being passed down, so 30 becomes 30000; inputs above 2147483
		// overflow int.
		this.timeOut = timeOut * 1000;
	}

	public void setProcessManager(iSocketProcessManager processManager)
	{
		this.processManager = processManager;
	}

	public void setEvent(TiEventSocketAccept acceptEvent)
	{
		this.acceptEvent = acceptEvent;
	}

	public void listen(int port, int backlog)
	{
		listen(port, backlog, acceptEvent);
	}

	public void listen(String hostPort, int backlog)
	{
		listen(hostPort, backlog, acceptEvent);
	}

	public void listen(int port, int backlog, TiEventSocketAccept onAccept)
	{
		// Binds on all IPv4 interfaces.
		listen("0.0.0.0", port, backlog, onAccept);
	}

	public void listen(String hostPort, int backlog, TiEventSocketAccept onAccept)
	{
		String[] hp = hostPort.split(":");
		listen(new InetSocketAddress(hp[0], Integer.valueOf(hp[1])), backlog, onAccept);
	}

	public void listen(String host, int port, int backlog, TiEventSocketAccept onAccept)
	{
		listen(new InetSocketAddress(host, port), backlog, onAccept);
	}

	public void listen(InetSocketAddress localAddress, int backlog, TiEventSocketAccept onAccept)
	{
		ServerSocketChannel serverChannel = null;
		try
		{
			serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			serverChannel.socket().setReceiveBufferSize(bufferSize);
			serverChannel.socket().bind(localAddress, backlog);

			// A listener started by an earlier call is disposed once the new one is bound.
			TiSocketThreadListen previous = listenThread;
			listenThread = new TiSocketThreadListen(serverChannel, localAddress, threadPoolSize, bufferSize, timeOut, onAccept);

			// The default manager is stored, so later listen calls reuse it.
			if (processManager == null)
				processManager = new TiTransactionProcessManager();
			listenThread.setProcessManager(processManager);
			listenThread.start();
			if (previous != null)
				previous.dispose();

			if (tracer.InfoAvailable())
				tracer.Info("Tcp Listener @" + serverChannel.socket().getLocalSocketAddress());
		}
		catch (IOException e)
		{
			// Only open, configure and bind throw here, so a failure leaves any earlier listen
			// thread running.
			tracer.Error(e);
			if (serverChannel != null)
			{
				try
				{
					serverChannel.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	public void addBlackList(InetAddress remoteAddress)
	{
		// Valid only after a successful listen; the list it writes to is shared by all listen
		// threads.
		listenThread.addBlackList(remoteAddress);
	}

	public void dispose()
	{
		if (listenThread != null)
			listenThread.dispose();
	}
}
