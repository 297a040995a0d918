/*
 * Stand-in for the hall server (the game server itself is not rebuilt): it answers the client's
 * GameHall requests over the same wire protocol, written with the project's own com.brilerix
 * classes and datamodel. It listens on a loopback port, keeps the users it registers in memory and
 * computes every answer from the request's headers and the data file stubs/server/hall.txt. It
 * also serves, over HTTP on loopback, the files the data's URLs name (stubs/www, Range requests
 * supported) and the WeChat/QQ authorisation pages. Its tables are played on play server stand-ins
 * (PlayServer, one for each "${play}" server of the data file), which tell it who is at each table.
 * Purchases stay unpaid: a user's points start at 0 and every game is locked, unless a test calls
 * setPoints or unlock (or the user collects the reward a message of the data file offers).
 * Start: HallServer.start(port) (0 = a free port), or main [port [httpPort]] with -Dtiemu.stubs=<stubs dir>.
 */
package com.symera.tiemu.stub;

import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTcpListener;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.datamodel.AliPayOrderReq;
import com.symera.tiemu.datamodel.BindQQModel;
import com.symera.tiemu.datamodel.ClientVersionInfo;
import com.symera.tiemu.datamodel.CommonErrorCode;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameMessageDescription;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.datamodel.ModelVersion;
import com.symera.tiemu.datamodel.OrderInner;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.datamodel.ProductInner;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.datamodel.Reward;
import com.symera.tiemu.datamodel.ShareContent;
import com.symera.tiemu.datamodel.Subject;
import com.symera.tiemu.datamodel.WXOrderInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Each request reaches transactionCreated, which holds the server's lock, drops the request if its
 * event (header 16) is muted, and otherwise passes it to answer. answer switches on the event,
 * negated for method 112 account requests, and only register and log-on are served before a
 * connection has a user as its agent. Lists go out through list, which splits type-10 headers into
 * -13 parts of about 16 kB when needed and ends with a -16 part; header 9 set to 1 there means
 * more pages follow. Tables are kept per platform type in sessions, and openTable takes the lowest
 * id that is free and below the data file's tables count. Table changes are pushed (49 update, 48
 * close) only to connections that subscribed to that table with event 48. Play servers call back
 * through session, players and unlocked, and a user's own tables close when the user's connection
 * ends.
 */
public class HallServer implements TiEventSocket, TiEventReceived, PlayServer.Hall
{
	private static final long DAY = 24 * 3600 * 1000L;
	private static final int PAGE = 8;
	/** Games a page of a game list (event 20): the client asks for the next page 15 games before the end. */
	private static final int LIST_PAGE = 16;

	public final String host = InetAddress.getLoopbackAddress().getHostAddress();
	public final int port, httpPort;
	private final String http;
	private final File www;
	private final TiTcpListener listener;
	private final HttpServer httpServer;
	private final SecureRandom random = new SecureRandom();

	// data
	private ModelVersion version = new ModelVersion();
	private ClientVersionInfo client = new ClientVersionInfo();
	private int tables;
	private final ArrayList<Platform> platforms = new ArrayList<Platform>();
	private final ArrayList<GameType> types = new ArrayList<GameType>();
	private final LinkedHashMap<Integer, GameInfo> games = new LinkedHashMap<Integer, GameInfo>();
	private final ArrayList<GameInfo> recommended = new ArrayList<GameInfo>();
	private final ArrayList<Subject> subjects = new ArrayList<Subject>();
	private final HashMap<Integer, ArrayList<GameInfo>> subjectGames = new HashMap<Integer, ArrayList<GameInfo>>();
	private final LinkedHashMap<Integer, ProductInner> products = new LinkedHashMap<Integer, ProductInner>();
	private final LinkedHashMap<String, ProductOuter> packs = new LinkedHashMap<String, ProductOuter>();
	private final ArrayList<ShareContent> shares = new ArrayList<ShareContent>();
	private final ArrayList<PlayServerInfo> servers = new ArrayList<PlayServerInfo>();
	private final ArrayList<PlayServer> plays = new ArrayList<PlayServer>();
	private final ArrayList<String[]> messages = new ArrayList<String[]>();

