/*
 * Runs a cold start end to end. It starts a hall server, resets process state, runs the launcher
 * and follows its intent into MainActivity. It then pumps the main looper until the init dialog
 * closes and the catalog views appear. Finally it checks that one user was registered, checks the
 * recommended subjects and games in order, the game types and the platforms, and checks that a
 * model.version file gets written. The server field is shared with tearDown, which passes it to
 * stopHall after each test.
 */
package com.symera.tiemu.entry;

import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.symera.tiemu.item.Item_GameType;
import com.symera.tiemu.item.Item_Platform;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.item.Item_Recommend_Subject;
import com.symera.tiemu.stub.HallServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Held in a field so tearDown still reaches the server when an assertion fails partway through
	 * the test.
	 */
	private HallServer server;

	@After
	public void tearDown() {
		stopHall(server);
	}

	/** First start: the app registers, the init dialog closes and the pages show the stand-in's catalog. */
	@Test
	public void firstStartRegistersAndShowsTheCatalog() throws Exception {
		server = startHall();
		newProcess();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Dialog init = ShadowDialog.getLatestDialog();
		assertTrue(init.isShowing());

		View root = main.getWindow().getDecorView();
		// Polls at most 200 rounds. Each round advances the main looper by 100 ms and sleeps 20 ms
		// of real time so other threads can deliver results. The loop stops once the dialog is
		// gone and at least 5 platforms, 8 game types and 5 recommended games are shown. If the
		// cap is hit, the assertions below fail.
		for (int i = 0; i < 200 && (init.isShowing() || find(root, Item_Platform.class).size() < 5
				|| find(root, Item_GameType.class).size() < 8 || find(root, Item_Recommend_Game.class).size() < 5); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertNotNull(SymeraUser.getInstance());
		assertEquals(1, server.userCount());
		assertFalse(init.isShowing());
		List<String> subjects = new ArrayList<String>();
		for (Item_Recommend_Subject s : find(root, Item_Recommend_Subject.class))
			if (s.getSubject() != null) subjects.add(s.getSubject().subjectname);
		assertEquals("[经典推荐, 双人对战, 新游上架]", subjects.toString());
		List<String> games = new ArrayList<String>();
		for (Item_Recommend_Game g : find(root, Item_Recommend_Game.class))
			games.add(g.getTextView().getText().toString());
		assertEquals("[Star Runner, Sky Lancer, Turbo Loop, Iron Fist Arena, Ninja Dash]", games.toString());
		List<Item_GameType> types = find(root, Item_GameType.class);
		assertEquals(8, types.size());
		assertEquals("射击类", types.get(1).getGameType().typename);
		List<Item_Platform> platforms = find(root, Item_Platform.class);
		assertEquals("FC", platforms.get(0).getPlatform().platformname);
		// every catalog reload has reported back, so the server's versions are kept
		File version = new File(main.getFilesDir(), "model.version");
		// Waits up to 100 looper advances of 100 ms each for the file before asserting that it
		// exists.
		for (int i = 0; i < 100 && !version.exists(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(version.exists());
	}
}
