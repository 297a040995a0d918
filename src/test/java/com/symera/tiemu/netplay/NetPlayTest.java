package com.symera.tiemu.netplay;

import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idleRunning;
import static com.symera.tiemu.TestApp.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.activity.GameHallActivity;
import com.symera.tiemu.activity.dialog.GameListDialog;
import com.symera.tiemu.activity.dialog.ManageDialog;
import com.symera.tiemu.activity.dialog.ServerListDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.controls.VoiceButton;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.entry.LauncherActivity;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.item.Item_ChatMessage;
import com.symera.tiemu.item.Item_GameHall_Table;
import com.symera.tiemu.item.Item_Player;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.stub.HallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Net play: a LAN table, the online lobby's tables on the play server stand-in, and what players do at a table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class NetPlayTest {
	private static final long HOUR = 3600 * 1000L;
	private HallServer server;
	private ActivityController<? extends EmuBaseActivity> playing;
	private GameHallActivity hall;
	private final List<SecondPlayer> others = new ArrayList<SecondPlayer>();

	@Before
	public void setUp() throws Exception {
		// each test starts the program as a new process: logged off, the once-a-process catalog check not run
		server = HallServer.start(0);
		GameHall.disconnect();
		GameHall.serverAddress = server.address();
		SymeraUser.destory();
		newProcess();
		BaseActivity.choreographerHelper = null;
		// the LAN is this machine: on Wi-Fi with the loopback address
		WifiManager wifi = (WifiManager) TiEmuApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
		// the user has let the app use the microphone: a tone, read at 8 kHz as it comes
		shadowOf(TiEmuApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++)
					samples[offset + i] = (short) (i % 20 < 10 ? 4000 : -4000);
				return size;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// the user leaves the game; it is never destroyed (its onDestroy ends the process): its SDL thread stops as there
		if (playing != null)
			playing.pause();
		if (playing != null && playing.get() instanceof ArcadeActivity) {
			ArcadeActivity.surfaceView.stopThreadRunning();
			ArcadeActivity.surfaceView.mSDLThread.join(5000);
		}
		for (SecondPlayer p : others)
			p.socket.dispose();
		ShadowAudioRecord.clearSource();
		TiTransaction.updateExpireDateTime(30);
		GameHall.disconnect();
		server.stop();
	}

	/** A host opens a LAN table from the game detail; a guest's detail lists it, the guest joins, and both run the same frames. */
	@Test
	public void lanGuestSeesTheHostsTableJoinsAndRunsTheSameFrames() throws Exception {
		MainActivity main = main();
		// the host plays over TCP, so the state it serves and the frames it runs come on one ordered link
		main.findViewById(R.id.gamehall_family_imageview).performLongClick();
		GameDetailActivity hostDetail = detail(main, "Iron Fist Arena");
		download(hostDetail);
		ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_create_local).performClick();
		ArcadeActivity host = game(hostDetail, ArcadeActivity.class);
		// the host sits at seat 0 of its own table
		waitFor(() -> host.getMask().getPosMap().get(0) != null);
		host.findViewById(R.id.mask_continue_game).performClick();

		// the guest's detail hears the table's announcement and lists it under the header row
		GameDetailActivity guestDetail = Robolectric.buildActivity(GameDetailActivity.class, hostDetail.getIntent()).setup().get();
		guestDetail.findViewById(R.id.gamedetail_info_startgame).performClick();
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_list);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		idleRunning(100);
		Intent join = shadowOf(guestDetail).getNextStartedActivity();
		assertEquals(ArcadeActivity.class.getName(), join.getComponent().getClassName());
		GameSession table = session(join);
		assertEquals(InetAddress.getLoopbackAddress().getHostAddress() + ":61024", table.gameserver.address);

		SecondPlayer guest = join(table, 777, "Guest");
		assertEquals(1, guest.seat);
		int[] before = guest.state();
		guest.input(0x40);
		GameButton a = button(host, "A");
		touch(host, a, MotionEvent.ACTION_DOWN);
		idleRunning(1000);
		int[] after = guest.state();
		// the host's game ran exactly the frames the guest got, and holds both players' keys
		int[] expected = guest.run(before, after[3]);
		assertTrue(after[0] > before[0]);
		assertEquals(expected[0], after[0]);
		assertEquals(a.getSetting().keyCode, after[1]);
		assertEquals(0x40, after[2]);
		assertEquals(expected[1], after[1]);
		assertEquals(expected[2], after[2]);
	}

	/** The arcade hall: an empty table, a downloaded game, a server, and the game plays there; the table shows the player. */
	@Test
	public void lobbyEmptyTableOpensTheGameOnTheChosenServer() throws Exception {
		MainActivity main = main();
		// a long press on a hall tile picks the input link: the family tile TCP, the arcade tile UDP
		main.findViewById(R.id.gamehall_family_imageview).performLongClick();
		assertTrue(SymeraUser.getInstance().isTcpConnection());
		main.findViewById(R.id.gamehall_arcade_imageview).performLongClick();
		assertFalse(SymeraUser.getInstance().isTcpConnection());
		ArcadeActivity game = onlineGame(main, R.id.gamehall_arcade_imageview, "Iron Fist Arena", 7, "Loopback B", ArcadeActivity.class);
		GameSession table = session(playing.getIntent());
		assertEquals(0, table.tableid);
		assertEquals("Loopback B", table.servername);
		// the game's keys go to the play server over UDP, which relays the frames the game runs on
		waitFor(() -> server.udpInput(SymeraUser.getInstance().userid) && game.NetCore.getDelay() < 100);
		// the mask's check box shows the net state panel (each player's delay)
		game.findViewById(R.id.gamepad_settings).performClick();
		assertEquals(View.GONE, NetStatePanel.getInstance().getVisibility());
		game.findViewById(R.id.control_gamemask_checkbox_shownetstates).performClick();
		assertEquals(View.VISIBLE, NetStatePanel.getInstance().getVisibility());
		GridView grid = (GridView) hall.findViewById(R.id.hall_gamesession_list);
		Item_GameHall_Table tile = (Item_GameHall_Table) grid.getChildAt(0);
		waitFor(() -> tile.getSession() != null);
		// the hall's 60 tables, in two pages of 30
		assertEquals(60, grid.getAdapter().getCount());
		assertEquals("Iron Fist Arena", tile.getTextView().getText().toString());
		assertEquals(SymeraUser.getInstance().userid, tile.getSession().players.get(0).userid);
	}

	/** At a family hall table: chat shows as danmaku, voice goes out, and the holder of seat 0 blocks and kicks a player. */
	@Test
	public void chatShowsAsDanmakuVoiceGoesOutAndTheTableHolderBlocksAndKicks() throws Exception {
		BaseActivity game = onlineGame(main(), R.id.gamehall_family_imageview, "Star Runner", 1, "Loopback A", BaseActivity.class);
		GameSession table = session(playing.getIntent());
		server.unlock(778, 1, HOUR);
		SecondPlayer other = join(table, 778, "Rival");
		assertEquals(1, other.seat);

		other.chat("good luck");
		ListView messages = (ListView) game.findViewById(R.id.list_messages);
		waitFor(() -> messages.getAdapter().getCount() == 1);
		Item_ChatMessage got = (Item_ChatMessage) messages.getAdapter().getItem(0);
		assertEquals("Rival", got.name);
		assertEquals("good luck", got.message);
		// the user's answer from the message list
		game.findViewById(R.id.gamepad_sendmessage).performClick();
		find(game.findViewById(R.id.controls_message_list), EditText.class).get(0).setText("thanks");
		game.findViewById(R.id.btn_send).performClick();
		TiRequest answer = other.messages.poll(10, TimeUnit.SECONDS);
		assertEquals(SymeraUser.getInstance().userid, answer.getHeader((byte) 1).getLong());
		assertEquals("thanks", answer.getBody().getString());

		// holding the voice button sends clips, letting go ends them
		game.findViewById(R.id.btn_close).performClick();
		VoiceButton voice = find(game.findViewById(R.id.control_gamepad), VoiceButton.class).get(0);
		touch(game, voice, MotionEvent.ACTION_DOWN);
		idleRunning(500);
		touch(game, voice, MotionEvent.ACTION_UP);
		TiRequest clip = other.messages.poll(10, TimeUnit.SECONDS);
		assertEquals(1, clip.getHeader((byte) 16).getInt());
		TiRequest end;
		do
			end = other.messages.poll(10, TimeUnit.SECONDS);
		while (end.getHeader((byte) 16).getInt() == 1);
		assertEquals(2, end.getHeader((byte) 16).getInt());

		// seat 0 holds the table: a long press on the other player manages it; blocked, it loses its seat and is muted
		game.findViewById(R.id.gamepad_sendmessage).performClick();
		AbsListView players = (AbsListView) game.findViewById(R.id.list_players);
		waitFor(() -> players.getAdapter().getCount() == 1);
		assertEquals("Rival", ((Item_Player) players.getAdapter().getView(0, null, players)).getPlayer().getNickName());
		assertEquals("Rival", game.NetCore.getInputMap().get(1).getNickName());
		ManageDialog manage = manage(players);
		assertEquals(game.getString(R.string.block), ((TextView) manage.findViewById(R.id.manage_block_btn)).getText().toString());
		manage.findViewById(R.id.manage_block_btn).performClick();
		waitFor(() -> game.NetCore.getInputMap().get(1) == null);
		other.chat("let me play");
		idleRunning(500);
		assertEquals(2, messages.getAdapter().getCount());
		// kicked, it leaves the table
		manage = manage(players);
		assertEquals(game.getString(R.string.unblock), ((TextView) manage.findViewById(R.id.manage_block_btn)).getText().toString());
		manage.findViewById(R.id.manage_kick_btn).performClick();
		waitFor(() -> other.closed);
		waitFor(() -> players.getAdapter().getCount() == 0);
		// the hall hears the table has one player again
		waitFor(() -> server.session(table.sessionkey).playercount == 1);
	}

	/** An occupied table of a game the user has not unlocked: the hall offers unlock or spectate, and a spectator gets no seat. */
	@Test
	public void lockedGameAtAnOccupiedTableOffersUnlockOrSpectate() throws Exception {
		MainActivity main = main();
		download(detail(main, "Iron Fist Arena"));
		ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_close).performClick();
		GameSession occupied = server.openTable("Rival", 7, "Loopback A");
		server.unlock(occupied.players.get(0).userid, 7, HOUR);
		SecondPlayer rival = join(occupied, occupied.players.get(0).userid, "Rival");
		assertEquals(0, rival.seat);
		rival.input(0x20);

		main.findViewById(R.id.gamehall_arcade_imageview).performClick();
		hall = follow(main, GameHallActivity.class);
		GridView grid = (GridView) hall.findViewById(R.id.hall_gamesession_list);
		waitFor(() -> ((Item_GameHall_Table) grid.getChildAt(0)).getSession() != null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TiAlertDialog);
		TiAlertDialog gate = (TiAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(hall.getString(R.string.unlock), gate.getLeftButton().getText().toString());
		assertEquals(hall.getString(R.string.spectate), gate.getRightButton().getText().toString());
		// unlocking needs a bound account
		gate.getLeftButton().performClick();
		idleRunning(100);
		assertTrue(ShadowToast.showedToast(hall.getString(R.string.please_bind_first)));
		assertNull(shadowOf(hall).getNextStartedActivity());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != gate && ShadowDialog.getLatestDialog() instanceof TiAlertDialog);
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
		ArcadeActivity game = game(hall, ArcadeActivity.class);
		// no seat; the game loads the table's state from the rival and follows its frames
		waitFor(() -> rival.stateAsked > 0 && game.NetCore.getPlayerId() == -1);
		idleRunning(1000);
		int[] watched = rival.state();
		assertTrue(watched[0] > SecondPlayer.FRAMES);
		assertEquals(0x20, watched[1]);
		assertTrue(ShadowToast.showedToast(hall.getString(R.string.control_set_failed_need_sit)));
	}

	/** The hall's tables fail to come once: the wait goes away and the next resume lists them. */
	@Test
	public void hallWhoseTablesFailToComeAsksAgainOnResume() throws Exception {
		MainActivity main = main();
		server.mute(48);
		TiTransaction.updateExpireDateTime(1);
		main.findViewById(R.id.gamehall_arcade_imageview).performClick();
		ActivityController<GameHallActivity> c = Robolectric.buildActivity(GameHallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> c.get().findViewById(R.id.wait_framelayout).getVisibility() == View.GONE);
		server.unmute(48);
		c.pause().resume();
		GridView grid = (GridView) c.get().findViewById(R.id.hall_gamesession_list);
		waitFor(() -> grid.getAdapter().getCount() > 0);
	}

	/** A table closes while the list is scrolled past it: the table shown at its child index stays shown. */
	@Test
	public void tableClosedWhileTheListIsScrolledLeavesTheShownTables() throws Exception {
		GameSession first = server.openTable("Rival", 7, "Loopback A");
		for (int i = 1; i <= 5; i++)
			server.openTable("Rival " + i, 7, "Loopback A");
		MainActivity main = main();
		main.findViewById(R.id.gamehall_arcade_imageview).performClick();
		hall = follow(main, GameHallActivity.class);
		GridView grid = (GridView) hall.findViewById(R.id.hall_gamesession_list);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// one row down: the first child shows table 5
		grid.setSelection(5);
		waitFor(() -> grid.getFirstVisiblePosition() == 5 && ((Item_GameHall_Table) grid.getChildAt(0)).getSession() != null);
		server.players(first.sessionkey, new ArrayList<GameUser>());
		idleRunning(1000);
		assertNotNull(((Item_GameHall_Table) grid.getChildAt(0)).getSession());
	}

	/** A player alone at a table asks for the state: nobody holds one, and the table's frames go on. */
	@Test
	public void stateAskedAtATableWithNoOtherPlayerKeepsTheFramesComing() throws Exception {
		GameSession table = server.openTable("Rival", 7, "Loopback A");
		server.unlock(table.players.get(0).userid, 7, HOUR);
		SecondPlayer rival = join(table, table.players.get(0).userid, "Rival");
		assertEquals(-5, rival.request(new TiRequest((byte) 5)).getResponseCode());
		rival.frames.clear();
		rival.input(0x20);
		waitFor(() -> !rival.frames.isEmpty());
	}

	/** From a hall tile: the first empty table, the downloaded game, the server; the game screen joins the table. */
	private <T extends EmuBaseActivity> T onlineGame(MainActivity main, int tile, String name, int gameid, String serverName, Class<T> type)
			throws Exception {
		download(detail(main, name));
		ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_close).performClick();
		server.unlock(SymeraUser.getInstance().userid, gameid, HOUR);
		main.findViewById(tile).performClick();
		hall = follow(main, GameHallActivity.class);
		GridView grid = (GridView) hall.findViewById(R.id.hall_gamesession_list);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		GameListDialog games = (GameListDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) games.findViewById(R.id.gamelist_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ServerListDialog);
		ViewGroup servers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.state_list);
		for (int i = 0; i < servers.getChildCount(); i++)
			if (((TextView) find(servers.getChildAt(i), TextView.class).get(0)).getText().toString().equals(serverName))
				servers.getChildAt(i).performClick();
		waitFor(() -> shadowOf(hall).peekNextStartedActivity() != null);
		T game = game(hall, type);
		waitFor(() -> !game.IsLocal && game.getMask().getPosMap().get(0) != null);
		game.findViewById(R.id.mask_continue_game).performClick();
		return game;
	}

	/** A long press on the first player of the message list's players. */
	private static ManageDialog manage(AbsListView players) {
		players.getOnItemLongClickListener().onItemLongClick(players, players.getAdapter().getView(0, null, players), 0, 0);
		return (ManageDialog) ShadowDialog.getLatestDialog();
	}

	private SecondPlayer join(GameSession table, long userid, String nickname) throws Exception {
		SecondPlayer p = new SecondPlayer(table, userid, nickname);
		others.add(p);
		return p;
	}

	/**
	 * The second player, at class level (the game screen's statics allow one screen a process): a client speaking
	 * the net cores' protocol. It logs on, syncs its seat and loads the table's state as they do, sends its keys, keeps
	 * the frames and messages it gets, and serves its own state ("TIST", FRAMES frames, its keys) when asked.
	 */
	static class SecondPlayer implements TiEventSocket, TiEventReceived {
		static final int FRAMES = 5000;
		final LinkedBlockingQueue<TiRequest> frames = new LinkedBlockingQueue<TiRequest>();
		final LinkedBlockingQueue<TiRequest> messages = new LinkedBlockingQueue<TiRequest>();
		final LinkedBlockingQueue<TiResponse> replies = new LinkedBlockingQueue<TiResponse>();
		final TiTcpSocket socket = new TiTcpSocket(2, 32 * 1024, 30);
		volatile TiConnection conn;
		volatile boolean closed;
		volatile int stateAsked;
		final int seat;
		private int keys, sent;

		SecondPlayer(GameSession table, long userid, String nickname) throws Exception {
			socket.setEvent(this);
			socket.connect(table.gameserver.address, 10);
			for (int i = 0; i < 200 && conn == null; i++)
				Thread.sleep(25);
			TiRequest logon = new TiRequest((byte) 112);
			logon.addHeader(new TiHeader((byte) 16, 1));
			logon.addHeader(new TiHeader((byte) 1, userid));
			logon.addHeader(new TiHeader((byte) 10, nickname));
			logon.addHeader(new TiHeader((byte) 7, table.sessionkey));
			logon.addHeader(new TiHeader((byte) 9, 1));
			assertEquals(-16, request(logon).getResponseCode());
			TiRequest sync = new TiRequest((byte) 1);
			sync.addHeader(new TiHeader((byte) 16, 1));
			sync.addHeader(new TiHeader((byte) 9, -2));
			TiResponse r = request(sync);
			seat = r.getHeader((byte) 9).getInt();
			// -14: others play here, so the state comes first
			if (r.getResponseCode() == -14)
				state();
		}

		TiResponse request(TiRequest q) throws Exception {
			TiTransaction t = conn.createTransaction(q);
			t.setEvent(new TiEventTransaction() {
				public void timeOut(TiTransaction t) {
				}

				public void responseReceived(TiTransaction t, TiResponse r) {
					if (r.getResponseCode() != -13)
						replies.add(r);
				}
			});
			t.sendRequest();
			// the main looper runs meanwhile (a console game's frames run on it)
			long end = System.currentTimeMillis() + 10000;
			TiResponse r;
			while ((r = replies.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return r;
		}

		/** The table's state from another player: frame count, keys of players 1 and 2, and the frame it is at. */
		int[] state() throws Exception {
			TiResponse r = request(new TiRequest((byte) 5));
			assertEquals(-16, r.getResponseCode());
			ByteBuffer b = ByteBuffer.wrap(r.getBody().getValue());
			assertEquals(0x54495354, b.getInt());
			return new int[] { b.getInt(), b.getInt(), b.getInt(), r.getHeader((byte) 9).getInt() };
		}

		/** Runs the frames got after the state's frame up to frame last as a net core does: frame count and keys then. */
		int[] run(int[] state, int last) {
			int[] at = state.clone();
			for (TiRequest f : frames) {
				int id = f.getHeader((byte) 9).getInt();
				if (id <= state[3] || id > last)
					continue;
				// an input of 12 bytes holds two frames' keys (the earlier first), one of 8 bytes one frame's
				ArrayList<TiHeader> seats = f.getHeaders((byte) 7);
				boolean two = true;
				for (TiHeader h : seats)
					two &= h.getValue().length > 8;
				at[0] += two ? 2 : 1;
				for (int i = 0; i < seats.size(); i++)
					at[1 + i] = ByteBuffer.wrap(seats.get(i).getValue()).getInt(two ? 4 : 0);
			}
			return at;
		}

		void input(int keys) {
			this.keys = keys;
			TiRequest q = new TiRequest((byte) 4);
			q.addHeader(new TiHeader((byte) 7, ByteBuffer.allocate(8).putInt(keys).putInt(0).array()));
			q.addHeader(new TiHeader((byte) 8, 30));
			q.addHeader(new TiHeader((byte) 11, sent++));
			conn.createTransaction(q).sendRequest();
		}

		void chat(String text) {
			TiRequest q = new TiRequest((byte) 2);
			q.setBody(new TiBody(text));
			conn.createTransaction(q).sendRequest();
		}

		public void connected(TiConnection c) {
			c.setEvent(this);
			conn = c;
		}

		public void connectFailed(TiConnection c) {
		}

		public void transactionCreated(TiConnection c, TiTransaction t) {
			TiRequest q = t.getRequest();
			if (q.getMethod() == 4)
				frames.add(q);
			else if (q.getMethod() == 5) {
				stateAsked++;
				TiResponse r = new TiResponse(q, (byte) -16);
				r.setBody(new TiBody(ByteBuffer.allocate(40).putInt(0x54495354).putInt(FRAMES).putInt(keys).array()));
				t.sendResponse(r);
			} else if (q.getMethod() == 2)
				messages.add(q);
		}

		public void disconnected(TiConnection c) {
			closed = true;
		}
	}

	/** The game screen the activity starts, with the surface the system would make. */
	private <T extends EmuBaseActivity> T game(Activity from, Class<T> type) throws Exception {
		idleRunning(100);
		Intent start = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), start.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, start).setup();
		playing = screen;
		SurfaceView surface = type == ArcadeActivity.class ? ArcadeActivity.surfaceView : BaseActivity.surfaceView;
		((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
		((SurfaceHolder.Callback) surface).surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 960, 540);
		return screen.get();
	}

	private static GameSession session(Intent game) {
		return TiObjectConverter.getObject(GameSession.class, game.getByteArrayExtra("gamesession"));
	}

	private static GameButton button(Activity game, String key) {
		for (GameButton b : find(game.findViewById(R.id.control_gamepad), GameButton.class))
			if (b.getSetting().keyString.equals(key))
				return b;
		return null;
	}

	private static void touch(Activity game, View button, int action) {
		game.findViewById(R.id.control_gamepad).dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				button.getLeft() + button.getWidth() / 2f, button.getTop() + button.getHeight() / 2f, 0));
	}

	private static MainActivity main() throws Exception {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		waitFor(() -> find(main.getWindow().getDecorView(), Item_Recommend_Game.class).size() == 5);
		return main;
	}

	private static GameDetailActivity detail(MainActivity main, String game) {
		for (Item_Recommend_Game g : find(main.getWindow().getDecorView(), Item_Recommend_Game.class))
			if (g.getTextView().getText().toString().equals(game))
				g.performClick();
		return follow(main, GameDetailActivity.class);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The start button downloads the ROM (off Wi-Fi after the size alert); the table list follows. */
	private static void download(GameDetailActivity detail) throws Exception {
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		if (ShadowDialog.getLatestDialog() instanceof TiAlertDialog)
			((TiAlertDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TableListDialog);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleRunning(100);
		}
	}
}