	// state
	private long nextUserId = 10001;
	private int nextOrder = 1;
	private KeyPair payKey;
	private final HashMap<Long, GameUser> users = new HashMap<Long, GameUser>();
	private final HashMap<String, Long> unlocks = new HashMap<String, Long>();
	private final HashSet<String> collected = new HashSet<String>();
	private final HashMap<Integer, TreeMap<Integer, GameSession>> sessions = new HashMap<Integer, TreeMap<Integer, GameSession>>();
	private final HashMap<TiConnection, HashMap<Integer, HashSet<Integer>>> subscriptions = new HashMap<TiConnection, HashMap<Integer, HashSet<Integer>>>();
	private final HashSet<Integer> muted = new HashSet<Integer>();
	private final HashMap<Integer, Integer> searched = new HashMap<Integer, Integer>();
	private CountDownLatch fileGate;

	public static void main(String[] args) throws IOException
	{
		HallServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("hall " + s.address() + " http " + s.http);
	}

	public static HallServer start(int port) throws IOException
	{
		return start(port, 0);
	}

	public static HallServer start(int port, int httpPort) throws IOException
	{
		TiCommon.initialize(TiTraceLevel.Warn, 30);
		return new HallServer(new File(System.getProperty("tiemu.stubs", "stubs")), port, httpPort);
	}

	private HallServer(File stubs, int port, int httpPort) throws IOException
	{
		www = new File(stubs, "www");
		httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		this.httpPort = httpServer.getAddress().getPort();
		http = "http://" + host + ":" + this.httpPort;
		httpServer.createContext("/", this::serveHttp);
		httpServer.start();
		load(new File(stubs, "server/hall.txt"));
		if (port == 0)
		{
			try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
			{
				port = probe.getLocalPort();
			}
		}
		this.port = port;
		listener = new TiTcpListener(4, 32 * 1024, 600);
		listener.setEvent(this);
		listener.listen(host, port, 50);
	}

	public String address()
	{
		return host + ":" + port;
	}

	public void stop()
	{
		listener.dispose();
		httpServer.stop(0);
		for (PlayServer p : plays)
			p.stop();
		ArrayList<TiConnection> open;
		synchronized (this)
		{
			open = new ArrayList<TiConnection>(subscriptions.keySet());
		}
		for (TiConnection c : open)
			c.close();
	}

	// ---- calls for tests

