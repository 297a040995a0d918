/*
 * Image button that draws its text label onto menu background bitmaps. The text is read from the
 * first MenuButton styled attribute in the constructor. drawText builds a StateListDrawable in
 * which the selected and pressed states show the highlight background with text at 0.9 scale, and
 * all other states show the normal background at full scale.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.symera.tiemu.R;

public class MenuButton extends ImageView {
	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuButton);
		String text = a.getString(0);
		a.recycle();
		drawText(text);
	}

	public void drawText(String text) {
		StateListDrawable states = new StateListDrawable();
		Bitmap bitmap;
		Bitmap addBitmap;

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_menu_bg_hl);
		addBitmap = drawLabel(bitmap, text, 0.9f);
		bitmap.recycle();
		// One bitmap backs both the selected and the pressed drawables.
		states.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), addBitmap));
		states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), addBitmap));

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_menu_bg);
		addBitmap = drawLabel(bitmap, text, 1f);
		bitmap.recycle();
		// The empty state set matches every state, so it is added last; StateListDrawable uses the
		// first entry that matches.
		states.addState(new int[] {}, new BitmapDrawable(getResources(), addBitmap));

		setImageDrawable(states);
	}

	private Bitmap drawLabel(Bitmap target, String text, float scale) {

		// The text size is 16 dp times the scale: at density 2 this gives 32 px, or 28.8 px for
		// the pressed image.
		float textSize = 16 * getResources().getDisplayMetrics().density * scale;
		Bitmap resultBitmap = target.copy(target.getConfig() == null ? Bitmap.Config.ARGB_8888 : target.getConfig(), true);
		if (Build.VERSION.SDK_INT >= 19) {
			if (!resultBitmap.isPremultiplied())
				resultBitmap.setPremultiplied(true);
		}

		Canvas canvas = new Canvas(resultBitmap);
		Paint _paint = new Paint();

		_paint.setTextSize(textSize);
		_paint.setFakeBoldText(true); // 粗体强制设置
		_paint.setColor(Color.parseColor("#ffffff")); // WHITE
		_paint.setStrokeWidth(1.0F * getResources().getDisplayMetrics().density);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Rect rect = new Rect();
		_paint.getTextBounds(text, 0, text.length(), rect);
		int tx = (resultBitmap.getWidth() - rect.width()) / 2;
		// The glyph box is centred vertically, then the baseline is raised by 1 dp.
		int ty = (int) ((resultBitmap.getHeight() + rect.height()) / 2 - 1.0F * getResources().getDisplayMetrics().density);

		// The text is drawn in two passes. The first is white fill-and-stroke with a 1 dp stroke,
		// which makes thicker glyphs. The second pass, dark with zero stroke width, draws over it
		// and leaves a white outline around each letter.
		canvas.drawText(text, tx, ty, _paint);
		_paint.setColor(Color.parseColor("#060A0D"));
		_paint.setFakeBoldText(true); // 粗体强制设置
		_paint.setStrokeWidth(0);
		canvas.drawText(text, tx, ty, _paint);
		return resultBitmap;
	}
}
