package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.arcadeSurface;
import static com.symera.tiemu.TestApp.detailIntent;
import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.launch;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopArcade;
import static com.symera.tiemu.TestApp.stopHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.TestApp;
import com.symera.tiemu.activity.dialog.ShareDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.controls.GameButton;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.sdl.SDLJni;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.sinaapi.SinaShareActivity;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.Consts;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ArcadeActivityTest {
	private HallServer server;
	private ArcadeActivity game;

	@Before
	public void setUp() throws Exception {
		// each test starts the program as a new process: logged off, the once-a-process catalog check not run
		server = startHall();
		newProcess();
	}

	@After
	public void tearDown() throws Exception {
		// never destroy the activity (its onDestroy ends the process): stop its SDL thread as onDestroy
		// would, and clear the ROM index the ended process would lose
		stopArcade(game);
		SDLJni.setRomIndex(0);
		stopHall(server);
	}

	/** From the detail screen: download, local play, a touch key in a saved state, load, reset, exit with sharing. */
	@Test
	public void localArcadeGamePlaysSavesLoadsResetsAndExitsWithShare() throws Exception {
		game = startLocalGame("Iron Fist Arena");
		// warm-up: 470 frames, kept as the reset state
		waitFor(() -> SDLThread.StateInit);
		assertEquals(470, state(2015)[0]);
		// the ROM's record: 384x224, 6 buttons on the touch pad
		assertEquals(384, ArcadeActivity.mScreenHolderSizeX);
		assertEquals(224, ArcadeActivity.mScreenHolderSizeY);
		Control_Game_Controller pad = (Control_Game_Controller) game.findViewById(R.id.control_gamepad);
		assertEquals(6, find(pad, GameButton.class).size());
		// the mask is up; continue shows the touch pad; hold a button while playing
		game.findViewById(R.id.mask_continue_game).performClick();
		idle(200);
		GameButton button = find(pad, GameButton.class).get(0);
		touch(pad, button, MotionEvent.ACTION_DOWN);
		Thread.sleep(1000);
		// menu opens the mask: save to slot 1 with the button held, to slot 2 a while after letting go
		key(KeyEvent.KEYCODE_MENU);
		int[] s1 = saveState(1);
		assertTrue(s1[0] > 470 + 30);
		assertEquals(button.getSetting().keyCode, s1[1]);
		assertTrue(new File(states() + "001.bmp").exists());
		touch(pad, button, MotionEvent.ACTION_UP);
		Thread.sleep(1500);
		int[] s2 = saveState(2);
		assertTrue(s2[0] > s1[0] + 60);
		assertEquals(0, s2[1]);

		// loading slot 1 takes the game back to its frame
		ViewGroup list = (ViewGroup) game.findViewById(R.id.state_list_view);
		list.getChildAt(0).findViewById(R.id.state_load).performClick();
		confirm();
		assertEquals(View.GONE, game.getMask().getVisibility());
		// the load runs on the game's thread: wait for its toast, as the user does, before the menu
		String loaded = game.getString(R.string.mask_state_loaded);
		waitFor(() -> loaded.equals(ShadowToast.getTextOfLatestToast()));
		key(KeyEvent.KEYCODE_MENU);
		int[] s3 = saveState(3);
		assertTrue(s3[0] >= s1[0] && s3[0] < s2[0]);

		// reset goes back to the warm-up state
		game.findViewById(R.id.mask_resetgame).performClick();
		confirm();
		int[] s4 = saveState(4);
		assertTrue(s4[0] >= 470 && s4[0] < s1[0]);

		// exit saves a screenshot and offers sharing it; sharing to a WeChat chat keeps playing
		game.findViewById(R.id.mask_exit_button).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
		File shot = new File(states() + "999.bmp");
		waitFor(shot::exists);
		WXAPIFactory.setWXAppInstalled(true);
		share.findViewById(R.id.share_to_session).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("Classic games online with friends.", req.message.description);
		assertFalse(share.isShowing());
		assertFalse(game.isFinishing());
		// Weibo gets the screenshot and the game's name
		game.findViewById(R.id.mask_exit_button).performClick();
		waitFor(share::isShowing);
		share.findViewById(R.id.share_to_weibo).performClick();
		Intent weibo = shadowOf(game).getNextStartedActivity();
		assertEquals(SinaShareActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(shot.getPath(), weibo.getStringExtra("weiboshareurl"));
		assertEquals("Iron Fist Arena", weibo.getStringExtra("weibosharegamename"));
		// closing ends the game
		game.findViewById(R.id.mask_exit_button).performClick();
		waitFor(share::isShowing);
		share.findViewById(R.id.share_close).performClick();
		idle(50);
		assertTrue(game.isFinishing());
	}

	/** A game of a multi-game ROM ("#n"): its vertical record by the base name; states and exit screenshot carry the index. */
	@Test
	public void gameOfAMultiGameRomKeepsItsIndexInStatesAndTheExitScreenshot() throws Exception {
		startApp();
		GetDataCallBack<GameInfo> found = new GetDataCallBack<GameInfo>() {
			public void onResultOK() {}
			public void onFailed() {}
		};
		GameHall.getGameInfoByRomName("meteorsq", found);
		waitFor(() -> !found.ret.isEmpty());
		// as the detail screen starts a local game
		GameSession session = new GameSession();
		session.gameinfo = found.ret.get(0);
		Intent play = new Intent(RuntimeEnvironment.getApplication(), ArcadeActivity.class)
				.putExtra("rompath", Consts.ROM_PATH + "5/meteorsq#2.zip").putExtra("touchmode", true)
				.putExtra("localgame", true).putExtra("gamesession", TiObjectConverter.getBytes(session));
		game = play(play);
		waitFor(() -> SDLThread.StateInit);
		// vertical: width and height swap
		assertEquals(224, ArcadeActivity.mScreenHolderSizeX);
		assertEquals(288, ArcadeActivity.mScreenHolderSizeY);
		String states = Consts.ROM_PATH + "states/meteorsq#2.";
		assertTrue(new File(states + "2015").exists());
		// back hides the mask, back again asks to exit; the shared screenshot is this game's
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, game.getMask().getVisibility());
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		File shot = new File(states + "999.bmp");
		waitFor(shot::exists);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_to_weibo).performClick();
		assertEquals(shot.getPath(), shadowOf(game).getNextStartedActivity().getStringExtra("weiboshareurl"));
	}

	/** the program's start, settled once the catalog (and with it the share texts) has come */
	private MainActivity startApp() throws Exception {
		MainActivity main = launch();
		waitFor(() -> find(main.getWindow().getDecorView(), Item_Recommend_Game.class).size() == 5);
		return main;
	}

	private ArcadeActivity startLocalGame(String name) throws Exception {
		MainActivity main = startApp();
		Intent detailIntent = detailIntent(main, name);
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		// not on Wi-Fi: agree to download; the ROM downloads, then the table list opens
		confirm();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TableListDialog);
		TableListDialog tables = (TableListDialog) ShadowDialog.getLatestDialog();
		tables.findViewById(R.id.gamelist_local).performClick();
		idle(100);
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(ArcadeActivity.class.getName(), play.getComponent().getClassName());
		return play(play);
	}

	private static ArcadeActivity play(Intent intent) {
		ArcadeActivity activity = Robolectric.buildActivity(ArcadeActivity.class, intent).setup().get();
		arcadeSurface();
		return activity;
	}

	private static String states() {
		return Consts.ROM_PATH + "states/ironfist.";
	}

	/** saves to an empty slot through the mask's state list and reads the state back */
	private int[] saveState(int slot) throws Exception {
		game.findViewById(R.id.mask_save_state).performClick();
		ViewGroup list = (ViewGroup) game.findViewById(R.id.state_list_view);
		File f = new File(states() + "00" + slot);
		list.getChildAt(slot - 1).findViewById(R.id.state_save).performClick();
		confirm();
		waitFor(() -> f.length() > 0);
		return state(slot);
	}

	private static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.alertdialog_ok_btn).performClick();
		idle(50);
	}

	/** frame count and player 1 pad of the core's "TIST" state file */
	private static int[] state(int slot) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(states() + String.format("%03d", slot)))) {
			assertEquals(0x54495354, in.readInt());
			return new int[] { in.readInt(), in.readInt() };
		}
	}

	private static void touch(View pad, View button, int action) {
		float x = button.getLeft() + button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void key(int code) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(200);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		TestApp.waitFor(20000, condition);
	}
}
