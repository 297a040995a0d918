/*
 * Shows a direction pad whose image is picked from DIRECTIONS by theme and key index. Index 4 is
 * the neutral image, restored by setSetting and refresh. Theme 1 is treated as a joystick:
 * setSetting scales the BALL bitmap to half the view size, setPos limits the given offset from the
 * centre, and onDraw paints the ball at that offset while the index is not 4.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.DirectionSetting;

public class GameDirection extends EditableView {
	private Bitmap joyStickBitmap;
	private int drawableIndex = 4;
	private int posX, posY;

	private Paint bitmapPaint = new Paint();

	public GameDirection(Context context) {
		super(context);
	}

	public RelativeLayout.LayoutParams setSetting(DirectionSetting setting, float scale) {
		setImageDrawable(ControlSettingConsts.DIRECTIONS[setting.directionTheme][4]);
		RelativeLayout.LayoutParams lp = super.setSetting(setting, scale);
		if (isJoyStick()) {
			// Recycles the previous ball bitmap before replacing it, so repeated setSetting calls
			// do not keep old copies.
			if (joyStickBitmap != null)
				joyStickBitmap.recycle();
			joyStickBitmap = Bitmap.createScaledBitmap(ControlSettingConsts.BALL.getBitmap(), lp.width / 2, lp.height / 2, false);
		}
		return lp;
	}

	public void setDirectionDrawable(int keyIndex) {
		drawableIndex = keyIndex;
		setImageDrawable(ControlSettingConsts.DIRECTIONS[((DirectionSetting) _setting).directionTheme][keyIndex]);
	}

	public boolean isJoyStick() {
		return ((DirectionSetting) _setting).directionTheme == 1;
	}

	/**
	 * x and y are offsets from the centre. The limit point lies in the same direction at a quarter
	 * of the width and height. For example, in a 200 px wide view, x=100, y=0 gives distance 100
	 * and limX=50, so posX is cut to 50. Points closer to the centre than the limit are kept as
	 * given.
	 */
	public void setPos(int x, int y) {
		posX = x;
		posY = y;

		int halfWidth = this.getWidth() / 2;
		int halfHeight = this.getHeight() / 2;

		float distance = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		int limX = (int) ((halfWidth / 2) * x / distance);
		int limY = (int) ((halfHeight / 2) * y / distance);
		if (limY > 0) {
			if (posY > limY) {
				posX = limX;
				posY = limY;
			}
		} else if (limY < 0) {
			if (posY < limY) {
				posX = limX;
				posY = limY;
			}
		} else {
			if (posX < 0) {
				if (posX < limX) {
					posX = limX;
					posY = limY;
				}
			} else if (posX > 0) {
				if (posX > limX) {
					posX = limX;
					posY = limY;
				}
			}
		}
	}

	@Override
	public DirectionSetting getSetting() {
		return (DirectionSetting) _setting;
	}

	@Override
	public void refresh() {
		drawableIndex = 4;
		setImageDrawable(ControlSettingConsts.DIRECTIONS[((DirectionSetting) _setting).directionTheme][4]);
		super.refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isJoyStick() && drawableIndex != 4 && joyStickBitmap != null) {
			// Adding a quarter of the view size places the half-size ball so that it is centred on
			// the offset from the view centre.
			canvas.drawBitmap(joyStickBitmap, posX + this.getWidth() / 4, posY + this.getHeight() / 4, bitmapPaint);
		}
	}
}
