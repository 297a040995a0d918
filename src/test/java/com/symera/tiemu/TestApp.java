package com.symera.tiemu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.ModelVersionChecker;
import com.symera.tiemu.emuhelper.EmuSurfaceView;
import com.symera.tiemu.entry.LauncherActivity;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.sdl.SDLSurface;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.Consts;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** What the Robolectric tests share: the hall stand-in, the program's start, the main looper and the views on screen. */
public class TestApp {
	/** The hall stand-in on a free port, GameHall pointed at it, no user in memory. */
	public static HallServer startHall() throws Exception {
		HallServer server = HallServer.start(0);
		GameHall.disconnect();
		GameHall.serverAddress = server.address();
		SymeraUser.destory();
		return server;
	}

	public static void stopHall(HallServer server) {
		GameHall.disconnect();
		server.stop();
	}

	/**
	 * Each test starts the app as a new process would: the once-a-process model check runs again. Its
	 * files are new, but the checker keeps the first test's path of the saved versions: that file goes.
	 */
	public static void newProcess() throws Exception {
		Field checked = ModelVersionChecker.class.getDeclaredField("initialized");
		checked.setAccessible(true);
		checked.set(null, false);
		Field saved = ModelVersionChecker.class.getDeclaredField("versionFilePath");
		saved.setAccessible(true);
		new File((String) saved.get(null)).delete();
	}

	/** LauncherActivity, then the MainActivity it starts. */
	public static MainActivity launch() {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/** launch(), settled once recommended games show, waiting in real time. */
	public static MainActivity launchRunning() throws Exception {
		MainActivity main = launch();
		waitForRunning(() -> find(main.getWindow().getDecorView(), Item_Recommend_Game.class).size() > 0);
		return main;
	}

	public static void clickGame(Activity main, String name) {
		for (Item_Recommend_Game g : find(main.getWindow().getDecorView(), Item_Recommend_Game.class))
			if (g.getTextView().getText().toString().equals(name))
				g.performClick();
	}

	/** The intent the recommended game's click starts: its detail. */
	public static Intent detailIntent(Activity main, String name) {
		clickGame(main, name);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The ROM where the download puts it. */
	public static GameInfo copyRom(Intent detailIntent, String rom) throws Exception {
		GameInfo info = TiObjectConverter.getObject(GameInfo.class, detailIntent.getByteArrayExtra("gameinfo"));
		File dest = new File(Consts.ROM_PATH + info.platformid + "/" + rom);
		dest.getParentFile().mkdirs();
		Files.copy(new File("stubs/www/roms/" + rom).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return info;
	}

	/** The game screen with the surface calls the system would make. */
	public static BaseActivity startBase(Intent start) throws Exception {
		BaseActivity game = Robolectric.buildActivity(BaseActivity.class, start).setup().get();
		EmuSurfaceView surface = BaseActivity.surfaceView;
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		idleRunning(300);
		return game;
	}

	/** Robolectric makes no surface: the calls the system would make */
	public static void arcadeSurface() {
		SDLSurface surface = ArcadeActivity.surfaceView;
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, 320, 240);
	}

	/** Stops the game's SDL thread as its onDestroy would (which also ends the process). */
	public static void stopArcade(ArcadeActivity game) throws InterruptedException {
		if (game != null && ArcadeActivity.surfaceView.mSDLThread != null) {
			ArcadeActivity.surfaceView.stopThreadRunning();
			ArcadeActivity.surfaceView.mSDLThread.join(5000);
		}
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(10000, condition);
	}

	public static void waitFor(long timeout, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			idle(100);
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Idles in 20 ms steps with as much real time, for the emulator's threads. */
	public static void idleRunning(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	public static void waitForRunning(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleRunning(100);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v)) found.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	public static View find(Activity a, Predicate<View> m) {
		return find(a.getWindow().getDecorView(), m);
	}

	/** The first view in the tree that matches. */
	public static View find(View v, Predicate<View> m) {
		if (m.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), m);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The image view shows the stand-in's picture (compared at its centre). */
	public static boolean shows(ImageView view, String file) {
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		Bitmap served = BitmapFactory.decodeFile("stubs/www/img/" + file);
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The names of the games a list holds. */
	public static List<String> names(AbsListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((GameInfo) list.getAdapter().getItem(i)).name);
		return names;
	}
}
