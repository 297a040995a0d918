package com.symera.tiemu.service;

import static com.symera.tiemu.TestApp.arcadeSurface;
import static com.symera.tiemu.TestApp.clickGame;
import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopArcade;
import static com.symera.tiemu.TestApp.stopHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.activity.PadActivity;
import com.symera.tiemu.activity.dialog.ProgressingDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.VirtualPadModel;
import com.symera.tiemu.emuhelper.Control_Game_Player_Select;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.emuhelper.TiInputDevice;
import com.symera.tiemu.entry.LauncherActivity;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.stub.ShadowInputInjection;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.KeyMap;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = ShadowInputInjection.class)
public class VirtualKeypadTest {
	private static final byte[] PHONE = {1, 2, 3, 4};
	private HallServer server;
	private ServiceController<TiVirtualKeypad> service;
	private KeypadClient pad;
	private ArcadeActivity game;

	@Before
	public void setUp() throws Exception {
		// a new process: logged off, the catalog check not run; storage and microphone allowed earlier; the
		// device's built-in virtual keyboard (id -1), the device of injected key events, as on every Android device
		server = startHall();
		newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("Virtual");
		ReflectionHelpers.setField(keyboard, "mId", KeyCharacterMap.VIRTUAL_KEYBOARD);
		shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(keyboard);
	}

	@After
	public void tearDown() throws Exception {
		if (pad != null) pad.close();
		if (service != null) service.destroy();
		// never destroy the game (its onDestroy ends the process): stop its SDL thread as onDestroy would
		stopArcade(game);
		stopHall(server);
	}

	/** Announced from the pad screen, the keypad is accepted, becomes a controller and plays an arcade game as player 1. */
	@Test
	public void keypadAcceptedBecomesAControllerAndPlaysAsPlayerOne() throws Exception {
		ActivityController<MainActivity> mainScreen = startApp();
		MainActivity main = mainScreen.get();
		onWifi();
		main.findViewById(R.id.main_topmenu_4).performClick();
		idle(100);
		main.findViewById(R.id.mycocav_gamepad_image).performClick();
		ActivityController<PadActivity> pads = open(mainScreen, PadActivity.class);
		PadActivity padScreen = pads.get();
		padScreen.findViewById(R.id.pad_connect_virtual).performClick();
		idle(100);
		VirtualPadModel heard = KeypadClient.hear(5000);
		assertEquals(Consts.LISTEN_ADDRESS + ":62015", heard.ip);
		pad = new KeypadClient();
		pad.connect(heard.ip);
		pad.register(PHONE, "Pixel Pad");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TiAlertDialog);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Pixel Pad wants to connect as a virtual keypad. Accept?", ((TextView) ask.findViewById(R.id.alertdialog_detail)).getText().toString());
		ask.findViewById(R.id.alertdialog_ok_btn).performClick();
		assertEquals(-16, ((TiResponse) next(pad)).getResponseCode());
		// back to the main screen: the keypad is among the controllers, counted in the title bar
		padScreen.onBackPressed();
		pads.pause();
		mainScreen.restart().resume();
		pads.stop().destroy();
		waitFor(() -> InputDeviceManager.devices.size() == 1);
		TiInputDevice keypad = InputDeviceManager.devices.values().iterator().next();
		assertEquals("Pixel Pad", keypad.getName());
		assertEquals("1", ((TextView) main.findViewById(R.id.title_bar_gamepad_text)).getText().toString());

		// a local arcade game: the keypad is told its 6 buttons
		game = startLocalGame(mainScreen, "Iron Fist Arena");
		TiRequest started = (TiRequest) next(pad);
		assertEquals(3, started.getMethod());
		assertEquals(6, started.getHeader((byte) 7).getInt());
		// ready once the touch pad holds player 1
		waitFor(() -> SDLThread.StateInit && game.getMask().getDesc(0) != null);
		idle(200);
		// in the mask: player 1 takes the keypad, then the game goes on
		ViewGroup players = (ViewGroup) game.findViewById(R.id.control_gamemask_players);
		players.getChildAt(0).performClick();
		select(game.getWindow().getDecorView(), "Pixel Pad").performClick();
		idle(100);
		assertEquals(keypad.getDescriptor(), game.getMask().getDesc(0));
		game.findViewById(R.id.mask_continue_game).performClick();
		idle(200);
		// held A on the keypad is player 1's A in the core: a state saved meanwhile holds it
		pad.key(KeyEvent.KEYCODE_BUTTON_A, true);
		playThenMenu();
		assertEquals(KeyMap.KEYCODE_BUTTON_A, saveState(1)[1]);

