/*
 * Robolectric tests open the game list screen against the hall server the ways the app opens it.
 * They go through a type tile, a platform tile with type submenus, the "my games" tab with its
 * Downloaded, unlocked and combined submenus, a subject tile, and a load that fails. The tests
 * read grid contents in order through names(...). They also check that the wait overlay shows
 * while a list loads and hides once it has loaded or failed. Setup and teardown match the detail
 * tests: the server is started, Star Runner's ROM is removed and a new process begins, and
 * afterwards the expiry is set back to 30.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.launch;
import static com.symera.tiemu.TestApp.names;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.shows;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static com.symera.tiemu.TestApp.text;
import static com.symera.tiemu.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_GameType;
import com.symera.tiemu.item.Item_Platform;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.item.Item_Recommend_Subject;
import com.symera.tiemu.item.Item_Submenu;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GameListActivityTest
{
	/**
	 * The eighteen type-1 names in grid order; eighteen is also the count the first test waits
	 * for, which takes more than the first page.
	 */
	private static final List<String> ACTION = Arrays.asList("Star Runner", "Ninja Dash", "Pixel Knight", "Dragon Path", "Shadow Blade",
			"Moon Jump", "Steel Claw", "Rocket Kid", "Tiny Titan", "Jungle Dash", "Lava Climb", "Frost Bot", "Sand Sprint", "Cloud Hop",
			"Brick Brawl", "Neon Ninja", "Crystal Quest", "Storm Fox");

	/**
	 * Assigned in setUp and stopped in tearDown.
	 */
	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
		// Runs after the server starts and the ROM is removed, so the app starts from that state.
		newProcess();
	}

	@After
	public void tearDown()
	{
		stopHall(server);
		// failedLoadTakesTheWaitAway lowers the expiry to 1; setting it back to 30 keeps that from
		// reaching other tests.
		TiTransaction.updateExpireDateTime(30);
		// Removes the ROM that myGamesListsTheDownloadedTheUnlockedAndBoth downloads.
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
	}

	@Test
	public void typeListShowsTheTypesGamesPageByPageAndOpensOne() throws Exception
	{
		MainActivity main = startMain();
		// This top menu entry brings up the type and platform tiles that the next lines search
		// for.
		main.findViewById(R.id.main_topmenu_3).performClick();
		// The tiles load asynchronously, so the test polls for the type-1 tile and then searches
		// again to click it.
		waitFor(() -> find(main, v -> v instanceof Item_GameType && ((Item_GameType) v).getGameType().typeid == 1) != null);
		find(main, v -> v instanceof Item_GameType && ((Item_GameType) v).getGameType().typeid == 1).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The list screen receives the chosen type as the int extra "gametypeid".
		assertEquals(1, next.getIntExtra("gametypeid", 0));

		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, next).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_catalogdetail);
		// the stand-in gives 16 games a page; the rows on screen bring the second page
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 18);
		// The grid keeps the server's order across both pages.
		assertEquals(ACTION, names(grid));
		// The wait overlay is hidden once the pages have loaded.
		assertEquals(View.GONE, list.findViewById(R.id.wait_framelayout).getVisibility());

		// a D-pad key leaves touch mode and takes focus into the grid: the panel shows the selected game
		grid.requestFocusFromTouch();
		idle(100);
		// The first cell, Star Runner, is selected, so the panel shows its FC platform.
		assertEquals("平台：FC", text(list, R.id.gameinfo_txtplatform));
		// one step right selects Ninja Dash
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle(100);
		assertEquals("平台：ARCADE", text(list, R.id.gameinfo_txtplatform));
		// The company label puts a CRLF between its caption and the publisher's name.
		assertEquals("发行商：\r\nArcadia", text(list, R.id.gameinfo_txtcompany));
		ImageView image = (ImageView) list.findViewById(R.id.gameinfo_img);
		// The panel image follows the selection: Ninja Dash, game 9, shows game9.png.
		waitFor(() -> shows(image, "game9.png"));
		// Cells load their own images; child 2, Pixel Knight, shows game11.png.
		waitFor(() -> shows((ImageView) grid.getChildAt(2).findViewById(R.id.item_game_image), "game11.png"));

		// Position 1 is Ninja Dash, so the detail intent carries game 9.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(9, TiObjectConverter.getObject(GameInfo.class, detail.getByteArrayExtra("gameinfo")).gameid);
	}

	@Test
	public void platformListOffersTheTypesAndASubmenuSwitchesTheList() throws Exception
	{
		MainActivity main = startMain();
		main.findViewById(R.id.main_topmenu_3).performClick();
		// The platform-4 tile loads asynchronously like the type tiles.
		waitFor(() -> find(main, v -> v instanceof Item_Platform && ((Item_Platform) v).getPlatform().platformid == 4) != null);
		find(main, v -> v instanceof Item_Platform && ((Item_Platform) v).getPlatform().platformid == 4).performClick();
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_catalogdetail);
		// Platform 4 has six games, all on the first page.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("Rune Keeper", "Shadow Blade", "Rocket Kid", "Lava Climb", "Cloud Hop", "Crystal Quest"), names(grid));

		// "ALL" and one submenu a type
		ViewGroup submenus = (ViewGroup) list.findViewById(R.id.layout_submenu);
		// Nine children: "ALL" plus eight type submenus.
		assertEquals(9, submenus.getChildCount());
		Item_Submenu all = (Item_Submenu) submenus.getChildAt(0);
		// Picks the submenu for type 7.
		Item_Submenu rpg = (Item_Submenu) find(list, v -> v instanceof Item_Submenu && ((Item_Submenu) v).getGameType().typeid == 7);
		rpg.performClick();
		// The overlay appears as soon as the submenu is clicked, before the new list arrives.
		assertEquals(View.VISIBLE, list.findViewById(R.id.wait_framelayout).getVisibility());
		waitFor(() -> names(grid).equals(Arrays.asList("Rune Keeper")));
		// The selection moves from "ALL" to the clicked submenu.
		assertTrue(rpg.isSelected());
		assertFalse(all.isSelected());
		assertEquals(View.GONE, list.findViewById(R.id.wait_framelayout).getVisibility());
	}

	@Test
	public void myGamesListsTheDownloadedTheUnlockedAndBoth() throws Exception
	{
		MainActivity main = startMain();
		// Unlocks game 3 for one day; it is the Sky Lancer entry listed under the unlocked submenu
		// below.
		server.unlock(SymeraUser.getInstance().userid, 3, 24 * 3600 * 1000L);
		// Star Runner downloaded from its detail screen
		waitFor(() -> find(main, v -> v instanceof Item_Recommend_Game && ((GameInfo) v.getTag()).gameid == 1) != null);
		find(main, v -> v instanceof Item_Recommend_Game && ((GameInfo) v.getTag()).gameid == 1).performClick();
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Start on a game not yet downloaded asks first; OK starts the download.
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_ok_btn).performClick();
		// The label changes once the ROM is on disk.
		waitFor(() -> text(detail, R.id.gamedeltail_txt_startname).equals("Start game"));
		// Closes the table list dialog that appears after the download.
		ShadowDialog.getLatestDialog().dismiss();

		main.findViewById(R.id.main_topmenu_4).performClick();
		// The fourth top menu's games image opens the "my games" list.
		main.findViewById(R.id.mycocav_games_image).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, next).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_catalogdetail);
		ViewGroup submenus = (ViewGroup) list.findViewById(R.id.layout_submenu);
		// The first submenu is Downloaded and starts selected, so only the downloaded Star Runner
		// is listed.
		assertEquals("Downloaded", ((TextView) submenus.getChildAt(0).findViewById(R.id.submenu_text)).getText().toString());
		assertEquals(Arrays.asList("Star Runner"), names(grid));

		// The second submenu lists the unlocked games and the third lists both, Sky Lancer ahead
		// of Star Runner.
		submenus.getChildAt(1).performClick();
		waitFor(() -> names(grid).equals(Arrays.asList("Sky Lancer")));
		submenus.getChildAt(2).performClick();
		waitFor(() -> names(grid).equals(Arrays.asList("Sky Lancer", "Star Runner")));
	}

	@Test
	public void subjectTileListsTheSubjectsGamesWithoutSubmenus() throws Exception
	{
		MainActivity main = startMain();
		// Waits for the subject tile to be bound and for its image to load before clicking it.
		waitFor(() -> subject(main, 2) != null && shows(subject(main, 2).getImageView(), "subject2.png"));
		subject(main, 2).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The list screen receives the subject as the int extra "subjectid".
		assertEquals(2, next.getIntExtra("subjectid", 0));
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, next).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_catalogdetail);
		waitFor(() -> names(grid).equals(Arrays.asList("Block Garden", "Turbo Loop", "Meteor Squad", "Castle Siege")));
		// A subject list hides the submenu strip.
		assertEquals(View.GONE, list.findViewById(R.id.scroll_submenu).getVisibility());
	}

	@Test
	public void failedLoadTakesTheWaitAway() throws Exception
	{
		// With an expiry of 1 and the server muted for 20, the load fails; the test checks that
		// the overlay shown at start is taken away anyway.
		TiTransaction.updateExpireDateTime(1);
		server.mute(20);
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, new Intent().putExtra("gametypeid", 1)).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.wait_framelayout).getVisibility());
		waitFor(() -> list.findViewById(R.id.wait_framelayout).getVisibility() == View.GONE);
	}

	private static Item_Recommend_Subject subject(Activity main, int subjectid)
	{
		// The null check skips subject tiles not yet given a subject.
		return (Item_Recommend_Subject) find(main, v -> v instanceof Item_Recommend_Subject && ((Item_Recommend_Subject) v).getSubject() != null
				&& ((Item_Recommend_Subject) v).getSubject().subjectid == subjectid);
	}

	private static MainActivity startMain() throws Exception
	{
		MainActivity main = launch();
		// getInstance may return null before login, so both conditions are polled.
		waitFor(() -> SymeraUser.getInstance() != null && SymeraUser.getInstance().logoned);
		return main;
	}
}
