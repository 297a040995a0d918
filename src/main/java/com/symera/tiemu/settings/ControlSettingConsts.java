/*
 * Decodes all control images once, during class initialization, into static tables, next to the
 * preset scale and alpha values. A static block fills nine direction images for each of two pad
 * styles, the joystick ball, and a normal/pressed pair per button key, tinting the T-prefixed
 * letter keys red. Text buttons come from drawLabeledBitmap, which draws a centred, outlined label
 * onto a fresh copy of one of two shared backgrounds; those backgrounds are recycled only after
 * every copy exists. The application instance must already supply a Context when this class is
 * first touched.
 */
package com.symera.tiemu.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;

import java.util.HashMap;

public class ControlSettingConsts {

	/**
	 * Preset scales in thousandths: 1000 is the neutral size. ButtonSetting's 54 dp base and
	 * DirectionSetting's 144 dp base are multiplied by scale/1000, so these run from 0.7x to 1.3x.
	 */
	public static final int[] SCALE = {
		700,800,900,1000,1100,1200,1300};
	/**
	 * Index 3 picks 1000, the unscaled size; reordering or resizing SCALE changes this default.
	 */
	public static final int SCALE_NORMAL = SCALE[3];
	
	/**
	 * Preset opacity percentages, turned into 0..1 by ControlSettingBase.getAlpha(); 100 is fully
	 * opaque.
	 */
	public static final int[] ALPHA = {
		5,10,20,30,40,50,60,70,80,90,100};
	/**
	 * Index 6 picks 60, so controls default to 0.6 opacity.
	 */
	public static final int ALPHA_NORMAL = ALPHA[6];
	
	/**
	 * GAMEPAD and JOYSTICK are the first index into DIRECTIONS and select which image set is used.
	 */
	public static final int GAMEPAD = 0;
	public static final int JOYSTICK = 1;
	public static final int LEFT = 1,RIGHT = 2,CENTER = 3;
	
	/**
	 * Two styles by nine positions. The second index is a 3x3 grid in row order (0 up-left, 1 up,
	 * 2 up-right, 3 left, 4 neutral, 5 right, 6 down-left, 7 down, 8 down-right), so index = row *
	 * 3 + column, with row and column each 0..2.
	 */
	public static final BitmapDrawable[][] DIRECTIONS
		= new BitmapDrawable[2][9];
	/**
	 * Maps a button key to a two-element array in which index 0 is the normal image and index 1
	 * the pressed image. Letter keys come in plain and T-prefixed forms, and text buttons are
	 * keyed by their localized label or by Default. A key that was never put here gives null from
	 * get().
	 */
	public static final HashMap<String, BitmapDrawable[]> BUTTONS
		= new HashMap<String, BitmapDrawable[]>();
	public static final BitmapDrawable BALL;
	
	/**
	 * A 4x5 android ColorMatrix in row order. Each output channel copies its input, except red,
	 * which also adds 127 on the 0..255 scale and clamps at 255. A pixel with red 128 becomes 255,
	 * and black becomes a dark red of 127.
	 */
	public static final float[] REDFILTER = new float[] {
		1,0,0,0,127,
		0,1,0,0,0,
		0,0,1,0,0,
		0,0,0,1,0};
	