		// the keypad's app restarts: known, it is taken back without asking, told the game's buttons and platform,
		// and is player 1 again: letting go of A lets go of player 1's A
		pad.close();
		waitFor(() -> InputDeviceManager.devices.isEmpty());
		pad = new KeypadClient();
		pad.connect(heard.ip);
		pad.register(PHONE, "Pixel Pad");
		TiResponse back = (TiResponse) next(pad);
		assertEquals(-16, back.getResponseCode());
		assertEquals(6, back.getHeader((byte) 7).getInt());
		assertEquals(5, back.getHeader((byte) 9).getInt());
		waitFor(() -> InputDeviceManager.devices.size() == 1);
		game.findViewById(R.id.mask_continue_game).performClick();
		idle(200);
		pad.key(KeyEvent.KEYCODE_BUTTON_A, false);
		playThenMenu();
		assertEquals(0, saveState(2)[1]);
	}

	/** Not on Wi-Fi nothing is announced; a keypad is refused unless the phone is announced and the user accepts it. */
	@Test
	public void keypadRefusedUnlessAnnouncedAndAccepted() throws Exception {
		service = Robolectric.buildService(TiVirtualKeypad.class).create();
		PadActivity padScreen = Robolectric.buildActivity(PadActivity.class).setup().get();
		padScreen.findViewById(R.id.pad_connect_virtual).performClick();
		idle(100);
		assertEquals("Please connect to Wi-Fi first", ShadowToast.getTextOfLatestToast());
		assertNull(hear());
		// not announcing: refused and closed
		pad = new KeypadClient();
		pad.connect(Consts.LISTEN_ADDRESS + ":62015");
		pad.register(PHONE, "Pixel Pad");
		assertEquals(-4, ((TiResponse) next(pad)).getResponseCode());
		waitFor(() -> pad.closed);
		// announced, but the user refuses it
		pad.close();
		onWifi();
		padScreen.findViewById(R.id.pad_connect_virtual).performClick();
		idle(100);
		pad = new KeypadClient();
		pad.connect(KeypadClient.hear(5000).ip);
		pad.register(PHONE, "Pixel Pad");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TiAlertDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_cancel_btn).performClick();
		assertEquals(-4, ((TiResponse) next(pad)).getResponseCode());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertNotEquals("ACTION_NEWINPUTDEVICE", sent.getAction());
		// cancelling the "connecting" dialog ends the announcement
		Dialog connecting = ShadowDialog.getShownDialogs().get(0);
		assertTrue(connecting instanceof ProgressingDialog && connecting.isShowing());
		connecting.findViewById(R.id.init_quit).performClick();
		idle(100);
		Thread.sleep(600);
		assertNull(hear());
	}

	/**
	 * A phone's pad screen uses the phone as a keypad of a console whose pad screen is connecting: refused, then
	 * accepted; its pad shows the running game's buttons, and its presses reach the console as injected keys.
	 */
	@Test
	public void phoneUsedAsKeypadIsAcceptedAndItsPressesReachTheConsole() throws Exception {
		ActivityController<MainActivity> mainScreen = startApp();
		onWifi();
		mainScreen.get().findViewById(R.id.main_topmenu_4).performClick();
		idle(100);
		mainScreen.get().findViewById(R.id.mycocav_gamepad_image).performClick();
		ActivityController<PadActivity> phoneScreen = open(mainScreen, PadActivity.class);
		PadActivity phone = phoneScreen.get();
		Settings.Secure.putString(phone.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17e0c3");
		// the console's pad screen, in front, announcing; the keys injected to it are recorded
		PadActivity console = Robolectric.buildActivity(PadActivity.class).setup().get();
		List<KeyEvent> keys = new CopyOnWriteArrayList<KeyEvent>();
		Window.Callback window = console.getWindow().getCallback();
		console.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
					if (method.getName().equals("dispatchKeyEvent")) keys.add((KeyEvent) args[0]);
					return method.invoke(window, args);
				}));
		console.findViewById(R.id.pad_connect_virtual).performClick();
		// refused by the console's user
		phone.findViewById(R.id.pad_transfer_virtual).performClick();
		answerAuth(console, false);
		waitFor(() -> (Build.MODEL + " did not take this phone as a keypad").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.id.pad_transfer_virtual, phone.findViewById(R.id.pad_transfer_virtual).getId());
		// again, accepted: the pad shows A and B until a game starts, then the game's buttons
		phone.findViewById(R.id.pad_transfer_virtual).performClick();
		answerAuth(console, true);
		waitFor(() -> phone.getWindow().getDecorView().findViewWithTag("CROSS") != null);
		View pad = phone.getWindow().getDecorView();
		assertEquals(View.GONE, pad.findViewWithTag("X").getVisibility());
		console.sendBroadcast(new Intent("ACTION_GAME_START").putExtra("platformid", 5).putExtra("buttoncount", 4));
		waitFor(() -> pad.findViewWithTag("X").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pad.findViewWithTag("L").getVisibility());
		// A pressed and let go, then the cross's upper left corner: the console is given each key
		touch(pad.findViewWithTag("A"), MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad.findViewWithTag("A"), MotionEvent.ACTION_UP, 10, 10);
		touch(pad.findViewWithTag("CROSS"), MotionEvent.ACTION_DOWN, 5, 5);
		waitFor(() -> keys.size() >= 5);
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(0).getKeyCode());
		assertTrue(keys.get(0).getSource() <= -62015);
		assertEquals(KeyEvent.ACTION_UP, keys.get(2).getAction());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(2).getKeyCode());
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, keys.get(4).getKeyCode());
		waitFor(() -> keys.size() == 6);
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, keys.get(5).getKeyCode());
		// the phone's user leaves: the console lets the keypad go
		assertEquals(1, InputDeviceManager.devices.size());
		phoneScreen.pause().stop().destroy();
		waitFor(() -> InputDeviceManager.devices.isEmpty());
		mainScreen.destroy();
	}

	/** both pad screens ask (one JVM): the console's user answers, and the other ask is let go */
	private static void answerAuth(Activity console, boolean accept) throws Exception {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TiAlertDialog && d.isShowing()).count() == 2);
		for (Dialog ask : ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TiAlertDialog && d.isShowing()).sorted(
				Comparator.comparing(d -> ((ContextWrapper) d.getContext()).getBaseContext() != console)).toArray(Dialog[]::new)) {
			ask.findViewById(accept && ((ContextWrapper) ask.getContext()).getBaseContext() == console ? R.id.alertdialog_ok_btn : R.id.alertdialog_cancel_btn).performClick();
			idle(100);
		}
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(100);
	}

	/** an announcement within 1.5 s, or null */
	private static VirtualPadModel hear() throws Exception {
		try {
			return KeypadClient.hear(1500);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** the game runs a while, then menu brings up the mask */
	private void playThenMenu() throws Exception {
		Thread.sleep(1000);
		idle(100);
		Thread.sleep(1000);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle(200);
	}

	private ActivityController<MainActivity> startApp() throws Exception {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		ActivityController<MainActivity> mainScreen = open(launcher, MainActivity.class);
		MainActivity main = mainScreen.get();
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(TiVirtualKeypad.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(TiVirtualKeypad.class, started).create().startCommand(0, 1);
		waitFor(() -> find(main.getWindow().getDecorView(), Item_Recommend_Game.class).size() == 5);
		return mainScreen;
	}

	/** the activity the one below started comes to the front; the one below goes to the background */
	private static <T extends Activity> ActivityController<T> open(ActivityController<?> below, Class<T> type) {
		Intent intent = shadowOf(below.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		below.pause();
		ActivityController<T> front = Robolectric.buildActivity(type, intent).setup();
		below.stop();
		return front;
	}

	/** as the detail screen starts it on Wi-Fi: download, then the local table */
	private ArcadeActivity startLocalGame(ActivityController<MainActivity> main, String name) throws Exception {
		clickGame(main.get(), name);
		ActivityController<GameDetailActivity> details = open(main, GameDetailActivity.class);
		GameDetailActivity detail = details.get();
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TableListDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_local).performClick();
		idle(100);
		ArcadeActivity activity = open(details, ArcadeActivity.class).get();
		arcadeSurface();
		return activity;
	}

	/** saves to a slot through the mask's state list; returns the core's frame count and player 1 pad */
	private int[] saveState(int slot) throws Exception {
		game.findViewById(R.id.mask_save_state).performClick();
		File f = new File(Consts.ROM_PATH + "states/ironfist.00" + slot);
		f.delete();
		((ViewGroup) game.findViewById(R.id.state_list_view)).getChildAt(slot - 1).findViewById(R.id.state_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_ok_btn).performClick();
		waitFor(() -> f.length() > 0);
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readInt();
			return new int[]{in.readInt(), in.readInt()};
		}
	}

	private static void onWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(Consts.LISTEN_ADDRESS));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private static Control_Game_Player_Select select(View root, String name) {
		for (Control_Game_Player_Select s : find(root, Control_Game_Player_Select.class))
			if (name.equals(s.getName())) return s;
		return null;
	}

	private static Object next(KeypadClient pad) throws Exception {
		for (int i = 0; i < 100; i++) {
			idle(100);
			Object o = pad.next(50);
			if (o != null) return o;
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> ok) throws Exception {
		for (int i = 0; i < 200 && !ok.call(); i++) {
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(ok.call());
	}
}
