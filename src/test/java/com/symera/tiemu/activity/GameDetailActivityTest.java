package com.symera.tiemu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.DownloadDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.ModelVersionChecker;
import com.symera.tiemu.entry.LauncherActivity;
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
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GameDetailActivityTest
{
	private static final long DAY = 24 * 3600 * 1000L;

	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = HallServer.start(0);
		GameHall.disconnect();
		GameHall.serverAddress = server.address();
		SymeraUser.destory();
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
		// each test starts the app as a new process would: the once-a-process model check runs again
		Field checked = ModelVersionChecker.class.getDeclaredField("initialized");
		checked.setAccessible(true);
		checked.set(null, false);
	}

	@After
	public void tearDown()
	{
		GameHall.disconnect();
		server.stop();
		TiTransaction.updateExpireDateTime(30);
		new File(Consts.ROM_PATH + "1/starrun.nes").delete();
	}

	@Test
	public void recommendedGameShowsItsDetailLocked() throws Exception
	{
		MainActivity main = startMain();
		waitFor(() -> recommended(main, "Star Runner") != null);
		recommended(main, "Star Runner").performClick();
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("Star Runner", text(detail, R.id.gamedetail_info_description_title));
		assertEquals("类型：动作类\r\n平台：FC\r\n文件：0.02KB\r\n语言：English\r\n发行商：Pixelworks", text(detail, R.id.gamedetail_info_description));
		assertEquals("Run and jump across seven star worlds.", text(detail, R.id.gamedetail_info_tips));
		assertEquals("Download", text(detail, R.id.gamedeltail_txt_startname));
		assertEquals(View.GONE, detail.findViewById(R.id.gamedetail_info_texture).getVisibility());
		waitFor(() -> shows((ImageView) detail.findViewById(R.id.gamedetail_info_image), "game1.png"));

		// the stand-in has not unlocked it: the badge asks to unlock, which needs a bound account
		waitFor(() -> detail.findViewById(R.id.gamedetail_info_unlock_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.gamedetail_unlock_progress).getVisibility());
		assertEquals("Unlock game", text(detail, R.id.gamedetail_info_unlock_text));
		detail.findViewById(R.id.gamedetail_info_unlock).performClick();
		idle(100);
		assertEquals("Please bind your account first", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void startDownloadsTheRomThenOffersTheTables() throws Exception
	{
		GameDetailActivity detail = detail(game(1)).get();
		assertEquals("Download", text(detail, R.id.gamedeltail_txt_startname));
		// not on Wi-Fi: asked first
		server.holdFiles();
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_ok_btn).performClick();
		idle(100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		server.releaseFiles();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TableListDialog);
		assertEquals("Start game", text(detail, R.id.gamedeltail_txt_startname));
		assertEquals(25, new File(Consts.ROM_PATH + "1/starrun.nes").length());

		// the downloaded game opens ready to start
		ShadowDialog.getLatestDialog().dismiss();
		GameDetailActivity again = detail(game(1)).get();
		assertEquals("Start game", text(again, R.id.gamedeltail_txt_startname));
	}

	@Test
	public void unlockOpensForABoundUserAndTheBadgeFollowsTheServer() throws Exception
	{
		GameInfo game = game(1);
		long userid = SymeraUser.getInstance().userid;
		// the WeChat scan binds the account
		try (InputStream in = new URL("http://" + server.host + ":" + server.httpPort + "/wxauth?user=" + userid).openStream())
		{
			in.readAllBytes();
		}
		waitFor(() -> SymeraUser.getInstance().isBinded());

		ActivityController<GameDetailActivity> controller = detail(game);
		GameDetailActivity detail = controller.get();
		waitFor(() -> detail.findViewById(R.id.gamedetail_info_unlock_text).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.gamedetail_info_unlock).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(GameUnlockActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, TiObjectConverter.getObject(GameInfo.class, next.getByteArrayExtra("gameinfo")).gameid);

		// back from unlocking: the server now says 30 days
		server.unlock(userid, 1, 30 * DAY);
		controller.pause().resume();
		waitFor(() -> text(detail, R.id.gamedetail_info_unlock_text).equals("Left: 30 days"));
		assertFalse(detail.findViewById(R.id.gamedetail_info_unlock).isClickable());
	}

	@Test
	public void gbaGameCyclesTheTextureMode() throws Exception
	{
		GameDetailActivity detail = detail(game(6)).get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gamedetail_info_texture).getVisibility());
		TextView texture = (TextView) detail.findViewById(R.id.gamedeltail_txt_texture);
		assertEquals("Texture: Auto", texture.getText().toString());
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
		GameInfo[] found = new GameInfo[1];
		GameHall.getGameInfoByGameId(gameid, new GetDataCallBack<GameInfo>()
		{
			public void onResultOK()
			{
				found[0] = ret.get(0);
			}

			public void onFailed()
			{
			}
		});
		waitFor(() -> found[0] != null);
		return found[0];
	}

	private static ActivityController<GameDetailActivity> detail(GameInfo game)
	{
		Intent intent = new Intent().putExtra("gameinfo", TiObjectConverter.getBytes(game));
		return Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
	}

	private static boolean shows(ImageView view, String file)
	{
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		Bitmap served = BitmapFactory.decodeFile("stubs/www/img/" + file);
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MainActivity startMain() throws Exception
	{
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	private static View recommended(Activity main, String name)
	{
		return find(main.getWindow().getDecorView(), v -> v instanceof Item_Recommend_Game && v.getTag() instanceof GameInfo
				&& ((GameInfo) v.getTag()).name.equals(name));
	}

	interface Match
	{
		boolean is(View v);
	}

	private static View find(View v, Match m)
	{
		if (m.is(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), m);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			idle(100);
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
