/*
 * Keeps one logged-on link to the hall server and sends every request through it. Each public
 * method wraps its callback with post and hands a worker to run. With a logged-on link the worker
 * runs at once; otherwise it is queued, and work moves the link forward through connect,
 * Events.connected, logon and logonDone, which drains the queue. conn and the connecting, logging
 * and logoned flags hold that state and are changed only under the GameHall class lock, while
 * sessionCallbacks has its own lock. deliver moves each worker's result to the caller's callback
 * on the main thread.
 */
package com.symera.tiemu.network;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.AliPayOrderReq;
import com.symera.tiemu.datamodel.BindQQModel;
import com.symera.tiemu.datamodel.BindWXModel;
import com.symera.tiemu.datamodel.ClientVersionInfo;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.datamodel.ModelVersion;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.datamodel.ProductInner;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.datamodel.ShareContent;
import com.symera.tiemu.datamodel.Subject;
import com.symera.tiemu.datamodel.WXOrderInfo;
import com.symera.tiemu.db.MessageProvider;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The hall server facade. One TiTcpSocket connection: on connect it registers (no SymeraUser yet)
 * or logs on, then runs the workers queued meanwhile and fetches the messages newer than the user's
 * last message time into MessageProvider. Requests made while not logged on are queued
 * and start a connect; a failed connect fails them. Callbacks are delivered on the main looper.
 *
 * Register: method 112, h16 = 4, h10 = client version name. Log on: method 112, h16 = 5, h7 = userid
 * (long), h12 = credential, h10 = client version name. The -16 reply carries the user (GameUser
 * fields) in h10 and, optionally, a ClientVersionInfo in the body; any other code refuses.
 * Server pushes (requests from the server): 48 h7 platformType, h9 tableId = session destroyed;
 * 49 h7 platformType, h10 GameSession = session updated; 160 h9 = points; 161 h10 = bound user.
 */
public class GameHall
{
	/**
	 * "host:port" of the hall server, from the system property tiemu.hall unless set here.
	 */
	public static String serverAddress = System.getProperty("tiemu.hall");

	/**
	 * Created on the first connect and reused for every later connect.
	 */
	private static TiTcpSocket socket;
	private static TiConnection conn;
	/**
	 * connecting is set while socket.connect is running, logging while the log-on request waits
	 * for its reply, and logoned once the reply was -16, so that workers may use conn directly.
	 */
	private static boolean connecting, logging, logoned;
	/**
	 * Workers that wait for log-on. They run in queue order once it succeeds, or with the link
	 * when a connect fails. Guarded by the GameHall lock.
	 */
	private static final ArrayList<ConnectionWorker> queue = new ArrayList<ConnectionWorker>();
	/**
	 * Keyed by platform type. It has its own lock because transactionCreated reads it without
	 * holding the GameHall lock.
	 */
	private static final HashMap<Integer, SessionInfoUpdateCallback> sessionCallbacks = new HashMap<Integer, SessionInfoUpdateCallback>();
	/**
	 * Every callback and every session update is posted here.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());

	private static final Events events = new Events();

	/**
	 * Moves the link forward one step. Example: with no link, the first call creates the socket
	 * and starts a connect, and later calls return at once until it is connected. Once connected
	 * but neither logged on nor logging, as after a log-on timeout, it sends the log-on again.
	 */
	public static synchronized void work()
	{
		if (conn != null)
		{
			if (!logoned && !logging)
				logon();
			return;
		}
		if (connecting)
			return;
		// Without an address the outcome is a failed connect with no link, which leaves the queued
		// workers in the queue.
		if (serverAddress == null)
		{
			events.connectFailed(null);
			return;
		}
		if (socket == null)
		{
			// Warn tracing and a 30-second transaction expiry, set once together with the socket.
			TiCommon.initialize(TiTraceLevel.Warn, 30);
			socket = new TiTcpSocket(2, 32 * 1024, 600);
			socket.setEvent(events);
		}
		// Set before connect, so a call made before the outcome arrives does not start a second
		// connect.
		connecting = true;
		socket.connect(serverAddress, 30);
	}

	/**
	 * State is cleared under the lock and the close runs after it. Because conn is already null, a
	 * disconnected event for c no longer matches and is ignored.
	 */
	public static void disconnect()
	{
		TiConnection c;
		synchronized (GameHall.class)
		{
			c = conn;
			if (c == null)
				return;
			dropped();
		}
		c.setEvent(null);
		c.close();
	}

