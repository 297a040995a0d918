/*
 * Accepts inbound TCP connections on its own thread and hands each one to an owned TiTcpSocket,
 * which does all later I/O. The server channel is opened non-blocking in the constructor. listen
 * binds it and starts the thread, whose run loop registers it for OP_ACCEPT on a private selector.
 * Every accepted channel is set to non-blocking with TCP_NODELAY and the configured buffer sizes,
 * then passed to socket.addChannel. The event given to setEvent is what the socket fires for those
 * channels. dispose stops both this loop and the socket.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TiTcpListener extends Thread
{
	private static final TiTracer	logger	= TiTracer.create(TiTcpListener.class);

	private TiTcpSocket						socket;

	private ServerSocketChannel		serverChannel;
	private Selector							selector;
	private volatile boolean			_running;
	private int										bufferSize;

	public TiTcpListener(int threads, int bufferSize, int timeout)
	{
		setName("TiTcpListener");
		setPriority(Thread.MAX_PRIORITY);

		this.bufferSize = bufferSize;

		try
		{
			serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			// This is recv at the OS
			serverChannel.socket().setReceiveBufferSize(bufferSize * 16);
			_running = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The socket and its worker threads are created even if opening the server channel failed.
		this.socket = new TiTcpSocket(threads, bufferSize, timeout);
		return;
	}

	public void listen(String str, int backlog)
	{
		// Splits at the first colon only, so "h:5060" binds host h on port 5060.
		String[] val = str.split(":", 2);
		listen(val[0], Integer.parseInt(val[1]), backlog);
		return;
	}

	public void listen(int port, int backlog)
	{
		listen("0.0.0.0", port, backlog);
		return;
	}

	public void listen(String host, int port, int backlog)
	{
		try
		{
			serverChannel.socket().bind(new InetSocketAddress(host, port), backlog);
			if (logger.InfoAvailable())
				logger.Info("Tcp Listener @ " + serverChannel.socket().getLocalSocketAddress());

			// The accept thread starts only after a successful bind; if bind throws, the thread is
			// never started.
			this.start();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}

	public void setEvent(TiEventSocket eventListener)
	{
		socket.setEvent(eventListener);
		return;
	}

	public void run()
	{
		selector = null;
		try
		{
			selector = Selector.open();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Without a selector the thread ends at once and nothing is ever accepted.
		if (selector == null)
		{
			return;
		}

		try
		{
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Main Select/Accept loop.
		int readyCount = 0;

		// While the Listener is _running.
		while (_running)
		{
			try
			{
				// Get the number of SelectionKeys (ready to be) acted on.
				readyCount = selector.select();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (readyCount > 0)
			{
				// Get the set of SelectionKeys we can act on now.
				Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();

				while (iterator.hasNext())
				{

					// Get the current SelectionKey.
					SelectionKey key = (SelectionKey) iterator.next();

					// remove it from the set so we don't get it twice.
					iterator.remove();
					if (key.isAcceptable())
					{
						// do this in a loop b/c we might have more than one at once
						SocketChannel channel = null;
						// A non-blocking accept returns null once no connection is pending, and
						// that null ends the loop.
						do
						{
							channel = null;
							try
							{
								channel = serverChannel.accept();

								if (channel != null)
								{
									// Set any Socket stuff...
									channel.configureBlocking(false);
									channel.socket().setTcpNoDelay(true);
									channel.socket().setSendBufferSize(bufferSize);
									channel.socket().setReceiveBufferSize(bufferSize);
									socket.addChannel(channel);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// A failed setup closes that channel and ends this accept round;
								// remaining connections wait for the next select.
								TiFileUtils.closeQuietly(channel);
								channel = null;
							}
						} while (channel != null);
					}
				}
			}
		}
		TiFileUtils.closeQuietly(selector);
		return;
	}

	public TiThreadWorker getWorker()
	{
		return socket.getWorker();
	}

	public void dispose()
	{
		// Clearing the flag and then waking the selector makes select return, so run sees the flag
		// and exits.
		_running = false;
		socket.dispose();
		try
		{
			serverChannel.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The selector is null if run has not yet opened it.
		if (selector != null)
			selector.wakeup();
		return;
	}
}
