/*
 * Stand-in for a play server, the game server the hall's tables are played on: it listens on a loopback TCP and UDP
 * port and speaks the net cores' protocol by handing on to the project's own LAN host classes. A log-on (method 112,
 * h1 = user id, h10 = nickname, h7 = the table's session key) makes the connection a TiGamePlayer of that table's
 * TiGameSession, and LocalNetPlayCore then serves it (seats, chat, voice, input frames, states, kicks) as it does for a
 * LAN table; the UDP input link is served as LocalNetPlay serves it. A player may take a seat only while the hall has
 * the game unlocked for that user; the others watch. The hall hears who is at each table.
 */
package com.symera.tiemu.stub;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTcpListener;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.ticonnection.TiUdpSocket;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.emuhelper.LocalNetPlayCore;
import com.symera.tiemu.emuhelper.TiGamePlayer;
import com.symera.tiemu.emuhelper.TiGameSession;
import com.symera.tiemu.emuhelper.TiThreadSession;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlayServer implements TiEventSocket, TiEventReceived
{
	/** What the play server asks of the hall and tells it. */
	interface Hall
	{
		GameSession session(String key);

		boolean unlocked(long userid, int gameid);

		/** The users now at the table of this key, in the order they came. */
		void players(String key, ArrayList<GameUser> players);
	}

	public final String address;
	private final Hall hall;
	private final TiTcpListener listener;
	private final TiUdpSocket udp;
	private final HashMap<String, TiGameSession> games = new HashMap<String, TiGameSession>();
	private final HashMap<String, LinkedHashMap<TiConnection, GameUser>> tables = new HashMap<String, LinkedHashMap<TiConnection, GameUser>>();
	/** The users whose input link is UDP. */
	final Set<Long> udpLinked = ConcurrentHashMap.newKeySet();

	PlayServer(String host, Hall hall) throws IOException
	{
		this.hall = hall;
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(host)))
		{
			port = probe.getLocalPort();
		}
		address = host + ":" + port;
		listener = new TiTcpListener(4, 32 * 1024, 30);
		listener.setEvent(this);
		listener.listen(host, port, 50);
		udp = new TiUdpSocket(4, 32 * 1024, 30);
		udp.setEvent(new TiEventSocket()
		{
			public void connected(TiConnection c)
			{
				c.setEvent(new Udp());
			}

			public void connectFailed(TiConnection c)
			{
			}
		});
		try
		{
			udp.listen(host, port);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	void stop()
	{
		listener.dispose();
		udp.dispose();
		ArrayList<TiConnection> open = new ArrayList<TiConnection>();
		synchronized (this)
		{
			for (LinkedHashMap<TiConnection, GameUser> t : tables.values())
				open.addAll(t.keySet());
		}
		for (TiConnection c : open)
			c.close();
	}

	public void connected(TiConnection c)
	{
		c.setEvent(this);
	}

	public void connectFailed(TiConnection c)
	{
	}

	public void transactionCreated(TiConnection c, TiTransaction t)
	{
		if (c.getAgent() != null)
		{
			LocalNetPlayCore.getInstance().transactionCreated(c, t);
			return;
		}
		TiRequest q = t.getRequest();
		TiHeader key = q.getHeader((byte) 7), user = q.getHeader((byte) 1);
		GameSession s = q.getMethod() == 112 && key != null && user != null ? hall.session(key.getString()) : null;
		if (s == null)
		{
			t.sendResponse((byte) -4);
			c.close();
			return;
		}
		GameUser u = new GameUser();
		u.userid = user.getLong();
		u.nickname = q.getHeader((byte) 10) == null ? String.valueOf(u.userid) : q.getHeader((byte) 10).getString();
		u.headimgurl = "";
		ArrayList<GameUser> now;
		synchronized (this)
		{
			TiGameSession game = games.get(s.sessionkey);
			if (game == null)
			{
				if (games.isEmpty())
					TiThreadSession.initialize();
				game = new TiGameSession(s);
				games.put(s.sessionkey, game);
				tables.put(s.sessionkey, new LinkedHashMap<TiConnection, GameUser>());
			}
			TiGamePlayer player = new TiGamePlayer(c, game, u.userid);
			player.setAvialable(hall.unlocked(u.userid, s.gameinfo.gameid));
			player.setUserInfo(u);
			c.setAgent(player);
			tables.get(s.sessionkey).put(c, u);
			now = new ArrayList<GameUser>(tables.get(s.sessionkey).values());
		}
		TiResponse r = new TiResponse(q);
		r.addHeader(new TiHeader((byte) 7, ((TiGamePlayer) c.getAgent()).getKey()));
		t.sendResponse(r);
		hall.players(s.sessionkey, now);
	}

	public void disconnected(TiConnection c)
	{
		LocalNetPlayCore.getInstance().disconnected(c);
		String left = null;
		ArrayList<GameUser> now = null;
		synchronized (this)
		{
			for (String key : tables.keySet())
				if (tables.get(key).remove(c) != null)
				{
					left = key;
					// the table is over once its session has no one left
					now = games.get(key).isEmpty() ? new ArrayList<GameUser>() : new ArrayList<GameUser>(tables.get(key).values());
					if (now.isEmpty())
					{
						tables.remove(key);
						games.remove(key);
					}
					break;
				}
		}
		if (left != null)
			hall.players(left, now);
	}

	/** The UDP input link of a logged-on player, as LocalNetPlay serves it. */
	private class Udp implements TiEventReceived
	{
		public void transactionCreated(TiConnection c, TiTransaction t)
		{
			TiRequest q = t.getRequest();
			TiGamePlayer player = (TiGamePlayer) c.getAgent();
			if (player == null)
			{
				TiHeader key = q.getHeader((byte) 7);
				player = q.getMethod() == 0x70 && key != null ? TiGamePlayer.get(TiHelperHex.getHexString(key.getValue())) : null;
				if (player == null)
				{
					t.sendResponse((byte) -5);
					return;
				}
				c.setAgent(player);
				player.initUdpMessageList();
				try
				{
					// package-private in TiGamePlayer; LocalNetPlay sets it from inside the package
					Field link = TiGamePlayer.class.getDeclaredField("udpConnection");
					link.setAccessible(true);
					link.set(player, c);
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
				udpLinked.add(player.getUserId());
				t.sendResponse((byte) -16);
				return;
			}
			if (q.getMethod() == 0x70)
			{
				t.sendResponse((byte) -16);
				return;
			}
			int inputId = q.getHeader((byte) 11) == null ? -1 : q.getHeader((byte) 11).getInt();
			if (inputId < 0 || inputId > player.getInputId())
			{
				player.setInputId(inputId);
				ArrayList<TiHeader> inputs = q.getHeaders((byte) 7);
				if (inputs.size() > 0 && inputs.get(0).getValue().length == 8)
					player.addSingleInput(inputs);
				else if (inputs.size() > 0 && inputs.get(0).getValue().length == 12)
					player.addDoubleInput(inputs);
			}
			if (q.getHeader((byte) 8) != null)
				player.setDelay(q.getHeader((byte) 8).getInt());
			if (q.getHeader((byte) 9) != null)
				player.cutUdpInputList(q.getHeader((byte) 9).getInt());
		}

		public void disconnected(TiConnection c)
		{
		}
	}
}
