/*
 * Keeps one outgoing connection per route, keyed by hostPort in a concurrent map, and opens
 * missing ones on demand through a private TiTcpSocket. createTransaction looks the route up and
 * falls back to addRouter, which calls connectTo. connectTo blocks on the socket's monitor until
 * the socket event's connected or connectFailed stores the result in activeConnection and
 * notifies. Each new connection reports back to this router, so disconnected drops the map entry
 * and the next createTransaction reconnects. When no connection can be made, a TiTransaction built
 * only from the request is returned.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentHashMap;

public class TiRouter implements TiEventReceived
{
	private static final TiTracer	logger	= TiTracer.create(TiRouter.class);

	/**
	 * Result slot for connectTo, written by the socket event callbacks and read after the wait
	 * returns.
	 */
	private TiConnection					activeConnection;

	private TiTcpSocket						socket;

	private ConcurrentHashMap<String, TiConnection>		routes;

	public static TiRouter create(int threads, int timeout)
	{
		return new TiRouter(threads, timeout);
	}

	private TiRouter(int threads, int timeout)
	{
		routes = new ConcurrentHashMap<String, TiConnection>();
		socket = new TiTcpSocket(threads, 32768, timeout);
		socket.setEvent(new TiEventSocket()
		{
			public void connected(TiConnection conn)
			{
				activeConnection = conn;
				// The callback can only take this lock once connectTo's wait has released it, so
				// the notify reaches the waiting thread.
				synchronized (socket)
				{
					socket.notify();
				}
			}

			public void connectFailed(TiConnection conn)
			{
				activeConnection = null;
				synchronized (socket)
				{
					socket.notify();
				}
			}
		});
	}

	public TiConnection addRouter(TiRouteAddress route)
	{
		if (logger.InfoAvailable())
			logger.Info("Add Router: " + route.hostPort);

		TiConnection conn = connectTo(route.host, route.port);
		if (conn != null)
		{
			// The router becomes the connection's event receiver so that disconnected can remove
			// the route.
			conn.setEvent(this);
			conn.setAgent(route);
			routes.put(route.hostPort, conn);
			if (logger.InfoAvailable())
				logger.Info("Router: " + route.hostPort + " Added.");
		}
		else
		{
			if (logger.InfoAvailable())
				logger.Info("Router: " + route.hostPort + " Can't reached.");
		}

		return conn;
	}

	public TiTransaction createTransaction(TiRouteAddress route, TiRequest req)
	{
		TiConnection conn = routes.get(route.hostPort);
		if (conn != null)
		{
			return conn.createTransaction(req);
		}
		else
		{
			conn = addRouter(route);
			if (conn != null)
				return conn.createTransaction(req);
		}
		return new TiTransaction(req);
	}

	/**
	 * Connects synchronously; blocks until the socket event reports success or failure.
	 */
	private synchronized TiConnection connectTo(String host, int port)
	{
		synchronized (socket)
		{
			// Cleared first so a connection left over from an earlier attempt is never returned
			// for this one.
			activeConnection = null;
			try
			{
				// The connect timeout is 30 seconds, passed to TiTcpSocket.connect.
				socket.connect(host, port, 30);
				socket.wait();
			}
			catch (Exception e)
			{
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
		// Null when connectFailed fired or the wait was interrupted.
		return activeConnection;
	}

	public void disconnected(TiConnection conn)
	{
		if (conn.getAgent() instanceof TiRouteAddress)
		{
			TiRouteAddress agent = (TiRouteAddress) conn.getAgent();
			// Removing the entry makes the next createTransaction for this route call addRouter
			// again.
			routes.remove(agent.hostPort);
			if (logger.InfoAvailable())
				logger.Info("Route: " + agent.hostPort + " Disconnected and Removed.");
		}
	}

	public void transactionCreated(TiConnection conn, TiTransaction transaction)
	{
	}
}