	/**
	 * Callers hold the GameHall lock. It also clears the link of the SymeraUser, so the user reads
	 * as logged off.
	 */
	private static void dropped()
	{
		conn = null;
		logging = logoned = false;
		SymeraUser user = SymeraUser.getInstance();
		if (user != null)
		{
			user.logoned = false;
			user.conn = null;
		}
	}

	/**
	 * Callers hold the GameHall lock with conn set. user is read once here, so the reply is judged
	 * as a register or a log-on by what was sent, even if SymeraUser changes before the reply
	 * arrives.
	 */
	private static void logon()
	{
		logging = true;
		final SymeraUser user = SymeraUser.getInstance();
		TiRequest r = new TiRequest((byte) 112);
		r.addHeader(new TiHeader((byte) 16, user == null ? 4 : 5));
		if (user != null)
		{
			r.addHeader(new TiHeader((byte) 7, user.userid));
			r.addHeader(new TiHeader((byte) 12, user.credential));
		}
		r.addHeader(new TiHeader((byte) 10, clientVersion()));
		TiTransaction t = conn.createTransaction(r);
		t.setEvent(new TiEventTransaction()
		{
			// A timeout counts as no reply.
			public void timeOut(TiTransaction t)
			{
				logonDone(t.getConnection(), user, null);
			}

			public void responseReceived(TiTransaction t, TiResponse rsp)
			{
				logonDone(t.getConnection(), user, rsp);
			}
		});
		t.sendRequest();
	}

	/**
	 * A -16 reply logs on. Without a user, anything else fails the registration. With a user, a
	 * refusing reply destroys the stored user, while a timeout only clears logging, so the next
	 * work call sends the log-on again.
	 */
	private static synchronized void logonDone(TiConnection c, SymeraUser user, TiResponse rsp)
	{
		// A reply for a link that has been dropped or replaced changes nothing.
		if (c != conn)
			return;
		logging = false;
		if (rsp != null && rsp.getResponseCode() == -16)
		{
			SymeraUser u = TiObjectConverter.getObject(SymeraUser.class, rsp.getHeader((byte) 10).getValue());
			// No user means the request was a register, so the returned user is saved as a new
			// one; otherwise the stored user takes the returned fields.
			if (user == null)
			{
				SymeraUser.saveUser(u, true);
				broadcast(new Intent("ACTION_REG_SUCCESS"));
			}
			else
			{
				user.copyInfo(u);
				SymeraUser.saveUser(true);
			}
			logoned = true;
			SymeraUser.getInstance().logoned = true;
			SymeraUser.getInstance().conn = c;
			if (rsp.getBody() != null)
			{
				ClientVersionInfo info = TiObjectConverter.getObject(ClientVersionInfo.class, rsp.getBody().getValue());
				// Only a client version state other than normal is broadcast, with the raw body
				// bytes as the extra.
				if (info.state != ClientVersionInfo.ClientVersionState_Normal)
					broadcast(new Intent("ACTION_CLIENTVERSION_UPDATED").putExtra("clientversioninfo", rsp.getBody().getValue()));
			}
			// Queued workers run in the order they were queued, on this link, still under the
			// lock.
			for (ConnectionWorker w : queue)
				w.work(c);
			queue.clear();
			// Fetches the messages newer than the user's last message time; post makes onResultOK
			// run on the main looper.
			new GetMessageWorker(SymeraUser.getInstance().lastMsgTime, post(new GetDataCallBack<TiMessage>()
			{
				public void onResultOK()
				{
					// messages of a link that has since been closed belong to a user who may be gone
					if (c == conn)
						MessageProvider.saveMessageArray(ret);
				}

				public void onFailed()
				{
				}
			})).work(c);
		}
		else if (user == null)
			broadcast(new Intent("ACTION_REG_FAILED"));
		else if (rsp != null)
		{
			SymeraUser.destory();
			broadcast(new Intent("ACTION_USERINFO_DESTROYED"));
		}
	}

