/*
 * Robolectric tests drive the game detail screen against a local hall server that is started for
 * each test. They cover opening a recommended game from the main screen, downloading its ROM,
 * unlocking it for a bound account, and cycling the texture mode of game 6. setUp starts the
 * server, deletes Star Runner's ROM and begins a new process. tearDown stops the server, sets the
 * transaction expiry back to 30 and deletes the ROM again, so every test starts with game 1 not
 * downloaded. Helpers fetch a GameInfo through GameHall's callback, build the detail activity from
 * it, or find a recommended tile by name.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.launch;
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
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.DownloadDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GameDetailActivityTest
{
	/**
	 * One day in milliseconds, 86,400,000. It is long because the unlock test passes 30 * DAY =
	 * 2,592,000,000, which is past the int range.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Assigned in setUp and stopped in tearDown, so every test talks to its own server.
	 */
	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
		// With the ROM gone, game 1 opens as not downloaded and its start button reads "Download".
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
		// Runs after the server is up and the ROM is deleted, so the new process starts from both
		// conditions.
		newProcess();
	}

	@After
	public void tearDown()
	{
		stopHall(server);
		// Sets the expiry back to 30 in case a test changed it, so the value does not carry into
		// the next test.
		TiTransaction.updateExpireDateTime(30);
		// Removes the ROM the download test wrote, so later tests again find game 1 not
		// downloaded.
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
	}

	@Test
	public void recommendedGameShowsItsDetailLocked() throws Exception
	{
		MainActivity main = launch();
		// The recommended tiles arrive from the hall asynchronously, so the test polls until Star
		// Runner's tile exists before clicking it.
		waitFor(() -> recommended(main, "Star Runner") != null);
		recommended(main, "Star Runner").performClick();
		// The click only records the started intent; the detail activity is built from that
		// recorded intent, so it gets exactly the extras the main screen sent.
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("Star Runner", text(detail, R.id.gamedetail_info_description_title));
		// The info block joins its type, platform, size, language and publisher lines with CRLF
		// separators.
		assertEquals("类型：动作类\r\n平台：FC\r\n文件：0.02KB\r\n语言：English\r\n发行商：Pixelworks", text(detail, R.id.gamedetail_info_description));
		assertEquals("Run and jump across seven star worlds.", text(detail, R.id.gamedetail_info_tips));
		assertEquals("Download", text(detail, R.id.gamedeltail_txt_startname));
		// The texture row stays hidden for game 1; only game 6's test expects it visible.
		assertEquals(View.GONE, detail.findViewById(R.id.gamedetail_info_texture).getVisibility());
		// The cover loads asynchronously, so the test polls until the image view shows game1.png.
		waitFor(() -> shows((ImageView) detail.findViewById(R.id.gamedetail_info_image), "game1.png"));

		// the stand-in has not unlocked it: the badge asks to unlock, which needs a bound account
		waitFor(() -> detail.findViewById(R.id.gamedetail_info_unlock_text).getVisibility() == View.VISIBLE);
		// The progress bar is already hidden once the badge text is visible.
		assertEquals(View.GONE, detail.findViewById(R.id.gamedetail_unlock_progress).getVisibility());
		assertEquals("Unlock game", text(detail, R.id.gamedetail_info_unlock_text));
		// With no bound account the click only raises a toast; the null next-activity check below
		// confirms that nothing was launched.
		detail.findViewById(R.id.gamedetail_info_unlock).performClick();
		// Lets the main looper run so the toast is posted before it is read.
		idle(100);
		assertEquals("Please bind your account first", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void startDownloadsTheRomThenOffersTheTables() throws Exception
	{
		// Opens the detail screen directly from the hall's GameInfo for game 1, skipping the main
		// screen.
		GameDetailActivity detail = detail(game(1)).get();
		assertEquals("Download", text(detail, R.id.gamedeltail_txt_startname));
		// not on Wi-Fi: asked first
		server.holdFiles();
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		// Accepting the confirmation dialog is what starts the download.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_ok_btn).performClick();
		idle(100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		server.releaseFiles();
		// When the download ends, the table list dialog replaces the download dialog and the start
		// label switches to "Start game".
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TableListDialog);
		assertEquals("Start game", text(detail, R.id.gamedeltail_txt_startname));
		// The whole 25-byte ROM is written under ROM_PATH/1/starrun.nes.
		assertEquals(25, new File(Consts.ROM_PATH + "1/starrun.nes").length());

		// the downloaded game opens ready to start
		ShadowDialog.getLatestDialog().dismiss();
		// A fresh detail activity for the same game finds the file on disk and opens with "Start
		// game".
		GameDetailActivity again = detail(game(1)).get();
		assertEquals("Start game", text(again, R.id.gamedeltail_txt_startname));
	}

	@Test
	public void unlockOpensForABoundUserAndTheBadgeFollowsTheServer() throws Exception
	{
		GameInfo game = game(1);
		// The singleton user's id, used both to bind through the server and to unlock on it.
		long userid = SymeraUser.getInstance().userid;
		// the WeChat scan binds the account
		try (InputStream in = new URL("http://" + server.host + ":" + server.httpPort + "/wxauth?user=" + userid).openStream())
		{
			// Reading the full response completes the request before the test starts polling the
			// bind state.
			in.readAllBytes();
		}
		// The binding reaches the app asynchronously, so the test polls isBinded.
		waitFor(() -> SymeraUser.getInstance().isBinded());

		// The controller is kept so the activity can be paused and resumed after the unlock.
		ActivityController<GameDetailActivity> controller = detail(game);
		GameDetailActivity detail = controller.get();
		waitFor(() -> detail.findViewById(R.id.gamedetail_info_unlock_text).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.gamedetail_info_unlock).performClick();
		// For a bound user the badge click starts GameUnlockActivity, carrying the serialized game
		// under "gameinfo".
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(GameUnlockActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, TiObjectConverter.getObject(GameInfo.class, next.getByteArrayExtra("gameinfo")).gameid);

		// back from unlocking: the server now says 30 days
		server.unlock(userid, 1, 30 * DAY);
		// The pause and resume cycle is followed by the badge reading the server's new 30-day
		// unlock.
		controller.pause().resume();
		waitFor(() -> text(detail, R.id.gamedetail_info_unlock_text).equals("Left: 30 days"));
		// Once the game is unlocked the badge shows the days left and no longer takes clicks.
		assertFalse(detail.findViewById(R.id.gamedetail_info_unlock).isClickable());
	}

	@Test
	public void gbaGameCyclesTheTextureMode() throws Exception
	{
		// Unlike game 1, game 6 shows the texture row.
		GameDetailActivity detail = detail(game(6)).get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gamedetail_info_texture).getVisibility());
		TextView texture = (TextView) detail.findViewById(R.id.gamedeltail_txt_texture);
		assertEquals("Texture: Auto", texture.getText().toString());
		// Each click advances Auto → Mode 2 → Mode 3 → Auto; Mode 3 stores 3 in the user's
		// textureMode and Auto stores 0.
		texture.performClick();
		assertEquals("Texture: Mode 2", texture.getText().toString());
		texture.performClick();
		assertEquals("Texture: Mode 3", texture.getText().toString());
		assertEquals(3, SymeraUser.getInstance().textureMode);
		texture.performClick();
		assertEquals("Texture: Auto", texture.getText().toString());
		assertEquals(0, SymeraUser.getInstance().textureMode);
	}

	/** The game as the hall has it, asked the way the app asks. */
	private static GameInfo game(int gameid) throws Exception
	{
		// A one-element array lets the anonymous callback hand its result to the polling lambda,
		// since captured locals must be effectively final.
		GameInfo[] found = new GameInfo[1];
		GameHall.getGameInfoByGameId(gameid, new GetDataCallBack<GameInfo>()
		{
			public void onResultOK()
			{
				// ret is the callback's result list; the first entry is the requested game.
				found[0] = ret.get(0);
			}

			// A failure leaves found[0] null, so the wait below is not ended by it.
			public void onFailed()
			{
			}
		});
		waitFor(() -> found[0] != null);
		return found[0];
	}

	private static ActivityController<GameDetailActivity> detail(GameInfo game)
	{
		// The game is serialized under "gameinfo", the same extra key the app's own intents carry.
		Intent intent = new Intent().putExtra("gameinfo", TiObjectConverter.getBytes(game));
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
	}

	private static View recommended(Activity main, String name)
	{
		// Searches the decor view for a recommended tile whose tag is a GameInfo with this name;
		// the instanceof test skips tiles tagged otherwise, and the callers treat a null result as
		// not yet loaded.
		return find(main.getWindow().getDecorView(), v -> v instanceof Item_Recommend_Game && v.getTag() instanceof GameInfo
				&& ((GameInfo) v.getTag()).name.equals(name));
	}
}
