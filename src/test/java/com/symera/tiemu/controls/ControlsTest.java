/*
 * Robolectric tests cover the in-game controls of Star Runner, game 1 on FC. They map pad keys in
 * the mask, give plugged pads to players, edit and save the virtual pad, cancel a touch, report
 * device changes, switch screen modes, bind combos and turbo, and read key map and layout files.
 * startFc goes from the app's start through the detail screen to the running game activity, and
 * play leaves the mask. coreKeys reads the keys the core holds for players 1 and 2 by saving a
 * state snapshot and reading two ints after its header. Pads are InputDevices built here and
 * registered with the shadow InputManager, and every key event carries its pad.
 */
package com.symera.tiemu.controls;

import static com.symera.tiemu.TestApp.copyRom;
import static com.symera.tiemu.TestApp.detailIntent;
import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idleRunning;
import static com.symera.tiemu.TestApp.launchRunning;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startBase;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.emuhelper.Control_Game_Player_Select;
import com.symera.tiemu.emuhelper.Control_KeyMap;
import com.symera.tiemu.emuhelper.InputDeviceManager;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_VirtualPadLayout;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.settings.PadLayoutSettings;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.KeyMap;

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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** In-game controls, opened from the game screen's mask of an FC game (Star Runner, game 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest
{
	/**
	 * Assigned in setUp and stopped in tearDown.
	 */
	private HallServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startHall();
		// every test starts the program as a new process: the once-a-process catalog check not run,
		// no game's frame helper, the plugged-in pads looked up anew, the FC keys read from its files
		newProcess();
		BaseActivity.choreographerHelper = null;
		// initCount is a private static AtomicInteger, so the test resets it to 0 through
		// reflection.
		Field count = InputDeviceManager.class.getDeclaredField("initCount");
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
		KeyMap.initfc();
	}

	@After
	public void tearDown()
	{
		stopHall(server);
	}

	@Test
	public void padKeysMappedInTheMaskDrivePlayerOne() throws Exception
	{
		InputDevice pad = plugPad(11);
		BaseActivity game = startFc();
		// The pad is given to player 1's slot before the settings are opened.
		givePad(game, 0, pad);

		game.findViewById(R.id.mask_pad_settings).performClick();
		idleRunning(100);
		// The key map control is looked up inside the mask.
		Control_KeyMap keyMap = find(game.getMask(), Control_KeyMap.class).get(0);
		keyMap.findViewById(R.id.btn_start_setting).performClick();
		idleRunning(100);
		// The first key press only chooses which device is mapped; the prompt then asks for Up.
		press(game, pad, KeyEvent.KEYCODE_BUTTON_A); // picks the pad
		assertEquals("Press the key for Up", ((TextView) keyMap.findViewById(R.id.tMessage)).getText().toString());
		// up, left, down, right, A, B, turbo A, turbo B, select, start
		for (int k : new int[] { KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_J,
				KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2 })
			press(game, pad, k);
		// Ten key presses answer all ten prompts, and the start button shows again.
		assertEquals(View.VISIBLE, keyMap.findViewById(R.id.btn_start_setting).getVisibility());

		play(game);
		// K is now B and W is Up; holding both gives player 1 the bits B | Up in the core.
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K));
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		idleRunning(100);
		assertEquals(KeyMap.KEYCODE_BUTTON_B | KeyMap.KEYCODE_DPAD_UP, coreKeys()[0]);
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K));
		// the pad's own B button is no longer B
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		idleRunning(100);
		assertEquals(KeyMap.KEYCODE_DPAD_UP, coreKeys()[0]);
	}

	@Test
	public void pluggedPadsShowInThePlayerStripAndPlayForTheirPlayer() throws Exception
	{
		plugPad(21);
		// Two pads are plugged, and only pad 22 is kept to send keys.
		InputDevice pad = plugPad(22);
		BaseActivity game = startFc();
		ViewGroup players = (ViewGroup) game.findViewById(R.id.control_gamemask_players);
		// Clicking player 2's slot opens the strip of controllers to choose from.
		players.getChildAt(1).performClick();
		idleRunning(100);
		List<String> strip = new ArrayList<String>();
		for (Control_Game_Player_Select s : find(game.findViewById(R.id.control_gamemask_controllers_scroll_view), Control_Game_Player_Select.class))
			strip.add(s.getName());
		// The message shows the strip's names if the check fails.
		assertTrue(strip.toString(), strip.contains("Pad 21") && strip.contains("Pad 22"));
		strip(game, "pad-22").performClick();
		idleRunning(100);
		// Player 2's slot now shows the chosen pad's name.
		assertEquals("Pad 22", ((Control_Game_Player_Select) players.getChildAt(1)).getName());

		play(game);
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		idleRunning(100);
		int[] keys = coreKeys();
		// Player 1 holds nothing, while player 2 holds A from pad 22.
		assertEquals(0, keys[0]);
		assertEquals(KeyMap.KEYCODE_BUTTON_A, keys[1]);
	}

	@Test
	public void virtualPadEditedAndSavedForTheGameIsTheGamesPad() throws Exception
	{
		// Touch mode lets the editor's views react to the simulated touches.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BaseActivity game = startFc();
		game.findViewById(R.id.mask_virtual_settings).performClick();
		// The longer idle lets the layout list load before it is read.
		idleRunning(500);
		List<String> names = new ArrayList<String>();
		Item_VirtualPadLayout current = null;
		for (Item_VirtualPadLayout item : find(game.getMask(), Item_VirtualPadLayout.class))
		{
			String name = ((TextView) item.findViewById(R.id.txt_layout_name)).getText().toString();
			names.add(name);
			// The current layout is the item whose name equals the edit_current string.
			if (name.equals(game.getString(R.string.edit_current)))
				current = item;
		}
		assertEquals(3, names.size()); // the current layout and the two built-in FC ones
		current.performClick();
		idleRunning(200);
		ControllerEditor editor = (ControllerEditor) game.findViewById(R.id.controller_editor);
		assertEquals(View.VISIBLE, editor.getVisibility());

		GameButton a = button(editor, "A");
		// The margins before the drag, used for the expected values below.
		int x = a.getSetting().xMargin, y = a.getSetting().yMargin;
		drag(a, -100, -50); // A is placed from the right and bottom edges
		editor.findViewById(R.id.botton_size_seek_bar).findViewById(R.id.seekbar_increase).performClick();
		editor.findViewById(R.id.botton_alpha_seek_bar).findViewById(R.id.seekbar_decrease).performClick();
		editor.findViewById(R.id.btn_set_direction).performClick(); // joystick -> cross
		for (int i = 0; i < 2; i++)
		{
			// Each round adds a combo of every button offered in the dialog, so the loop leaves
			// two A + B combos.
			editor.findViewById(R.id.btn_add_combo).performClick();
			idleRunning(100);
			Dialog combo = ShadowDialog.getLatestDialog();
			for (GameButton b : find(combo.getWindow().getDecorView(), GameButton.class))
				b.performClick();
			combo.findViewById(R.id.alertdialog_ok_btn).performClick();
			idleRunning(100);
		}
		// A zero-distance drag touches the AB combo without moving it, just before the delete.
		drag(button(editor, "AB"), 0, 0);
		editor.findViewById(R.id.btn_del_combo).performClick();
		// Saving for the game writes a three-part file name; the platform-wide file has two parts.
		editor.findViewById(R.id.btn_save_game).performClick();
		idleRunning(300);

		assertEquals(View.GONE, editor.getVisibility());
		assertTrue(new File(game.getFilesDir(), "1_2_1.layout").exists());
		Control_Game_Controller pad = (Control_Game_Controller) game.findViewById(R.id.control_gamepad);
		GameButton shownA = button(pad, "A");
		// moved in steps of 5dp
		assertEquals((x + 100) / 5 * 5, shownA.getSetting().xMargin);
		assertEquals((y + 50) / 5 * 5, shownA.getSetting().yMargin);
		// One step up in size and one step down in alpha give a scale of 1100 and an alpha of 50.
		assertEquals(1100, shownA.getSetting().scale);
		assertEquals(50, shownA.getSetting().alpha);
		// A direction theme of 1 is the cross set by the direction button.
		assertEquals(1, find(pad, GameDirection.class).get(0).getSetting().directionTheme);
		int combos = 0;
		for (GameButton b : find(pad, GameButton.class))
			if (b.isCombo())
			{
				combos++;
				// A combo's key code is the OR of its buttons' bits.
				assertEquals(KeyMap.KEYCODE_BUTTON_A | KeyMap.KEYCODE_BUTTON_B, b.getSetting().keyCode);
			}
		// Two combos were added and one deleted, so exactly one is left.
		assertEquals(1, combos);
	}

	@Test
	public void cancelledTouchReleasesTheButtonsOfEveryFinger() throws Exception
	{
		BaseActivity game = startFc();
		play(game);
		Control_Game_Controller pad = (Control_Game_Controller) game.findViewById(R.id.control_gamepad);
		GameButton a = button(pad, "A"), b = button(pad, "B");
		// All three events share one time stamp.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, a));
		// Pointer index 1 is placed in the action's index bits, so the new finger is the one on B.
		pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b));
		idleRunning(100);
		assertEquals(KeyMap.KEYCODE_BUTTON_A | KeyMap.KEYCODE_BUTTON_B, coreKeys()[0]);
		// A cancel with both fingers still down must let go of both buttons.
		pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_CANCEL, a, b));
		idleRunning(100);
		// The core holds nothing for player 1 after the cancel.
		assertEquals(0, coreKeys()[0]);
	}

	@Test
	public void changeReportedForAPadThatIsGoneLeavesThePads() throws Exception
	{
		plugPad(41);
		// The private static listener is read only after initialize, once it is in place.
		InputDeviceManager.initialize();
		Field listener = InputDeviceManager.class.getDeclaredField("deviceListener");
		listener.setAccessible(true);
		((InputManager.InputDeviceListener) listener.get(null)).onInputDeviceChanged(42);
		assertTrue(InputDeviceManager.devices.containsKey("pad-41"));
	}

	@Test
	public void screenModesSizeTheGameSurface() throws Exception
	{
		BaseActivity game = startFc();
		game.findViewById(R.id.mask_screen_settings).performClick();
		idleRunning(100);
		// The expected sizes are worked out from the root view's size.
		View root = BaseActivity.surfaceView.getRootView();
		int w = root.getWidth(), h = root.getHeight();
		// 1 stretched, 2 small, 3 4:3, 4 small 4:3, back to 3; 0 is the original 320x240 shape
		int[][] sizes = { { w, h }, { (320 * 10000 / 240) * h / 10000 * 8 / 10, h * 8 / 10 }, { h * 4 / 3, h },
				{ (int) (h * 0.8f) * 4 / 3, (int) (h * 0.8f) } };
		for (int mode = 1; mode <= 4; mode++)
		{
			game.findViewById(R.id.screen_setup_right).performClick();
			idleRunning(100);
			// Each right click moves to the next mode, 1 through 4.
			assertEquals(mode, SymeraUser.getInstance().getScreenMode());
			// The width allows a difference of 1, because the integer math gives values such as
			// 575 or 576.
			assertEquals("mode " + mode, sizes[mode - 1][0], BaseActivity.surfaceView.getWidth(), 1);
			assertEquals("mode " + mode, sizes[mode - 1][1], BaseActivity.surfaceView.getHeight());
		}
		// After mode 4 the right arrow is invisible.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.screen_setup_right).getVisibility());
	}

	@Test
	public void comboBoundInTheMaskFiresItsButtonsAndTurboRepeatsOne() throws Exception
	{
		InputDevice pad = plugPad(31);
		BaseActivity game = startFc();
		givePad(game, 0, pad);
		game.findViewById(R.id.mask_pad_settings).performClick();
		idleRunning(100);

		game.findViewById(R.id.btn_set_combo).performClick();
		Dialog combo = ShadowDialog.getLatestDialog();
		// The first press in the combo dialog chooses the pad.
		press(combo, pad, KeyEvent.KEYCODE_BUTTON_A); // picks the pad
		// After Bind, the next pad key, L1, becomes the combo's trigger.
		combo.findViewById(R.id.btn_bind).performClick();
		press(combo, pad, KeyEvent.KEYCODE_BUTTON_L1);
		for (GameButton b : find(combo.getWindow().getDecorView(), GameButton.class))
			b.performClick(); // A and B
		combo.findViewById(R.id.alertdialog_ok_btn).performClick();

		game.findViewById(R.id.btn_set_turbo).performClick();
		Dialog turbo = ShadowDialog.getLatestDialog();
		// In the turbo dialog the A press chooses the pad, and clicking B makes B the turbo
		// button.
		press(turbo, pad, KeyEvent.KEYCODE_BUTTON_A);
		button(turbo.getWindow().getDecorView(), "B").performClick();
		turbo.findViewById(R.id.alertdialog_ok_btn).performClick();

		play(game);
		game.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		// both buttons; B comes and goes while held, A stays
		Set<Integer> seen = new HashSet<Integer>();
		// Ten samples 20 ms apart catch turbo B both pressed and released while A stays down.
		for (int i = 0; i < 10; i++)
		{
			idleRunning(20);
			seen.add(coreKeys()[0]);
		}
		assertTrue(seen.toString(), seen.contains(KeyMap.KEYCODE_BUTTON_A | KeyMap.KEYCODE_BUTTON_B) && seen.contains(KeyMap.KEYCODE_BUTTON_A));
		// Exactly two states are seen: A | B and A alone.
		assertEquals(2, seen.size());
	}

	@Test
	public void keyMapsAreReadBackAfterRestartPerDeviceAndPad() throws Exception
	{
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The key files for platform 2 and for 8 (5 + 3) are removed, so only what this test
		// writes is read back.
		new File(dir, "2.keys").delete();
		new File(dir, "8.keys").delete();
		KeyMap.initmd();
		KeyMap.initbuttons(3);
		// The MD maps have twelve keys and the three-button arcade map has nine.
		int[] md1 = new int[12], md2 = new int[12], md1b = new int[12], arcade = new int[9];
		for (int i = 0; i < 12; i++)
		{
			md1[i] = 30 + i;
			md2[i] = 60 + i;
			md1b[i] = 100 + i;
		}
		for (int i = 0; i < 9; i++)
			arcade[i] = 130 + i;
		KeyMap.setkeys(2, "pad-1", md1);
		KeyMap.setkeys(2, "pad-2", md2);
		// Remapping pad-1 replaces its keys, so the old 30 to 41 no longer map.
		KeyMap.setkeys(2, "pad-1", md1b); // remapped in place
		KeyMap.setkeys(5 + 3, "pad-1", arcade); // a three-button arcade game
		// a new process reads the files again
		KeyMap.initmd();
		KeyMap.initbuttons(3);

		KeyMap md = KeyMap.getKeyMap(2);
		// md1b's index 0 (100) is Up and index 11 (111) is Start, and the replaced 30 returns -1.
		assertEquals(KeyMap.KEYCODE_DPAD_UP, md.getKey("pad-1", 100));
		assertEquals(KeyMap.KEYCODE_BUTTON_START, md.getKey("pad-1", 111));
		assertEquals(-1, md.getKey("pad-1", 30));
		// For pad-2, index 9 (69) is Z and index 11 (71) is Start.
		assertEquals(KeyMap.KEYCODE_BUTTON_Z, md.getKey("pad-2", 69));
		assertEquals(KeyMap.KEYCODE_BUTTON_START, md.getKey("pad-2", 71));
		// a pad never mapped plays with the default keys
		assertEquals(KeyMap.KEYCODE_BUTTON_A, md.getKey("pad-3", KeyEvent.KEYCODE_BUTTON_A));
		KeyMap three = KeyMap.getKeyMap(5 + 3);
		// For the arcade map, index 6 (136) is C and index 8 (138) is Start, and 100 returns -1.
		assertEquals(KeyMap.KEYCODE_BUTTON_C, three.getKey("pad-1", 136));
		assertEquals(KeyMap.KEYCODE_BUTTON_START, three.getKey("pad-1", 138));
		assertEquals(-1, three.getKey("pad-1", 100));
	}

	@Test
	public void layoutSavedForTheGameWinsOverThePlatforms() throws Exception
	{
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/";
		// Both layout files are removed so the built-in layout is used first.
		new File(dir + "1_2.layout").delete();
		new File(dir + "1_2_1.layout").delete();
		// nothing saved: the first built-in layout
		assertEquals("TA", PadLayoutSettings.getCurrentSetting(1, 2, 1).buttonSettings.get(2).keyString);

		PadLayoutSetting platform = layout(40);
		TiFileUtils.saveObjectToFile(platform, dir + "1_2.layout");
		PadLayoutSetting forGame = layout(70);
		TiFileUtils.saveObjectToFile(forGame, dir + "1_2_1.layout");
		// Game 1 has its own file, so its x margin of 70 wins over the platform's 40.
		assertEquals(70, PadLayoutSettings.getCurrentSetting(1, 2, 1).buttonSettings.get(0).xMargin);
		// Game 2 has no file of its own and falls back to the platform's 40.
		assertEquals(40, PadLayoutSettings.getCurrentSetting(1, 2, 2).buttonSettings.get(0).xMargin);
		// Nothing is saved or built in for (1, 3, 1), so the result is null.
		assertNull(PadLayoutSettings.getCurrentSetting(1, 3, 1));
	}

	private static PadLayoutSetting layout(int x)
	{
		PadLayoutSetting s = new PadLayoutSetting();
		// The second argument becomes the button's xMargin, the only value the test checks.
		s.buttonSettings.add(new ButtonSetting(2, x, 16, "A", 16, 1000, 60));
		return s;
	}

	/** A pad as the system lists it once plugged in. */
	private static InputDevice plugPad(int id)
	{
		// The pad has the name "Pad <id>" and the descriptor "pad-<id>", and it is an external
		// gamepad and D-pad source.
		InputDevice pad = new InputDevice.Builder().setId(id).setName("Pad " + id).setDescriptor("pad-" + id)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD).setExternal(true).build();
		// Registering the pad with the shadow InputManager lets the app's device queries find it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad);
		return pad;
	}

	/** Gives the pad to a player in the mask's player strip. */
	private static void givePad(BaseActivity game, int player, InputDevice pad) throws Exception
	{
		((ViewGroup) game.findViewById(R.id.control_gamemask_players)).getChildAt(player).performClick();
		idleRunning(100);
		// The strip entry is found by the pad's descriptor.
		strip(game, pad.getDescriptor()).performClick();
		idleRunning(100);
	}

	private static View strip(BaseActivity game, String descriptor)
	{
		// Strip entries are tagged with their device descriptor; null means the pad is not listed.
		for (Control_Game_Player_Select s : find(game.findViewById(R.id.control_gamemask_controllers_scroll_view), Control_Game_Player_Select.class))
			if (descriptor.equals(s.getTag()))
				return s;
		return null;
	}

	/** Leaves the mask for the game. */
	private static void play(BaseActivity game) throws Exception
	{
		game.findViewById(R.id.mask_continue_game).performClick();
		idleRunning(200);
		// The mask must be hidden for the game's input to reach the core.
		assertFalse(game.getMask().isShown());
	}

	private static void press(Object target, InputDevice pad, int keyCode)
	{
		// Sends a down and then an up, to an activity or to a dialog.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			if (target instanceof Activity)
				((Activity) target).dispatchKeyEvent(key(pad, action, keyCode));
			else
				((Dialog) target).dispatchKeyEvent(key(pad, action, keyCode));
	}

	/** A key event as the system delivers it from the pad. */
	private static KeyEvent key(InputDevice pad, int action, int keyCode)
	{
		long t = SystemClock.uptimeMillis();
		// The event's device id and source match the pad, and the shadow attaches the pad so that
		// getDevice returns it.
		KeyEvent e = new KeyEvent(t, t, action, keyCode, 0, 0, pad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
		shadowOf(e).setDevice(pad);
		return e;
	}

	/** The keys the core holds for players 1 and 2, from a snapshot of it. */
	private static int[] coreKeys() throws Exception
	{
		File f = File.createTempFile("core", ".sav");
		// The core writes its state into a temporary file.
		BaseActivity.saveStateIntoFile(f.getPath());
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			// The first int must equal the fixed header value; the second int is skipped, and the
			// next two are players 1 and 2.
			assertEquals(0x54495354, in.readInt());
			in.readInt();
			return new int[] { in.readInt(), in.readInt() };
		}
	}

	private static GameButton button(View root, String key)
	{
		// Returns the first button whose key string matches, or null if there is none.
		for (GameButton b : find(root, GameButton.class))
			if (b.getSetting().keyString.equals(key))
				return b;
		return null;
	}

	/** A touch with one finger on the centre of each view. */
	private static MotionEvent touch(long t, int action, View... on)
	{
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[on.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[on.length];
		for (int i = 0; i < on.length; i++)
		{
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			// Integer halves of the view's bounds, in the pad's coordinates.
			at[i].x = (on[i].getLeft() + on[i].getRight()) / 2;
			at[i].y = (on[i].getTop() + on[i].getBottom()) / 2;
		}
		// The pointer count equals the number of views, with pointer ids 0 to n-1.
		return MotionEvent.obtain(t, t, action, on.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Drags a control by dx, dy pixels with one finger. */
	private static void drag(View v, int dx, int dy)
	{
		long t = SystemClock.uptimeMillis();
		// The touch is pressed at (10, 10), moved by dx and dy, then lifted, each step 50 ms
		// apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
	}

	/** Opens Star Runner (FC) from the program's start and plays it locally. */
	private BaseActivity startFc() throws Exception
	{
		// The ROM is copied in place, so the detail screen opens with the game already downloaded.
		Intent detailIntent = detailIntent(launchRunning(), "Star Runner");
		copyRom(detailIntent, "starrun.nes");

		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, detailIntent).setup().get();
		// The idle lets the detail screen finish loading before Start is clicked.
		idleRunning(300);
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		// "gamelist_local" in the table dialog plays the game on this device.
		ShadowDialog.getLatestDialog().findViewById(R.id.gamelist_local).performClick();
		idleRunning(100);
		// startBase starts the game activity from the intent the detail screen sent.
		return startBase(shadowOf(detail).getNextStartedActivity());
	}
}