	/** Sets a user's points and tells the user's connection (push 160). */
	public synchronized void setPoints(long userid, int points)
	{
		GameUser u = users.get(userid);
		u.point = points;
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 160));
		r.addHeader(new TiHeader((byte) 9, points));
		push(u, r);
	}

	/** Unlocks a game for a user for ms milliseconds. */
	public synchronized void unlock(long userid, int gameid, long ms)
	{
		unlocks.put(userid + ":" + gameid, System.currentTimeMillis() + ms);
	}

	/** Another player, made up with this nickname, opens a table as createSession does; the session, or null. */
	public synchronized GameSession openTable(String nickname, int gameid, String servername)
	{
		GameUser u = new GameUser();
		u.userid = nextUserId++;
		u.nickname = nickname;
		users.put(u.userid, u);
		GameSession s = openTable(u, gameid, servername);
		if (s != null)
			updateTable(s);
		return s;
	}

	/** Whether the user's game input reaches a play server over UDP. */
	public boolean udpInput(long userid)
	{
		for (PlayServer p : plays)
			if (p.udpLinked.contains(userid))
				return true;
		return false;
	}

	/** Forgets a user, so its next log-on is refused. */
	public synchronized void forget(long userid)
	{
		users.remove(userid);
	}

	public synchronized GameUser user(long userid)
	{
		return users.get(userid);
	}

	public synchronized int userCount()
	{
		return users.size();
	}

	/** Requests of this event get no answer. */
	public synchronized void mute(int event)
	{
		muted.add(event);
	}

	public synchronized void unmute(int event)
	{
		muted.remove(event);
	}

	/** File answers wait until releaseFiles, so a download can be paused before its first bytes. */
	public synchronized void holdFiles()
	{
		fileGate = new CountDownLatch(1);
	}

	public synchronized void releaseFiles()
	{
		fileGate.countDown();
		fileGate = null;
	}

	/** The current client version and the state sent to a client reporting another version. */
	public synchronized void setClient(String version, int state)
	{
		client.version = version;
		client.state = state;
	}

	// ---- data

	private void load(File file) throws IOException
	{
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.replace("${http}", http).replace("${host}", host).split("\\|", -1);
			switch (f[0])
			{
			case "version":
				version.gameversion = num(f[1]);
				version.subjectversion = num(f[2]);
				version.platformversion = num(f[3]);
				version.gametypeversion = num(f[4]);
				version.recommendversion = num(f[5]);
				version.sharecontentversion = num(f[6]);
				break;
			case "client":
				client.version = f[1];
				client.versiondetail = f[2];
				client.downloadurl = f[3];
				client.state = num(f[4]);
				break;
			case "tables":
				tables = num(f[1]);
				break;
			case "platform":
				Platform p = new Platform();
				p.platformid = num(f[1]);
				p.platformname = f[2];
				p.platformtype = num(f[3]);
				p.platformstate = num(f[4]);
				p.platformpic = image("platform", f[1]);
				platforms.add(p);
				break;
			case "type":
				GameType t = new GameType();
				t.typeid = num(f[1]);
				t.typename = f[2];
				t.typepic = image("type", f[1]);
				types.add(t);
				break;
			case "game":
				GameInfo g = new GameInfo();
				g.gameid = num(f[1]);
				g.platformid = num(f[2]);
				g.typeid = num(f[3]);
				g.name = f[4];
				g.fileurl = http + "/files/roms/" + f[5];
				g.filesize = (int) new File(www, "roms/" + f[5]).length();
				g.maxplayers = num(f[6]);
				g.productid = num(f[7]);
				g.companyname = f[9];
				g.languageid = 1;
				g.languagename = f[10];
				g.description = f[11];
				g.gamepic = image("game", f[1]);
				g.pyindex = g.name.replaceAll("(\\w)\\w*\\W*", "$1").toLowerCase();
				for (Platform pl : platforms)
					if (pl.platformid == g.platformid)
					{
						g.platformname = pl.platformname;
						g.platformtype = pl.platformtype;
						g.platformpic = pl.platformpic;
					}
				for (GameType ty : types)
					if (ty.typeid == g.typeid)
					{
						g.typename = ty.typename;
						g.typepic = ty.typepic;
					}
				games.put(g.gameid, g);
				if (f[8].equals("1"))
					recommended.add(g);
				break;
			case "subject":
				Subject s = new Subject();
				s.subjectid = num(f[1]);
				s.subjectname = f[2];
				s.subjectpic = image("subject", f[1]);
				subjects.add(s);
				ArrayList<GameInfo> list = new ArrayList<GameInfo>();
				for (String id : f[3].split(","))
					list.add(games.get(num(id)));
				subjectGames.put(s.subjectid, list);
				break;
			case "product":
				ProductInner pi = new ProductInner();
				pi.id = num(f[1]);
				pi.name = f[2];
				pi.point = num(f[3]);
				pi.validdate = num(f[4]);
				pi.description = f[5];
				pi.picurl = image("product", f[1]);
				products.put(pi.id, pi);
				break;
			case "pack":
				ProductOuter po = new ProductOuter();
				po.id = f[1];
				po.name = f[2];
				po.point = num(f[3]);
				po.fee = num(f[4]);
				po.state = num(f[5]);
				po.description = f[6];
				po.picurl = image("pack", f[1]);
				packs.put(po.id, po);
				break;
			case "share":
				ShareContent sc = new ShareContent();
				sc.type = num(f[1]);
				sc.title = f[2];
				sc.content = f[3];
				sc.url = f[4];
				shares.add(sc);
				break;
			case "server":
				PlayServerInfo ps = new PlayServerInfo();
				ps.id = num(f[1]);
				ps.servername = f[2];
				ps.address = f[3];
				// ${play}: a play server stand-in of its own on a free loopback port
				if (f[3].equals("${play}"))
				{
					plays.add(new PlayServer(host, this));
					ps.address = plays.get(plays.size() - 1).address;
				}
				ps.state = num(f[4]);
				servers.add(ps);
				break;
			case "message":
				messages.add(f);
				break;
			}
		}
	}

	private String image(String kind, String id)
	{
		return http + "/files/img/" + kind + id + ".png";
	}

	private static int num(String s)
	{
		return Integer.parseInt(s.trim());
	}

	// ---- connections

	public synchronized void connected(TiConnection conn)
	{
		conn.setEvent(this);
		subscriptions.put(conn, new HashMap<Integer, HashSet<Integer>>());
	}

	public void connectFailed(TiConnection conn)
	{
	}

	public synchronized void disconnected(TiConnection conn)
	{
		subscriptions.remove(conn);
		GameUser u = (GameUser) conn.getAgent();
		if (u == null || u.conn != conn)
			return;
		u.conn = null;
		u.logoned = false;
		// the tables the user opened close with the user's connection
		for (TreeMap<Integer, GameSession> hall : sessions.values())
			for (GameSession s : new ArrayList<GameSession>(hall.values()))
				if (s.players.get(0).userid == u.userid)
					closeTable(s);
	}

	/** The table is gone: removed from the hall and its subscribers told (push 48). */
	private void closeTable(GameSession s)
	{
		hall(s.gameinfo.platformtype).remove(s.tableid);
		TiRequest r = new TiRequest((byte) 1);
		r.addHeader(new TiHeader((byte) 16, 48));
		r.addHeader(new TiHeader((byte) 7, s.gameinfo.platformtype));
		r.addHeader(new TiHeader((byte) 9, s.tableid));
		notifyTable(s, r);
	}

	/** The table changed: its subscribers get the session (push 49). */
	private void updateTable(GameSession s)
	{
		TiRequest update = new TiRequest((byte) 1);
		update.addHeader(new TiHeader((byte) 16, 49));
		update.addHeader(new TiHeader((byte) 7, s.gameinfo.platformtype));
		update.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(s)));
		notifyTable(s, update);
	}

	// ---- calls of the play servers

	public synchronized GameSession session(String key)
	{
		for (TreeMap<Integer, GameSession> hall : sessions.values())
			for (GameSession s : hall.values())
				if (s.sessionkey.equals(key))
					return s;
		return null;
	}

	public synchronized boolean unlocked(long userid, int gameid)
	{
		Long until = unlocks.get(userid + ":" + gameid);
		return until != null && until > System.currentTimeMillis();
	}

	public synchronized void players(String key, ArrayList<GameUser> players)
	{
		GameSession s = session(key);
		if (s == null)
			return;
		if (players.isEmpty())
		{
			closeTable(s);
			return;
		}
		s.players = players;
		s.playercount = players.size();
		updateTable(s);
	}

	public void transactionCreated(TiConnection conn, TiTransaction trans)
	{
		TiRequest q = trans.getRequest();
		TiHeader event = q.getHeader((byte) 16);
		synchronized (this)
		{
			if (event == null)
				trans.sendResponse((byte) -6);
			else if (!muted.contains(event.getInt()))
				answer(conn, trans, q, event.getInt(), (GameUser) conn.getAgent());
		}
	}

	private void push(GameUser u, TiRequest r)
	{
		if (u.conn != null)
			u.conn.createTransaction(r).sendRequest();
	}

	private void notifyTable(GameSession s, TiRequest r)
	{
		for (java.util.Map.Entry<TiConnection, HashMap<Integer, HashSet<Integer>>> e : subscriptions.entrySet())
		{
			HashSet<Integer> ids = e.getValue().get(s.gameinfo.platformtype);
			if (ids != null && ids.contains(s.tableid))
				e.getKey().createTransaction(r).sendRequest();
		}
	}

	// ---- requests

	private void answer(TiConnection conn, TiTransaction t, TiRequest q, int event, GameUser u)
	{
		if (u == null && !(q.getMethod() == 112 && (event == 4 || event == 5)))
		{
			t.sendResponse((byte) -4);
			return;
		}
		long now = System.currentTimeMillis();
		TiResponse r = new TiResponse(q, (byte) -16);
		// account events (method 112) are negated: -4 register, -5 log on, -2 unbind, -3 bind QQ
		switch (q.getMethod() == 112 ? -event : event)
		{
		case -4: // register
			u = new GameUser();
			u.userid = nextUserId++;
			u.token = hex(8);
			u.regtime = now;
			u.credential = new byte[16];
			random.nextBytes(u.credential);
			users.put(u.userid, u);
			logon(conn, t, q, u);
			return;
		case -5: // log on
			u = users.get(q.getHeader((byte) 7).getLong());
			if (u == null || !Arrays.equals(u.credential, q.getHeader((byte) 12).getValue()))
				t.sendResponse((byte) -5);
			else
				logon(conn, t, q, u);
			return;
		case -2: // unbind
			u.resetInfo();
			break;
		case -3: // bind QQ
			u.copyInfoFromBindQQModel(TiObjectConverter.getObject(BindQQModel.class, q.getHeader((byte) 10).getValue()));
			r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(u)));
			break;
		case 16:
			list(t, subjects, false);
			return;
		case 17:
			ArrayList<GameInfo> sg = subjectGames.get(q.getHeader((byte) 7).getInt());
			list(t, sg == null ? new ArrayList<GameInfo>() : sg, false);
			return;
		case 18:
			list(t, platforms, false);
			return;
		case 19:
			list(t, types, false);
			return;
		case 20:
			ArrayList<GameInfo> found = new ArrayList<GameInfo>();
			for (GameInfo g : games.values())
				if ((q.getHeader((byte) 11) == null || g.typeid == q.getHeader((byte) 11).getInt())
						&& (q.getHeader((byte) 7) == null || g.platformid == q.getHeader((byte) 7).getInt()))
					found.add(g);
			int page = q.getHeader((byte) 9) == null ? 0 : q.getHeader((byte) 9).getInt();
			int from = Math.min(page * LIST_PAGE, found.size()), to = Math.min(from + LIST_PAGE, found.size());
			list(t, new ArrayList<GameInfo>(found.subList(from, to)), to < found.size());
			return;
		case 21: // search: the games whose name or initials (pyindex) hold h7, any case
			String key = q.getHeader((byte) 7).getString().toLowerCase();
			ArrayList<GameInfo> hits = new ArrayList<GameInfo>();
			for (GameInfo g : games.values())
				if (g.name.toLowerCase().contains(key) || g.pyindex.contains(key))
					hits.add(g);
			int hitPage = q.getHeader((byte) 9) == null ? 0 : q.getHeader((byte) 9).getInt();
			int hitFrom = Math.min(hitPage * PAGE, hits.size()), hitTo = Math.min(hitFrom + PAGE, hits.size());
			list(t, new ArrayList<GameInfo>(hits.subList(hitFrom, hitTo)), hitTo < hits.size());
			return;
		case 22:
			list(t, recommended, false);
			return;
		case 23: // a searched game opened: counted, no answer
			int searchedId = q.getHeader((byte) 7).getInt();
			if (games.containsKey(searchedId))
				searched.put(searchedId, searched.getOrDefault(searchedId, 0) + 1);
			return;
		case 24: // hot searches: the most searched games first, then the first games, a page of them
			ArrayList<GameInfo> hot = new ArrayList<GameInfo>(games.values());
			hot.sort((a, b) -> searched.getOrDefault(b.gameid, 0) - searched.getOrDefault(a.gameid, 0));
			list(t, new ArrayList<GameInfo>(hot.subList(0, Math.min(PAGE, hot.size()))), false);
			return;
		case 25:
			ArrayList<GameInfo> one = new ArrayList<GameInfo>();
			if (games.get(q.getHeader((byte) 7).getInt()) != null)
				one.add(games.get(q.getHeader((byte) 7).getInt()));
			list(t, one, false);
			return;
		case 26:
			String rom = q.getHeader((byte) 7).getString();
			for (GameInfo g : games.values())
				if (g.fileurl.substring(g.fileurl.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "").equals(rom))
					r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(g)));
			if (r.getHeader((byte) 10) == null)
				r = new TiResponse(q, (byte) -5);
			break;
		case 28:
			list(t, new ArrayList<ProductOuter>(packs.values()), false);
			return;
		case 29:
			ProductInner pi = products.get(q.getHeader((byte) 7).getInt());
			if (pi == null)
				r = new TiResponse(q, (byte) -5);
			else
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(pi)));
			break;
		case 30:
			list(t, shares, false);
			return;
		case 32:
			list(t, new ArrayList<ModelVersion>(Arrays.asList(version)), false);
			return;
		case 33: // a page with the WeChat QR code; opening its link is the scan
			r.addHeader(new TiHeader((byte) 10, "<html><body style=\"margin:0\"><a href=\"" + http + "/wxauth?user=" + u.userid
					+ "\"><img src=\"" + http + "/files/img/wxqr.png\" width=\"100%\"/></a></body></html>"));
			break;
		case 34:
			r.addHeader(new TiHeader((byte) 10, http + "/qqauth?user=" + u.userid));
			break;
		case 48: // subscribe tables: one session a requested table, empty tables with no players
			int pt = q.getHeader((byte) 7).getInt();
			HashMap<Integer, HashSet<Integer>> subs = subscriptions.get(conn);
			if (!subs.containsKey(pt))
				subs.put(pt, new HashSet<Integer>());
			int last = -1;
			for (TiHeader h : q.getHeaders((byte) 9))
			{
				int id = h.getInt();
				subs.get(pt).add(id);
				GameSession s = hall(pt).get(id);
				if (s == null)
				{
					s = new GameSession();
					s.tableid = id;
				}
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(s)));
				last = Math.max(last, id);
			}
			if (last + 1 < tables)
				r.addHeader(new TiHeader((byte) 9, 1));
			break;
		case 49: // unsubscribe, no answer
			subscriptions.get(conn).remove(q.getHeader((byte) 7).getInt());
			return;
		case 50: // create a session at the first free table
			GameSession s = openTable(u, q.getHeader((byte) 7).getInt(), q.getHeader((byte) 9).getString());
			if (s == null)
			{
				t.sendResponse((byte) -5);
				return;
			}
			r.setBody(TiObjectConverter.getBytes(s));
			t.sendResponse(r);
			updateTable(s);
			return;
		case 54: // sessions of a game: h7 platform type, h9 game id
			ArrayList<GameSession> playing = new ArrayList<GameSession>();
			for (GameSession ss : hall(q.getHeader((byte) 7).getInt()).values())
				if (ss.gameinfo.gameid == q.getHeader((byte) 9).getInt())
					playing.add(ss);
			list(t, playing, false);
			return;
		case 59:
			list(t, servers, false);
			return;
		case 69: // messages newer than h8
			long since = q.getHeader((byte) 8) == null ? 0 : q.getHeader((byte) 8).getLong();
			ArrayList<byte[]> found69 = new ArrayList<byte[]>();
			for (String[] m : messages)
				if (Long.parseLong(m[2]) > since)
				{
					TiRequest msg = new TiRequest((byte) 2);
					msg.addHeader(new TiHeader((byte) 1, Long.parseLong(m[1])));
					msg.addHeader(new TiHeader((byte) 2, u.userid));
					msg.addHeader(new TiHeader((byte) 11, num(m[3])));
					msg.addHeader(new TiHeader((byte) 8, Long.parseLong(m[2])));
					GameMessageDescription d = new GameMessageDescription();
					d.nickname = m[4];
					d.content = m[5];
					if (m.length > 6)
					{
						d.reward = new Reward();
						d.reward.id = num(m[6]);
						d.reward.name = m[7];
						d.reward.point = num(m[8]);
					}
					msg.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(d)));
					found69.add(msg.toBytes());
				}
			list(t, found69, false);
			return;
		case 74: // message ack, no answer
			return;
		case 96: // collect the reward h7 that a message offers, once a user; answers the points in h9
			int reward = q.getHeader((byte) 7).getInt();
			int gift = -1;
			for (String[] m : messages)
				if (m.length > 6 && num(m[6]) == reward)
					gift = num(m[8]);
			if (gift < 0 || !collected.add(u.userid + ":" + reward))
			{
				t.sendResponse((byte) -5);
				return;
			}
			u.point += gift;
			r.addHeader(new TiHeader((byte) 9, u.point));
			break;
		case 80: // order: h7 product, h9 game; pays the product's points from the user's
			// a refusal (-3) carries its CommonErrorCode in h9
			ProductInner product = products.get(q.getHeader((byte) 7).getInt());
			GameInfo game = games.get(q.getHeader((byte) 9).getInt());
			int refusal = game == null ? CommonErrorCode.OrderError_GameNotExist
					: product == null || game.productid != product.id ? CommonErrorCode.OrderError_ParameterError
					: u.point < product.point ? CommonErrorCode.OrderError_PointNotEnough : 0;
			if (refusal != 0)
			{
				r = new TiResponse(q, (byte) -3);
				r.addHeader(new TiHeader((byte) 9, refusal));
				break;
			}
			u.point -= product.point;
			unlock(u.userid, game.gameid, product.validdate * DAY);
			r.addHeader(new TiHeader((byte) 9, u.point));
			r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(order(product.id, game.gameid, product.validdate * DAY))));
			break;
		case 81: // order check: -16 only while the game is unlocked
			Long until = unlocks.get(u.userid + ":" + q.getHeader((byte) 9).getInt());
			if (until == null || until <= now)
				r = new TiResponse(q, (byte) -5);
			else
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(order(0, q.getHeader((byte) 9).getInt(), until - now))));
			break;
		case 83:
			ArrayList<GameInfo> owned = new ArrayList<GameInfo>();
			for (GameInfo gi : games.values())
			{
				Long end = unlocks.get(u.userid + ":" + gi.gameid);
				if (end != null && end > now)
					owned.add(gi);
			}
			list(t, owned, false);
			return;
		case 88: // WeChat order, never paid
		case 89: // Alipay order, never paid
			ProductOuter pack = packs.get(TiObjectConverter.getObject(ProductOuter.class, q.getHeader((byte) 10).getValue()).id);
			if (pack == null)
			{
				t.sendResponse((byte) -5);
				return;
			}
			String orderId = (event == 88 ? "wx" : "ali") + u.userid + "-" + nextOrder++;
			if (event == 88)
			{
				WXOrderInfo wx = new WXOrderInfo();
				wx.appid = "stand-in";
				wx.mch_id = "stand-in";
				wx.prepay_id = orderId;
				wx.code_url = http + "/pay?order=" + orderId;
				wx.key = hex(16);
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(wx)));
			}
			else if (q.getHeader((byte) 11) != null)
				r.addHeader(new TiHeader((byte) 10, "<html><body>Order " + orderId + ": " + pack.name + ", " + pack.fee / 100.0 + "</body></html>"));
			else
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(alipay(orderId, pack))));
			break;
		default:
			r = new TiResponse(q, (byte) -6);
		}
		t.sendResponse(r);
	}

	private void logon(TiConnection conn, TiTransaction t, TiRequest q, GameUser u)
	{
		conn.setAgent(u);
		u.conn = conn;
		u.logoned = true;
		TiResponse r = new TiResponse(q, (byte) -16);
		r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(u)));
		ClientVersionInfo info = new ClientVersionInfo();
		info.version = client.version;
		info.versiondetail = client.versiondetail;
		info.downloadurl = client.downloadurl;
		info.state = client.version.equals(q.getHeader((byte) 10).getString()) ? ClientVersionInfo.ClientVersionState_Normal : client.state;
		r.setBody(TiObjectConverter.getBytes(info));
		t.sendResponse(r);
	}

	/** Answers a list, type-10 headers, in -13 parts of about 16 kB and a final -16 part. */
	private void list(TiTransaction t, ArrayList<?> items, boolean hasmore)
	{
		TiResponse part = new TiResponse(t.getRequest(), (byte) -13);
		int size = 0;
		for (Object o : items)
		{
			byte[] b = o instanceof byte[] ? (byte[]) o : TiObjectConverter.getBytes(o);
			if (size + b.length > 16000)
			{
				t.sendResponse(part);
				part = new TiResponse(t.getRequest(), (byte) -13);
				size = 0;
			}
			part.addHeader(new TiHeader((byte) 10, b));
			size += b.length + 3;
		}
		TiResponse r = new TiResponse(t.getRequest(), (byte) -16);
		r.addHeaders(part.getHeaders((byte) 10));
		if (hasmore)
			r.addHeader(new TiHeader((byte) 9, 1));
		t.sendResponse(r);
	}

	/** A session of the game for the user at the first free table of the named server, or null. */
	private GameSession openTable(GameUser u, int gameid, String servername)
	{
		GameInfo g = games.get(gameid);
		PlayServerInfo server = null;
		for (PlayServerInfo ps : servers)
			if (ps.servername.equals(servername))
				server = ps;
		int table = 0;
		while (g != null && hall(g.platformtype).containsKey(table))
			table++;
		if (g == null || server == null || table >= tables)
			return null;
		GameSession s = new GameSession();
		s.tableid = table;
		s.gameinfo = g;
		GameUser player = new GameUser();
		player.userid = u.userid;
		player.nickname = u.nickname;
		player.headimgurl = u.headimgurl;
		player.sex = u.sex;
		s.players.add(player);
		s.servername = server.servername;
		s.gameserver = server;
		s.sessionkey = hex(8);
		s.playercount = 1;
		hall(g.platformtype).put(table, s);
		return s;
	}

	private TreeMap<Integer, GameSession> hall(int platformType)
	{
		if (!sessions.containsKey(platformType))
			sessions.put(platformType, new TreeMap<Integer, GameSession>());
		return sessions.get(platformType);
	}

	private static OrderInner order(int productid, int gameid, long remaining)
	{
		OrderInner o = new OrderInner();
		o.productid = productid;
		o.gameid = gameid;
		o.ordertype = OrderInner.OrderType_Buy;
		o.ordertime = System.currentTimeMillis();
		o.expiretime = remaining;
		return o;
	}

	private AliPayOrderReq alipay(String orderId, ProductOuter pack)
	{
		if (payKey == null)
		{
			try
			{
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(1024);
				payKey = gen.generateKeyPair();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		AliPayOrderReq a = new AliPayOrderReq();
		a.partner = "stand-in";
		a.seller_id = "stand-in";
		a._input_charset = "utf-8";
		a.sign_type = "RSA";
		a.service = "mobile.securitypay.pay";
		a.payment_type = "1";
		a.it_b_pay = "30m";
		a.notify_url = http + "/notify";
		a.out_trade_no = orderId;
		a.subject = pack.name;
		a.body = pack.description;
		a.total_fee = String.valueOf(pack.fee / 100.0);
		a.rsa_private = Base64.getEncoder().encodeToString(payKey.getPrivate().getEncoded());
		a.rsa_public = Base64.getEncoder().encodeToString(payKey.getPublic().getEncoded());
		return a;
	}

	private String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- HTTP

	private void serveHttp(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		String query = x.getRequestURI().getQuery();
		long user = query != null && query.startsWith("user=") ? Long.parseLong(query.substring(5)) : 0;
		if (path.equals("/wxauth") && user(user) != null)
		{
			// the WeChat scan: bind the user to a WeChat profile and tell the client (push 161)
			synchronized (this)
			{
				GameUser u = users.get(user);
				u.openid = "wx" + user;
				u.unionid = "wxunion" + user;
				u.nickname = "WeChat " + user;
				u.headimgurl = http + "/files/img/avatar.png";
				TiRequest r = new TiRequest((byte) 1);
				r.addHeader(new TiHeader((byte) 16, 161));
				r.addHeader(new TiHeader((byte) 10, TiObjectConverter.getBytes(u)));
				push(u, r);
			}
			reply(x, 200, "text/html", "<html><body>Bound.</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		else if (path.equals("/qqauth") && user(user) != null)
		{
			// the QQ authorisation page hands its profile to the app's UserInterface
			String info = "{\"openid\":\"qq" + user + "\",\"nickname\":\"QQ " + user + "\",\"gender\":\"男\",\"figureurl_qq_2\":\"" + http
					+ "/files/img/avatar.png\"}";
			reply(x, 200, "text/html", ("<html><body><script>UserInterface.setUserInfo('" + info + "');</script></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		}
		else if (path.startsWith("/files/") && !path.contains("..") && new File(www, path.substring(7)).isFile())
		{
			File file = new File(www, path.substring(7));
			CountDownLatch gate;
			synchronized (this)
			{
				gate = fileGate;
			}
			if (gate != null)
				try
				{
					gate.await();
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
			long length = file.length(), start = 0, end = length - 1;
			String range = x.getRequestHeaders().getFirst("Range");
			boolean partial = range != null && range.startsWith("bytes=");
			if (partial)
			{
				String[] se = range.substring(6).split("-", -1);
				start = se[0].isEmpty() ? length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
				end = se[0].isEmpty() || se[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(se[1]), length - 1);
				if (start > end)
				{
					x.getResponseHeaders().set("Content-Range", "bytes */" + length);
					reply(x, 416, "text/plain", new byte[0]);
					return;
				}
				x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			byte[] data = new byte[(int) (end - start + 1)];
			try (RandomAccessFile f = new RandomAccessFile(file, "r"))
			{
				f.seek(start);
				f.readFully(data);
			}
			x.getResponseHeaders().set("Accept-Ranges", "bytes");
			reply(x, partial ? 206 : 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", data);
		}
		else
			reply(x, 404, "text/plain", new byte[0]);
	}

	private static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException
	{
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(data);
		}
	}
}
