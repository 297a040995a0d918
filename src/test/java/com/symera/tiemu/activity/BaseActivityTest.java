/*
 * End-to-end Robolectric tests that play an FC ROM and a GBA ROM on the emulator screen, each
 * started through the real UI. The path runs from the main screen or a platform list to the detail
 * screen, then the table list's local choice, then the started activity. Touch-pad presses go into
 * the live core, and results are checked by reading the state files the core writes: a header
 * word, then the frame count, then the key words of players 1 and 2. The hall stub starts and
 * stops around each test; startLocal, saveState, clickOk and readState are shared by both tests.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.copyRom;
import static com.symera.tiemu.TestApp.detailIntent;
import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idleRunning;
import static com.symera.tiemu.TestApp.launchRunning;
import static com.symera.tiemu.TestApp.startBase;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static com.symera.tiemu.TestApp.waitForRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.ShareDialog;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.item.Item_State;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseActivityTest
{
	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
		// every game runs in a fresh process (BaseActivity.onDestroy ends it)
		BaseActivity.choreographerHelper = null;
	}

	@After
	public void tearDown()
	{
		stopHall(server);
	}

	/** FC from the recommended tiles: frames run, the touch pad's B reaches player 1, a state saved then loaded, reset. */
	@Test
	public void fcGamePlaysLocally() throws Exception
	{
		// The ROM file name goes to copyRom together with the detail intent, so the detail screen
		// can offer local play with no download step.
		BaseActivity game = startLocal(detailIntent(launchRunning(), "Star Runner"), "starrun.nes");
		idleRunning(500);
		int[] saved = saveState(game, 1);
		// After 500 ms of running, slot 1 must show more than 10 frames and no key held on player
		// 1.
		assertTrue(saved[0] > 10);
		assertEquals(0, saved[1]);

		game.findViewById(R.id.mask_continue_game).performClick();
		idleRunning(200);
		touch(game, MotionEvent.ACTION_DOWN, "B");
		idleRunning(500);
		// Continue hid the mask, so this click brings it back before saveState presses its save
		// button.
		game.findViewById(R.id.gamepad_settings).performClick();
		int[] later = saveState(game, 2);
		assertTrue(later[0] > saved[0] + 10);
		// With B held, player 1's key word is exactly 32; a change to the pad's key mapping breaks
		// this check.
		assertEquals(32, later[1]);
		// B is released before the load, so the live pad is idle and slot 3 later reads 0 keys.
		touch(game, MotionEvent.ACTION_UP, "B");

		// loading slot 1 takes the game back to its frame
		clickOk(find(game.findViewById(R.id.control_gamemask_state), Item_State.class).get(0)._loadBtn);
		assertEquals(View.GONE, game.findViewById(R.id.control_gamemask).getVisibility());
		game.findViewById(R.id.gamepad_settings).performClick();
		int[] loaded = saveState(game, 3);
		// Slot 3 is written just after loading slot 1, so its frame count sits between slot 1's
		// and slot 2's; a load that did not rewind would give a count above slot 2's.
		assertTrue(loaded[0] >= saved[0] && loaded[0] < later[0]);
		assertEquals(0, loaded[1]);

		// reset loads the state written when the ROM was loaded
		clickOk(game.findViewById(R.id.mask_resetgame));
		int[] reset = saveState(game, 4);
		// Reset goes back further than slot 1, so its count is below slot 1's, which was above 10.
		assertTrue(reset[0] < saved[0]);
	}

	/** GBA from its platform's game list: the texture mode chosen on the detail screen, the touch pad's A, exit with the share dialog. */
	@Test
	public void gbaGamePlaysLocally() throws Exception
	{
		// the list the GBA tile opens (MainActivity's catalog check runs once per process: the FC test goes through it)
		Intent gba = new Intent().putExtra("platformid", 4);
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, gba).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_catalogdetail);
		waitForRunning(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		BaseActivity game = startLocal(detail, "runekeep.gba");
		// Texture mode is 2 because startLocal clicks the texture setting once for platform 4,
		// moving it from 0.
		assertEquals(2, game.getTextureSetting());

		game.findViewById(R.id.mask_continue_game).performClick();
		idleRunning(200);
		touch(game, MotionEvent.ACTION_DOWN, "A");
		idleRunning(300);
		game.findViewById(R.id.gamepad_settings).performClick();
		game.findViewById(R.id.mask_exit_button).performClick();
		ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// Exit writes slot 999 under the platform's own states folder (states4 for GBA), with a
		// .png screenshot beside it.
		String exitState = Consts.ROM_PATH + "states4/runekeep.999";
		int[] state = readState(new File(exitState));
		assertTrue(state[0] > 10);
		// With A held at exit, player 1's key word is 16.
		assertEquals(16, state[1]);
		assertTrue(new File(exitState + ".png").length() > 0);
		share.findViewById(R.id.share_close).performClick();
		idleRunning(100);
		assertTrue(game.isFinishing());
	}

	/**
	 * Copies the ROM, opens the detail screen and starts local play. It asserts that the started
	 * intent targets BaseActivity before startBase builds it.
	 */
	private BaseActivity startLocal(Intent detailIntent, String rom) throws Exception
	{
		GameInfo info = copyRom(detailIntent, rom);
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, detailIntent).setup().get();
		idleRunning(300);
		// Only platform 4 gets the texture click; other platforms start with the detail screen's
		// default mode.
		if (info.platformid == 4) // texture mode 0 -> 2
			detail.findViewById(R.id.gamedeltail_txt_texture).performClick();
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		// The start click's latest dialog is taken to be the table list, so no other dialog may
		// come first here.
		Dialog tables = ShadowDialog.getLatestDialog();
		tables.findViewById(R.id.gamelist_local).performClick();
		idleRunning(100);
		Intent start = shadowOf(detail).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), start.getComponent().getClassName());
		return startBase(start);
	}

	/**
	 * Presses a button that asks for confirmation, confirms with the alert's OK, then idles 100 ms
	 * so the core can act.
	 */
	private static void clickOk(View button) throws Exception
	{
		button.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_ok_btn).performClick();
		idleRunning(100);
	}

	/**
	 * Finds every GameButton whose keyString equals key and sends the action at its centre. An
	 * unknown key sends nothing and fails nothing here, so a later key-word check is what catches
	 * it.
	 */
	private static void touch(BaseActivity game, int action, String key)
	{
		Control_Game_Controller pad = (Control_Game_Controller) game.findViewById(R.id.control_gamepad);
		for (GameButton b : find(pad, GameButton.class))
			if (b.getSetting().keyString.equals(key))
				pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
						(b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f, 0));
	}

	/** Saves slot n through the mask and returns the state the core wrote: frame count, then the keys of players 1 and 2. */
	private int[] saveState(BaseActivity game, int slot) throws Exception
	{
		game.findViewById(R.id.mask_save_state).performClick();
		List<Item_State> items = find(game.findViewById(R.id.control_gamemask_state), Item_State.class);
		clickOk(items.get(slot - 1)._saveBtn);
		// The path is states<PlatformId>/<romId>.00<slot>, e.g. slot 3 gives ".003", so slot must
		// be a single digit.
		return readState(new File(Consts.ROM_PATH + "states" + game.PlatformId + "/" + game.getRomId() + ".00" + slot));
	}

	/**
	 * Reads the header word and three big-endian ints in the order DataInputStream reads them. A
	 * file shorter than 16 bytes throws EOFException and fails the test.
	 */
	private static int[] readState(File f) throws Exception
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			assertEquals(0x54495354, in.readInt());
			return new int[] { in.readInt(), in.readInt(), in.readInt() };
		}
	}
}
