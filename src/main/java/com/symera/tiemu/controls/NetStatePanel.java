/*
 * Draws a row of per-player ping readings, one equal-width slot for each player, with each value
 * coloured by latency. The most recently constructed panel is kept in a static field for
 * getInstance. init allocates the arrays, so it has to run before setNetState or onDraw. init also
 * shows the panel only when user switch 8 is on and the activity is not local.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.entry.SymeraUser;

public class NetStatePanel extends View {
	private static NetStatePanel instance;
	private int pings[];
	private Paint paint = new Paint();
	private Paint labelPaint = new Paint();
	private String[] labels;

	public static NetStatePanel getInstance() {
		return instance;
	}

	public NetStatePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Sets both text sizes to 90% of the height, but only once the view has a non-zero width.
		if (right != left) {
			paint.setTextSize(getHeight() * 9 / 10);
			labelPaint.setTextSize(getHeight() * 9 / 10);
		}
	}

	public void init(int userCount) {
		pings = new int[userCount];
		labels = new String[userCount];
		paint.setColor(Color.parseColor("#dedbde"));
		labelPaint.setColor(0xffdedbde);
		setVisibility(SymeraUser.getInstance().getSwitches(8) && !EmuBaseActivity.getInstance().IsLocal ? VISIBLE
				: GONE);
	}

	private long lastDrawTime;

	public void setNetState(final int index, int state, String name) {
		pings[index] = state;
		labels[index] = name;
		// Redraws are limited: an update that arrives within 300 ms of the last onDraw is stored
		// but not drawn until the next draw happens for some other reason. Posting makes
		// invalidate run on the view's thread.
		if (System.currentTimeMillis() - lastDrawTime > 300) {
			post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < pings.length; i++) {
			// Slots whose ping is zero or below, or that have no name, are skipped. Colours step
			// at 40, 80, 120 and 160 ms; for example, 95 ms falls in the yellow band.
			if (pings[i] > 0) {
				String label = pings[i] + "ms";
				Rect rect = new Rect();
				paint.getTextBounds(label, 0, label.length(), rect);
				if (pings[i] < 40) {
					paint.setColor(Color.GREEN);
				} else if (pings[i] < 80) {
					paint.setColor(0xff77ff00);
				} else if (pings[i] < 120) {
					paint.setColor(Color.YELLOW);
				} else if (pings[i] < 160) {
					paint.setColor(0xffff7700);
				} else {
					paint.setColor(Color.RED);
				}
				if (labels[i] != null) {
					// Example: a width of 400 with 4 players gives 100 px slots, and each name is
					// right-aligned to the middle of its slot (x=50 within the slot).
					int item_width = getWidth() / pings.length;
					int slider_width = item_width / 2;

					int y = (getHeight() + rect.height()) / 2;

					labelPaint.getTextBounds(labels[i], 0, labels[i].length(), rect);
					int x2 = slider_width - rect.width();
					canvas.drawText(labels[i], x2 + item_width * i, y, labelPaint);
					// rect now holds the name's bounds, so the ping text starts half the name's
					// height past the slot middle.
					canvas.drawText(label, slider_width + item_width * i + rect.height() / 2, y, paint);
				}

			}
		}
		lastDrawTime = System.currentTimeMillis();
	}
}
