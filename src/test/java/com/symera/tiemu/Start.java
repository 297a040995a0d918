package com.symera.tiemu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.entry.LauncherActivity;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.stub.HallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The program's start, with Robolectric as the host: starts the hall stand-in, launches LauncherActivity, opens
 * MainActivity, which it forwards to, prints the storage-permission dialog's texts and presses Settings, grants the
 * permission as the system's prompt would, lets the app settle, prints the texts on screen and writes target/start.png.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		HallServer server = HallServer.start(0);
		GameHall.serverAddress = server.address();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// the user's part: read the storage-permission dialog and press Settings
		Dialog ask = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TiAlertDialog && d.isShowing()).findFirst().get();
		StringBuilder asked = new StringBuilder();
		collect(ask.getWindow().getDecorView(), asked);
		System.out.println("== dialog\n" + asked);
		ask.findViewById(R.id.alertdialog_ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the host's part: the system's prompt grants what the activity requested
		String[] requested = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		shadowOf(screen.getApplication()).grantPermissions(requested);
		screen.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_GRANTED});
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the first frame starts the views' fade-ins (the recommended row's takes 500 ms); the second shows them done.
		// Each frame gets its drawing time as a display frame would, since the host may draw none by itself.
		frame(root);
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		bitmap.eraseColor(0);
		frame(root);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + png.getAbsolutePath());
		server.stop();
	}

	private static void frame(View root) throws Exception {
		Field info = View.class.getDeclaredField("mAttachInfo");
		info.setAccessible(true);
		Object attach = info.get(root);
		Field time = attach.getClass().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		time.setLong(attach, SystemClock.uptimeMillis());
	}

	private static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