	static {
		// This block runs on the first access to the class. If getting the Context or decoding a
		// resource throws here, the class fails to initialize and every later use of it fails as
		// well.
		Context context = TiEmuApplication.getInstance();
		// 十字
		{
			// The gamepad images fill the nine slots in the grid order given at DIRECTIONS; a slot
			// left unset would stay null.
			DIRECTIONS[GAMEPAD][0] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_left_up));
			DIRECTIONS[GAMEPAD][1] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_up));
			DIRECTIONS[GAMEPAD][2] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_right_up));
			DIRECTIONS[GAMEPAD][3] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_left));
			DIRECTIONS[GAMEPAD][4] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_normal));
			DIRECTIONS[GAMEPAD][5] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_right));
			DIRECTIONS[GAMEPAD][6] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_left_down));
			DIRECTIONS[GAMEPAD][7] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_down));
			DIRECTIONS[GAMEPAD][8] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.direction_right_down));
		}
		// レバー
		{
			// The joystick uses the same nine-slot order as the gamepad, so one direction index
			// selects the matching image in either style.
			DIRECTIONS[JOYSTICK][0] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_left_up));
			DIRECTIONS[JOYSTICK][1] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_up));
			DIRECTIONS[JOYSTICK][2] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_right_up));
			DIRECTIONS[JOYSTICK][3] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_left));
			DIRECTIONS[JOYSTICK][4] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_normal));
			DIRECTIONS[JOYSTICK][5] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_right));
			DIRECTIONS[JOYSTICK][6] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_left_down));
			DIRECTIONS[JOYSTICK][7] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_down));
			DIRECTIONS[JOYSTICK][8] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.joystick_right_down));
		}
		// レバー位置表示記号
		{
			// BALL is a blank static final, so it must be assigned exactly once inside this static
			// initializer.
			BitmapDrawable bd = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
												R.drawable.joystick_ball));
			BALL = bd;
		}
		// ボタン
		{
			// Each key decodes its own bitmaps and drawables, so the red filter set on the TA pair
			// does not tint the separate A pair built next.
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_a)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_a_down))};
			// The tint has to go on both states; filtering only index 0 would make the pressed
			// image appear untinted.
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			// A later put with the same key would silently replace this pair.
			BUTTONS.put("TA", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_a)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_a_down))};
			// Plain A uses the same images as TA but has no color filter; B, C, D, X, Y, Z, L and
			// R below follow the same pattern.
			BUTTONS.put("A", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_b)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_b_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TB", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_b)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_b_down))};
			BUTTONS.put("B", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_c)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_c_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TC", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_c)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_c_down))};
			BUTTONS.put("C", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_d)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_d_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TD", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_d)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_d_down))};
			BUTTONS.put("D", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_x)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_x_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TX", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_x)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_x_down))};
			BUTTONS.put("X", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_y)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_y_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TY", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_y)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_y_down))};
			BUTTONS.put("Y", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_z)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_z_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TZ", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_z)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_z_down))};
			BUTTONS.put("Z", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_l)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_l_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TL", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_l)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_l_down))};
			BUTTONS.put("L", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_r)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_r_down))};
			arrayButton[0].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			arrayButton[1].setColorFilter(new ColorMatrixColorFilter(REDFILTER));
			BUTTONS.put("TR", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_r)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_r_down))};
			BUTTONS.put("R", arrayButton);
		}
		{
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_voice)),
										new BitmapDrawable(
										context.getResources(),
										BitmapFactory.decodeResource(
												context.getResources(),
												R.drawable.button_voice_down))};
			// VOICE gets only an untinted pair and has no T-prefixed twin.
			BUTTONS.put("VOICE", arrayButton);
		}
		// テキスト表示用のボタンの下絵
		Bitmap[] ssButtonBitmap = {
				BitmapFactory.decodeResource(context.getResources(),
							R.drawable.button_ss_bg),
				BitmapFactory.decodeResource(context.getResources(),
							R.drawable.button_ss_bg_hl)};
		{	
			// The label text doubles as the map key, so the key depends on the string resource
			// resolved for the locale in effect at class load. A lookup made with the text from
			// another locale returns null.
			String text = context.getString(R.string.btn_mode);
			// Index 0 uses the plain background with the full 16 dp font, and index 1 uses the
			// highlighted background at 0.9 of that size, so the pressed label draws slightly
			// smaller.
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[0], text, 1.0f)),
										new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[1], text, 0.9f))};
			BUTTONS.put(text, arrayButton);
		}
		{	
			String text = context.getString(R.string.btn_coin);
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[0], text, 1.0f)),
										new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[1], text, 0.9f))};
			BUTTONS.put(text, arrayButton);
		}
		{	
			String text = context.getString(R.string.btn_select);
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[0], text, 1.0f)),
										new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[1], text, 0.9f))};
			BUTTONS.put(text, arrayButton);
		}
		{	
			String text = context.getString(R.string.btn_start);
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[0], text, 1.0f)),
										new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[1], text, 0.9f))};
			BUTTONS.put(text, arrayButton);
		}
		{	
			String text = " ";
			// A single space draws no visible glyphs, which gives a blank button on the same
			// backgrounds; it is stored under Default, not under its text.
			BitmapDrawable[] arrayButton = {new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[0], text, 1.0f)),
										new BitmapDrawable(
										context.getResources(),
										drawLabeledBitmap(context, ssButtonBitmap[1], text, 0.9f))};
			BUTTONS.put("Default", arrayButton);
		}
		// These run only after every labeled copy has been made. Recycling earlier would make the
		// remaining drawBitmap() calls fail on a recycled bitmap.
		ssButtonBitmap[0].recycle();
		ssButtonBitmap[1].recycle();
	}
	
	// 下絵のコピーに白抜き黒縁のテキストを中央に描く
	private static Bitmap drawLabeledBitmap(Context context, Bitmap background, String text, float ratio) {
		// 16 dp scaled by ratio: at density 2.0 and ratio 0.9 this is 16 * 2 * 0.9 = 28.8 px.
		float fontSize = 16 * context.getResources().getDisplayMetrics().density * ratio;

		Bitmap.Config config = background.getConfig();
		// getConfig() can return null for some bitmap formats, and createBitmap() needs a concrete config.
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		// The Canvas needs a mutable bitmap. Drawing onto a new blank bitmap leaves the background
		// untouched, so it can serve the next label and be recycled later.
		Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), config);
		// Copying the density lets BitmapDrawable scale the result the same way it would scale the
		// background.
		result.setDensity(background.getDensity());
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		// The background goes down first, so both text passes land on top of it.
		canvas.drawBitmap(background, 0, 0, paint);

		// First pass: black fill plus a 1 dp stroke, which paints each glyph slightly wider than
		// its shape and forms the outline.
		paint.setColor(Color.parseColor("#000000"));
		paint.setTextSize(fontSize);
		paint.setStrokeWidth(1 * context.getResources().getDisplayMetrics().density);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Rect bounds = new Rect();
		// Bounds are measured after the text size is set, because they scale with it; they give
		// the glyph box used for centring.
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Horizontal centring: a 120 px wide background with 60 px wide text bounds gives x = 30.
		int x = (result.getWidth() - bounds.width()) / 2;
		// y is the text baseline: half of the background height plus the text height, moved up by
		// 1 dp. With height 60, bounds height 20 and density 2.0 this is (60 + 20) / 2 - 2 = 38.
		// The halving is integer math done before the float subtraction.
		int y = (int) ((result.getHeight() + bounds.height()) / 2 - 1 * context.getResources().getDisplayMetrics().density);

		canvas.drawText(text, x, y, paint);
		// Second pass at the same x and y: a white fill with the stroke width set back to 0 covers
		// the glyph interiors and leaves the wider black pass showing as a rim.
		paint.setColor(context.getResources().getColor(R.color.ti_white));
		paint.setStrokeWidth(0f);
		canvas.drawText(text, x, y, paint);

		// Returns a new mutable bitmap and leaves the background passed in unchanged.
		return result;
	}
}
