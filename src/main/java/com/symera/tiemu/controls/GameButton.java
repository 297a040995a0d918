/*
 * Draws an on-screen game key with a released and a pressed image. setSetting passes the key
 * string to setKey, which chooses the images and turbo mode before the base class computes the
 * layout. Keys of one character, or keys starting with "T", use images from the shared BUTTONS
 * table. Longer keys are combos: their text is drawn onto blue background bitmaps. The touch
 * callbacks swap the images and keep the clicked flag up to date.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;

public class GameButton extends EditableView {
	private boolean combo;
	private boolean turbo;
	private boolean clicked;

	private String keyName;

	private final BitmapDrawable[] drawables = new BitmapDrawable[2];

	public GameButton(Context context) {
		super(context);
	}

	/**
	 * The branch depends on the key string. "A" and "TA" are looked up directly in the table,
	 * while "AB" or "ABCD" becomes a combo with drawn labels. A leading "T" also turns turbo on,
	 * which for table keys looks up the same "T" entry again.
	 */
	private void setKey(String keystr) {
		keyName = keystr;
		// 键值长度为多位且非连发时，判定为COMBO
		if (keystr.length() < 2 || keystr.startsWith("T")) {
			BitmapDrawable[] buttons = ControlSettingConsts.BUTTONS.get(keystr);
			drawables[0] = buttons[0];
			drawables[1] = buttons[1];
			combo = false;
		} else {
			buildComboDrawables(true);
		}
		if (keystr.startsWith("T")) { // 常连发
			setIsTurbo(true);
		}
		setImageDrawable(drawables[0]);
	}

	public void onTouchDown() {
		clicked = true;
		setImageDrawable(drawables[1]);
	}

	public void onTouchUp() {
		clicked = false;
		setImageDrawable(drawables[0]);
	}

	@Override
	public ButtonSetting getSetting() {
		return (ButtonSetting) _setting;
	}

	public RelativeLayout.LayoutParams setSetting(ButtonSetting setting, float scale) {
		setKey(setting.keyString);
		return super.setSetting(setting, scale);
	}

	public boolean isTurbo() {
		return turbo;
	}

	/**
	 * For combo keys, the existing bitmaps are tinted in place with the red filter, or the filter
	 * is cleared. For table keys, the lookup key is rebuilt from keyName with any leading "T"
	 * removed: keyName "TA" looks up "A" when turbo is false and "TA" when it is true. The
	 * released image is then shown again.
	 */
	public void setIsTurbo(boolean turbo) {
		this.turbo = turbo;
		if (isCombo()) {
			if (turbo) {
				drawables[0].setColorFilter(new ColorMatrixColorFilter(ControlSettingConsts.REDFILTER));
				drawables[1].setColorFilter(new ColorMatrixColorFilter(ControlSettingConsts.REDFILTER));
			} else {
				drawables[0].setColorFilter(null);
				drawables[1].setColorFilter(null);
			}
		} else {
			BitmapDrawable[] buttons = ControlSettingConsts.BUTTONS.get((turbo ? "T" : "")
					+ (keyName.startsWith("T") ? keyName.substring(1) : keyName));
			drawables[0] = buttons[0];
			drawables[1] = buttons[1];
		}
		setImageDrawable(drawables[0]);
	}

	public boolean isCombo() {
		return combo;
	}

	/**
	 * Both images get the key text drawn on them; the pressed image uses the highlight background
	 * and slightly smaller text. Each decoded source bitmap is recycled once drawLabel has
	 * returned its own mutable copy.
	 */
	private void buildComboDrawables(boolean combo) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_blue_bg);
		Bitmap nbitmap = drawLabel(bitmap, keyName, 1);
		bitmap.recycle();
		drawables[0] = new BitmapDrawable(getResources(), nbitmap);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_blue_bg_hl);
		nbitmap = drawLabel(bitmap, keyName, 0.9f);
		bitmap.recycle();
		drawables[1] = new BitmapDrawable(getResources(), nbitmap);

		this.combo = combo;
	}

	/**
	 * The text size is three eighths of the bitmap width times the scale, so a 96 px wide bitmap
	 * at scale 1 gives 36 px text. Labels of 2–3 characters are centred on one line, labels of 4
	 * characters are split 2+2, and labels of 5–6 characters are split 3+rest. The two lines sit 1
	 * dp above and below the vertical centre. Any other length draws nothing and returns the plain
	 * copy.
	 */
	private Bitmap drawLabel(Bitmap target, String label, float scale) {
		float textSize = target.getWidth() * 0.75f / 2 * scale;
		// A null config is replaced with ARGB_8888 so that the copy can be created mutable and
		// used as a Canvas target.
		Bitmap resultBitmap = target.copy(target.getConfig() == null ? Bitmap.Config.ARGB_8888 : target.getConfig(), true);
		Canvas canvas = new Canvas(resultBitmap);
		Paint _paint = new Paint();

		_paint.setColor(Color.parseColor("#dedbde"));
		_paint.setTextSize(textSize);
		_paint.setShadowLayer(1, 0, 0, Color.GRAY);

		switch (label.length()) {
		case 2:
		case 3:
			Rect rect = new Rect();
			_paint.getTextBounds(label, 0, label.length(), rect);
			int tx = (resultBitmap.getWidth() - rect.width()) / 2;
			// A text baseline at (height + text height) / 2 centres the glyph bounds vertically.
			int ty = (resultBitmap.getHeight() + rect.height()) / 2;
			canvas.drawText(label, tx, ty, _paint);
			break;
		case 4:

			// 上边显示的字符串
			String label2_1 = label.substring(0, 2);
			Rect rect2_1 = new Rect();
			_paint.getTextBounds(label2_1, 0, label2_1.length(), rect2_1);
			int tx2_1 = (resultBitmap.getWidth() - rect2_1.width()) / 2;
			int ty2_1 = (int) (resultBitmap.getHeight() / 2 - 1.0F * getResources().getDisplayMetrics().density);

			canvas.drawText(label2_1, tx2_1, ty2_1, _paint);

			// 下边显示的字符串
			String label2_2 = label.substring(2);
			Rect rect2_2 = new Rect();
			_paint.getTextBounds(label2_2, 0, label2_2.length(), rect2_2);
			// The lower line reuses the upper line's x, so both rows start at the same left edge.
			int tx2_2 = tx2_1;
			int ty2_2 = (int) (resultBitmap.getHeight() / 2 + rect2_2.height() + 1.0F * getResources().getDisplayMetrics().density);

			canvas.drawText(label2_2, tx2_2, ty2_2, _paint);
			break;
		case 5:
		case 6:
			// 上边显示的字符串
			String label3_1 = label.substring(0, 3);
			Rect rect3_1 = new Rect();
			_paint.getTextBounds(label3_1, 0, label3_1.length(), rect3_1);

			int tx3_1 = (resultBitmap.getWidth() - rect3_1.width()) / 2;
			int ty3_1 = (int) (resultBitmap.getHeight() / 2 - 1.0F * getResources().getDisplayMetrics().density);

			canvas.drawText(label3_1, tx3_1, ty3_1, _paint);

			// 下边显示的字符串
			String label3_2 = label.substring(3);
			Rect rect3_2 = new Rect();
			_paint.getTextBounds(label3_2, 0, label3_2.length(), rect3_2);
			int tx3_2 = tx3_1;
			int ty3_2 = (int) (resultBitmap.getHeight() / 2 + rect3_2.height() + 1.0F * getResources().getDisplayMetrics().density);

			canvas.drawText(label3_2, tx3_2, ty3_2, _paint);
			break;
		}
		return resultBitmap;
	}

	public boolean isClicked() {
		return clicked;
	}
}