	private static String clientVersion()
	{
		try
		{
			TiEmuApplication app = TiEmuApplication.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
	}

	/**
	 * When logged on, the worker runs now, on the caller's thread, with the GameHall lock held.
	 * Otherwise it waits in the queue. Example: two calls with no link queue two workers; the
	 * first starts the connect and the second finds connecting set.
	 */
	private static synchronized void run(ConnectionWorker w)
	{
		if (logoned)
			w.work(conn);
		else
		{
			queue.add(w);
			work();
		}
	}

	private static void run(NetworkTask t)
	{
		// A NetworkTask goes through the same queue, adapted through its work method.
		run((ConnectionWorker) t::work);
	}

	/**
	 * Wraps cb so the worker's result reaches it on the main looper.
	 */
	private static <T> GetDataCallBack<T> post(final GetDataCallBack<T> cb)
	{
		return new GetDataCallBack<T>()
		{
			public void onResultOK()
			{
				deliver(this, cb, true);
			}

			public void onFailed()
			{
				deliver(this, cb, false);
			}
		};
	}

	private static <T> void deliver(final GetDataCallBack<T> from, final GetDataCallBack<T> to, final boolean ok)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				// The worker fills ret, hasmore and errorCode on the wrapper. Copying them onto
				// the caller's callback inside the posted runnable keeps the caller's reads on the
				// main thread.
				to.ret = from.ret;
				to.hasmore = from.hasmore;
				to.errorCode = from.errorCode;
				if (ok)
					to.onResultOK();
				else
					to.onFailed();
			}
		});
	}

	public static void getModelVersion(GetDataCallBack<ModelVersion> cb)
	{
		run(new ModelVersionLoader(post(cb)));
	}

	public static void getSubjects(GetDataCallBack<Subject> cb)
	{
		run(new SubjectLoader(post(cb)));
	}

	public static void getSubjectData(int subjectid, GetDataCallBack<GameInfo> cb)
	{
		run(new SubjectGameLoader(subjectid, post(cb)));
	}

	public static void getPlatforms(GetDataCallBack<Platform> cb)
	{
		run(new PlatformLoader(post(cb)));
	}

	public static void getGameTypes(GetDataCallBack<GameType> cb)
	{
		run(new GameTypeLoader(post(cb)));
	}

	public static void getGames(int gameTypeId, int platformId, int page, GetDataCallBack<GameInfo> cb)
	{
		run(new GameInfoLoader(gameTypeId, platformId, page, post(cb)));
	}

	public static void searchGames(String keyword, int page, GetDataCallBack<GameInfo> cb)
	{
		run(new GameSearchLoader(keyword, page, post(cb)));
	}

	public static void getHotSearch(GetDataCallBack<GameInfo> cb)
	{
		run(new GetHotSearchWorker(post(cb)));
	}

	public static void addSearch(int gameId)
	{
		run(new AddSearchWorker(gameId));
	}

	public static void getRecommendGames(GetDataCallBack<GameInfo> cb)
	{
		run(new FeaturedGameLoader(post(cb)));
	}

	public static void getGameInfoByGameId(int gameid, GetDataCallBack<GameInfo> cb)
	{
		run(new GetGameInfoByGameIdWorker(gameid, post(cb)));
	}

	public static void getGameInfoByRomName(String romName, GetDataCallBack<GameInfo> cb)
	{
		run(new GetGameInfoByRomNameWorker(romName, post(cb)));
	}

	public static void getProductOuter(GetDataCallBack<ProductOuter> cb)
	{
		run(new GetProductOuterWorker(post(cb)));
	}

	public static void getProductInfo(int productid, GetDataCallBack<ProductInner> cb)
	{
		run(new GetProductInfoWorker(productid, post(cb)));
	}

	public static void getShareContentByType(GetDataCallBack<ShareContent> cb)
	{
		run(new GetShareContentByTypeWorker(post(cb)));
	}

	public static void getReward(int rewardid, GetDataCallBack<Object> cb)
	{
		run(new GetRewardWorker(rewardid, post(cb)));
	}

	public static void bindWechat(BindWXModel model, GetDataCallBack<SymeraUser> cb)
	{
		run(new BindWechatWorker(model, post(cb)));
	}

	public static void getWXAuthQRCode(GetDataCallBack<String> cb)
	{
		run(new GetWXAuthQRCodeWorker(post(cb)));
	}

	public static void getQQAuthUrl(GetDataCallBack<String> cb)
	{
		run(new GetQQAuthUrlWorker(post(cb)));
	}

	public static void bindQQ(BindQQModel model, GetDataCallBack<SymeraUser> cb)
	{
		run(new BindQQWorker(model, post(cb)));
	}

	public static void unBind(GetDataCallBack<SymeraUser> cb)
	{
		run(new UnBindWorker(post(cb)));
	}

	/**
	 * The update callback replaces any earlier one of the platform type and gets the pushes.
	 */
	public static void subscribeSession(int platformType, int[] tableIds, GetDataCallBack<GameSession> cb, SessionInfoUpdateCallback updateCallback)
	{
		synchronized (sessionCallbacks)
		{
			// Stored before the subscribe request is sent, so a push that follows the request
			// finds the callback.
			sessionCallbacks.put(platformType, updateCallback);
		}
		run(new SubscribeWorker(platformType, tableIds, post(cb)));
	}

	public static void unSubscribeSession(int platformType)
	{
		synchronized (sessionCallbacks)
		{
			// Removed first, so pushes for this type are dropped from now on, even before the
			// server handles the unsubscribe.
			sessionCallbacks.remove(platformType);
		}
		run(new UnSubscribeWorker(platformType));
	}

	public static void createSession(int gameid, String servername, GetDataCallBack<GameSession> cb)
	{
		run(new CreateSessionWorker(gameid, servername, post(cb)));
	}

	/**
	 * Sent as h7 = platformtype, h9 = gameid.
	 */
	public static void getPlayingSessions(int platformtype, int gameid, GetDataCallBack<GameSession> cb)
	{
		run(new GetPlayingSessionsWorker(platformtype, gameid, post(cb)));
	}

	public static void getServerList(GetDataCallBack<PlayServerInfo> cb)
	{
		run(new GetServerListWorker(post(cb)));
	}

	/**
	 * Sent as h7 = productid, h9 = gameid, the h9 that orderCheck also uses for the game.
	 */
	public static void orderGame(int productid, int gameid, GetDataCallBack<String> cb)
	{
		run(new OrderGameWorker(productid, gameid, post(cb)));
	}

	public static void orderCheck(int gameid, GetDataCallBack<String> cb)
	{
		run(new OrderCheckWorker(gameid, post(cb)));
	}

	public static void getOrderGameList(GetDataCallBack<GameInfo> cb)
	{
		run(new GetOrderListWorker(post(cb)));
	}

	public static void orderProductByWX(boolean qrCode, ProductOuter product, GetDataCallBack<WXOrderInfo> cb)
	{
		run(new OrderProductByWX(qrCode, product, post(cb)));
	}

	public static void orderProductByAlipay(ProductOuter product, GetDataCallBack<AliPayOrderReq> cb)
	{
		run(new OrderProductByAlipay(product, post(cb)));
	}

	public static void orderProductByAlipayQRCode(ProductOuter product, GetDataCallBack<String> cb)
	{
		run(new OrderProductByAlipayQRCode(product, post(cb)));
	}

	/**
	 * Connection outcome and server pushes.
	 */
	private static class Events implements TiEventSocket, TiEventReceived
	{
		public void connected(TiConnection c)
		{
			synchronized (GameHall.class)
			{
				connecting = false;
				conn = c;
				// Attaches Events to the new link and logs on at once, all under the lock. logoned
				// stays false until the reply, so no worker runs on the link before log-on.
				c.setEvent(this);
				logon();
			}
		}

		public void connectFailed(TiConnection c)
		{
			synchronized (GameHall.class)
			{
				connecting = false;
				// on a link that is not connected each queued request fails at once
				if (c != null)
				{
					for (ConnectionWorker w : queue)
						w.work(c);
					queue.clear();
				}
			}
			// Sent outside the lock, and only when no user is stored.
			if (SymeraUser.getInstance() == null)
				broadcast(new Intent("ACTION_REG_FAILED"));
		}

		public void disconnected(TiConnection c)
		{
			synchronized (GameHall.class)
			{
				// Only the current link resets the state; a link that disconnect has already
				// dropped is ignored.
				if (c == conn)
					dropped();
			}
		}

		public void transactionCreated(TiConnection c, TiTransaction trans)
		{
			TiRequest req = trans.getRequest();
			// h16 holds the push code. Codes 160 and 161 are ignored when no user is stored.
			int event = req.getHeader((byte) 16).getInt();
			SymeraUser user = SymeraUser.getInstance();
			if (event == 48 || event == 49)
			{
				SessionInfoUpdateCallback cb;
				synchronized (sessionCallbacks)
				{
					cb = sessionCallbacks.get(req.getHeader((byte) 7).getInt());
				}
				// Code 49 carries an updated session and 48 the id of a destroyed table. Without a
				// callback for the platform type, both are dropped.
				if (cb != null && event == 49)
				{
					final GameSession s = TiObjectConverter.getObject(GameSession.class, req.getHeader((byte) 10).getValue());
					main.post(() -> cb.onUpdate(s));
				}
				else if (cb != null)
				{
					final int tableId = req.getHeader((byte) 9).getInt();
					main.post(() -> cb.onDestory(tableId));
				}
			}
			else if (event == 160 && user != null)
				user.setPoint(req.getHeader((byte) 9).getInt(), true);
			else if (event == 161 && user != null)
			{
				user.copyInfo(TiObjectConverter.getObject(GameUser.class, req.getHeader((byte) 10).getValue()));
				user.setBinded(true);
				SymeraUser.saveUser(true);
			}
			// Every server request is answered, including the codes that this method ignores.
			trans.sendResponse();
		}
	}
}
