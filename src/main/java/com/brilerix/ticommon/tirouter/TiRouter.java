/*
 * Routes requests to backend services by byte service code. initialize connects to a router server
 * whose method-3 transactions carry TiRouterInfo entries. routerEvents groups those entries by
 * service into TiRouter instances in a staging table, and on a method-112 transaction it publishes
 * that table and reports success. Callers then fetch a router with get and call createTransaction,
 * which picks a connection slot from the route type and opens and caches connections lazily. A
 * disconnect clears the slot, so the next call reconnects.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiContainer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class TiRouter implements TiEventReceived
{
	private static final TiTracer tracer = TiTracer.create(TiRouter.class);
	private static Random random		 = new Random(System.nanoTime());
	private static TiRouter[] routerTable;
	/**
	 * Published table read by get; every lookup returns null until a method-112 transaction swaps
	 * in routerTable, and volatile makes the swap visible to all threads.
	 */
	private static volatile TiRouter[] activeRouters = new TiRouter[256];
	
	private static TiTcpSocket socket		 = new TiTcpSocket(50, 32*1024, 300);
	private static TiCallback<Boolean>initCallback;
	
	public static void initialize(String routerURL) { initialize(routerURL, new TiCallback<Boolean>() {
		@Override public void process(Boolean object) { handleResult(object); }
		protected void handleResult(Boolean status) {}
	}); }
	
	public static void initialize(String routerURL, TiCallback<Boolean> callback){
		initCallback = callback;
		routerTable	 = new TiRouter[256];
		
		try {
			socket.connect(routerURL, new TiEventSocket() {
				
				@Override
				public void connected(TiConnection connection) {
					// Set before the request is sent so incoming transactions on this connection
					// reach routerEvents.
					connection.setEvent(routerEvents);
					connection.createTransaction(new TiRequest((byte) 112)).sendRequest();
				}
				
				@Override
				public void connectFailed(TiConnection connection){
					// Failure goes to the same callback that routerEvents later calls with true.
					initCallback.process(false);
				}
			});
			
		}catch (Exception e){
			e.printStackTrace();
			tracer.Critical(e);
			initCallback.process(false);
		}
	}
	
	public static TiRouterInfo getRouterInfo(byte serviceId, int index){
		TiRouter router = get(serviceId);
		
		// ArrayList.get throws for an index outside the router's entries.
		if (router != null) return router.routerInfos.get(index);
		
		return null;
	}
	
	public static TiRouter get(byte serviceId) {
		// Masked like TiRouteService, so LOG (-1) reads slot 255.
		return activeRouters[serviceId & 0xFF];
	}
	
	private String		 _serviceName;
	private TiRouteType	 routeType;
	/**
	 * One slot per routerInfos entry in the same order; null until init runs, and a slot is null
	 * while it holds no connection.
	 */
	private TiConnection[] _connections;
	
	private ArrayList<TiRouterInfo> routerInfos = new ArrayList<TiRouterInfo>();

	public TiRouter(String serviceName, TiRouteType rType){
		_serviceName = serviceName;
		routeType = rType;
	}

	/**
	 * Decodes TiRouterInfo.RouteType: 1 From, 2 To, 3 Random, anything else Default.
	 */
	public TiRouter(String serviceName, int rType){
		_serviceName = serviceName;
		switch (rType)	{
		case 1:
			routeType= TiRouteType.From;
			break;
		case 2:
			routeType = TiRouteType.To;
			break;
		case 3:
			routeType = TiRouteType.Random;
			break;
		default:
			routeType= TiRouteType.Default;
		}
	}
	
	private void init() {
		// Must run after the last addRouterInfo, because the slot count fixes the modulo and
		// random range in createTransaction.
		_connections = new TiConnection[routerInfos.size()];
	}
	
	public int getSize(){
		return routerInfos.size();
	}
	
	public TiTransaction createTransaction(TiRequest request){
		
		// From and To use the long in header 1 or 2 as the key, so From 7 with 3 slots picks slot
		// 1; Random passes -1, and Default passes 0 for the first slot.
		switch (routeType){
		case From:
			return createTransaction(request.getHeader((byte) 1).getLong(), request);
		case To:
			return createTransaction(request.getHeader((byte) 2).getLong(), request);
		case Random:
			return createTransaction(-1L, request);
		default:
			return createTransaction(0L, request);
		}
	}
	
	public  TiTransaction createTransaction(int routerId , TiRequest request){
		TiConnection conn = null;
		if (_connections.length > routerId){
			conn = _connections[routerId];
		}
		
		// An id at or past the entry count skips both the cache and the connect, and ends in null
		// with an error log.
		if (conn == null || !conn.isTcpConnected()) {
			if (routerInfos.size() > routerId) {
				final TiContainer container = new TiContainer();
				final TiRouterInfo info     = routerInfos.get(routerId);
				
				if (info != null) {
					// info's monitor is held from before connect until wait releases it, so a
					// callback on another thread cannot notify before the wait begins; the wait
					// gives up after 15 seconds.
					synchronized (info) {
						try {
							socket.connect(info.IpAddress, new TiEventSocket() {
								
								@Override
								public void connected(TiConnection conn) {
									conn.setEvent(TiRouter.this);
									conn.setAgent(info);
									_connections[routerId] = conn; //cache
									// The transaction is built in the callback and passed back
									// through the container; a null there means the connect failed
									// or timed out.
									container.Object       = conn.createTransaction(request);
									
									synchronized (info) {info.notify();}
								}
								
								@Override
								public void connectFailed(TiConnection conn) {
									synchronized (info) {info.notify();}
								}
							});
							
						}catch(Exception e){
							e.printStackTrace();
						}
						
						try {
							info.wait(15000);
							
						}catch (InterruptedException ie)	{Thread.currentThread().interrupt(); ie.printStackTrace();}
					}
					
					if (container.Object != null) return (TiTransaction) container.Object;
				}
			}
		}
		
		if (conn != null) return conn.createTransaction(request);
		
		if (tracer.ErrorAvailable()) tracer.Error("Router Name: " + getName() + ". Router Id: " + routerId + " is Null. connArray length is " + _connections.length + ". _routerInfoList.size() is " + routerInfos.size() + ".");
		
		return null;
	}

	public  TiTransaction createTransaction(long routeKey, TiRequest request) { // route key > 0: connection by key modulo count, 0: first connection, < 0: random
		TiConnection conn = null;
		int routerId     = 0;
		// E.g. key 17 with 3 slots selects slot 2.
		if (routeKey > 0)      {routerId = (int) (routeKey % _connections.length); conn = _connections[routerId]; }
		else if (routeKey == 0) conn = _connections[0];
		else if (routeKey < 0) {routerId = random.nextInt(_connections.length); conn = _connections[routerId]; }
		
		if (conn == null || !conn.isTcpConnected()) {
			if (routerInfos.size() > routerId) {
				TiRouterInfo info = routerInfos.get(routerId);
				if (info != null) conn = connectRouter(routerId, info);
			}
		}
		
		if (conn != null) return conn.createTransaction(request);
		
		if (tracer.ErrorAvailable()) tracer.Error("[" + _serviceName + "] Router Id: " + routerId + " is Null. connArray length is " + _connections.length + ". _routerInfoList.size() is " + routerInfos.size() + ".\r\n" + request);
		
		return null;
	}
	
	/**
	 * Synchronized on the router so one thread reconnects at a time; a thread that waited for the
	 * lock reuses the connection the first one made.
	 */
	private synchronized TiConnection connectRouter(final int routerId, final TiRouterInfo info) {
		TiConnection conn;
		
		if (_connections[routerId] != null && _connections[routerId].isTcpConnected()) conn = _connections[routerId];
		else { 
			// A dropped connection is not handed out again if the reconnect fails.
			_connections[routerId] = null;
			synchronized (info) {
				try {
					socket.connect(info.IpAddress, new TiEventSocket() {
						
						@Override
						public void connected(TiConnection connection) {
							connection.setEvent(TiRouter.this);
							connection.setAgent(info);
							_connections[routerId] = connection;
							
							synchronized (info) {info.notify();}
						}
						
						@Override
						public void connectFailed(TiConnection connection) {
							synchronized (info) {info.notify();}
						}
					});
					
				}catch (Exception e){e.printStackTrace();}
				
				try {
					info.wait(15000);
					
				}catch (InterruptedException ie)	{Thread.currentThread().interrupt(); ie.printStackTrace();}
				
				// Null if the connect failed or outlasted the wait; a late connection still fills
				// the slot for later calls.
				conn = _connections[routerId];
			}
		}
		
		return conn;
	}

	private synchronized void addRouterInfo(TiRouterInfo info)       { routerInfos.add(info); }
	private               String getName()                           { return _serviceName;   }

	private static TiEventReceived routerEvents = new TiEventReceived() {
		
		@Override
		public void transactionCreated(TiConnection conn, TiTransaction trn) {
			TiRequest request = trn.getRequest();
			
			// Entries must arrive grouped by service: a name change files the current router under
			// TiRouteService.get of its name, so a name repeated later builds a new router that
			// replaces the earlier one.
			if (request.getMethod() == 3) {
				TiRouter router  = null;
				Iterator iterator = request.getHeaders().iterator();
				
				while (iterator.hasNext()) {
					TiHeader	header	   = (TiHeader) iterator.next();
					TiRouterInfo info	   = TiObjectConverter.getObject(TiRouterInfo.class, header.getValue());
					if ((router == null)  || !router.getName().equals(info.ServiceName)) {
						if (router != null) { router.init(); routerTable[TiRouteService.get(router.getName())] = router; }
						router = new TiRouter(info.ServiceName, info.RouteType);
					}
					router.addRouterInfo(info);
				}
				
				router.init();
				routerTable[TiRouteService.get(router.getName())] = router;
				
			}else if (request.getMethod() == 112) {
				// Publishes the staged table in one reference swap, then reports success to the
				// initialize callback.
				activeRouters = routerTable;
				initCallback.process(true);
			}
		}
		
		@Override
		public void disconnected(TiConnection conn) {}
	};
	
	@Override
	public void disconnected(TiConnection connection) {
		TiRouterInfo routerInfo = (TiRouterInfo) connection.getAgent();
		// Clears the slot numbered by the entry's Id, which is the slot the connection was cached
		// in only when each Id equals its entry's position in routerInfos.
		_connections[routerInfo.Id] = null;
	}
	
	@Override
	public void transactionCreated(TiConnection connection, TiTransaction transaction) {}

}
