/*
 * Tests GameHall against a HallServer stub started before each test, watching its log-on and
 * registration through the local broadcasts that the receiver records in actions. Requests report
 * back through Result, which notes whether a GetDataCallBack ended in onResultOK or onFailed.
 * waitFor drains the Robolectric main looper and polls until a condition holds or 10 seconds pass.
 * tearDown unregisters the receiver, stops the server and puts the transaction expiry back to 30,
 * undoing the 1 that requestWithNoAnswerFails sets.
 */
package com.symera.tiemu.network;

import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.symera.tiemu.datamodel.ClientVersionInfo;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.datamodel.ProductOuter;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.stub.HallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameHallTest
{
	private HallServer server;
	/**
	 * Synchronized because the receiver appends to it while waitFor conditions read it.
	 */
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action is kept so tests can count and order them; the work() call below is
			// what lets a dropped user register again in refusedUserIsDroppedAndRegistersAgain.
			actions.add(intent.getAction());
			// as MainActivity does
			if (intent.getAction().equals("ACTION_USERINFO_DESTROYED"))
				GameHall.work();
		}
	};

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
		IntentFilter filter = new IntentFilter("ACTION_REG_SUCCESS");
		filter.addAction("ACTION_REG_FAILED");
		filter.addAction("ACTION_USERINFO_DESTROYED");
		filter.addAction("ACTION_CLIENTVERSION_UPDATED");
		LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).unregisterReceiver(receiver);
		stopHall(server);
		TiTransaction.updateExpireDateTime(30);
	}

	@Test
	public void firstStartRegistersAndSecondStartLogsOnWithTheStoredUser() throws Exception
	{
		GameHall.work();
		waitFor(() -> actions.contains("ACTION_REG_SUCCESS"));
		SymeraUser user = SymeraUser.getInstance();
		assertNotNull(user);
		assertTrue(user.logoned);
		assertEquals(1, server.userCount());
		// the client's version is the server's: no update notice
		assertFalse(actions.contains("ACTION_CLIENTVERSION_UPDATED"));

		// a second start: no connection and no user in memory, only the stored one
		GameHall.disconnect();
		assertFalse(user.logoned);
		// Clearing the static instance by reflection drops the user from memory, so the next
		// getInstance must rebuild it from what was stored.
		Field instance = SymeraUser.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The 7 points and the "1.1" optional-update client are set only on the server, so seeing
		// them on the client proves the log-on fetched them.
		server.setPoints(user.userid, 7);
		server.setClient("1.1", ClientVersionInfo.ClientVersionState_OptionUpdate);
		GameHall.work();
		waitFor(() -> actions.contains("ACTION_CLIENTVERSION_UPDATED"));
		assertTrue(SymeraUser.getInstance().logoned);
		assertEquals(user.userid, SymeraUser.getInstance().userid);
		assertEquals(1, server.userCount());
		// the log-on brings the server's copy of the user
		assertEquals(7, SymeraUser.getInstance().point);
		// A count of exactly 1 shows the second start logged on and did not register again.
		assertEquals(1, Collections.frequency(actions, "ACTION_REG_SUCCESS"));
	}

	@Test
	public void refusedUserIsDroppedAndRegistersAgain() throws Exception
	{
		GameHall.work();
		waitFor(() -> actions.contains("ACTION_REG_SUCCESS"));
		long first = SymeraUser.getInstance().userid;
		GameHall.disconnect();
		// After forget, the server no longer knows the stored user, so the next work() has that
		// user refused.
		server.forget(first);

		GameHall.work();
		waitFor(() -> Collections.frequency(actions, "ACTION_REG_SUCCESS") == 2);
		// Index 0 holds the first ACTION_REG_SUCCESS, so a position above 0 means the destroy
		// notice came after that first registration.
		assertTrue(actions.indexOf("ACTION_USERINFO_DESTROYED") > 0);
		assertNotEquals(first, SymeraUser.getInstance().userid);
		assertNotNull(server.user(SymeraUser.getInstance().userid));
	}

	@Test
	public void requestsMadeBeforeLogOnGoOutAfterIt() throws Exception
	{
		Result<Platform> platforms = new Result<Platform>();
		Result<GameInfo> games = new Result<GameInfo>();
		// No work() call here: the requests alone start the log-on, and they are answered only
		// after it.
		GameHall.getPlatforms(platforms);
		GameHall.getGames(0, 0, 0, games);
		waitFor(() -> platforms.done && games.done);
		assertTrue(actions.contains("ACTION_REG_SUCCESS"));
		assertTrue(platforms.ok);
		assertEquals(5, platforms.ret.size());
		assertTrue(games.ok);
		assertEquals(16, games.ret.size());
		assertTrue(games.hasmore);
	}

	@Test
	public void requestWithNoAnswerFails() throws Exception
	{
		GameHall.work();
		waitFor(() -> actions.contains("ACTION_REG_SUCCESS"));
		// With the server muted and the expiry lowered to 1, the product request gets no answer in
		// time and ends in onFailed.
		TiTransaction.updateExpireDateTime(1);
		server.mute(28);
		Result<ProductOuter> products = new Result<ProductOuter>();
		GameHall.getProductOuter(products);
		waitFor(() -> products.done);
		assertFalse(products.ok);
	}

	@Test
	public void requestWhileTheHallIsOutOfReachFails() throws Exception
	{
		// The server is stopped before any log-on, so the request cannot reach the hall.
		server.stop();
		Result<Platform> platforms = new Result<Platform>();
		GameHall.getPlatforms(platforms);
		waitFor(() -> platforms.done);
		assertFalse(platforms.ok);
	}

	@Test
	public void gamesStayLockedUntilPaidWithPoints() throws Exception
	{
		GameHall.work();
		waitFor(() -> actions.contains("ACTION_REG_SUCCESS"));
		long userid = SymeraUser.getInstance().userid;
		Result<String> check = new Result<String>();
		GameHall.orderCheck(1, check);
		Result<String> order = new Result<String>();
		GameHall.orderGame(1, 1, order);
		waitFor(() -> check.done && order.done);
		assertFalse(check.ok);
		assertFalse(order.ok);

		// Points set on the server reach the client unasked; waitFor holds until they arrive.
		// Paying for game 1 then brings 150 down to 50, so the order costs 100.
		server.setPoints(userid, 150);
		waitFor(() -> SymeraUser.getInstance().point == 150);
		Result<String> paid = new Result<String>();
		GameHall.orderGame(1, 1, paid);
		waitFor(() -> paid.done);
		assertTrue(paid.ok);
		assertEquals(50, SymeraUser.getInstance().point);
		Result<String> unlocked = new Result<String>();
		GameHall.orderCheck(1, unlocked);
		waitFor(() -> unlocked.done);
		assertTrue(unlocked.ok);
		assertTrue(unlocked.ret.get(0).contains("30"));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Runs the callbacks and broadcasts queued on the main looper, which would otherwise
			// never reach actions or a Result.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Fails the test once the 10-second deadline passes with the condition still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static class Result<T> extends GetDataCallBack<T>
	{
		/**
		 * Volatile because callbacks set these while waitFor lambdas read them; done is set on
		 * either outcome, ok only on success.
		 */
		volatile boolean done, ok;

		@Override
		public void onResultOK()
		{
			ok = done = true;
		}

		@Override
		public void onFailed()
		{
			done = true;
		}
	}
}
