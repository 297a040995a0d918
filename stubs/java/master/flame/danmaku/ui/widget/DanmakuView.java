/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku.ui.widget.DanmakuView): a plain View that
 * plays danmakus. It keeps the danmakus added (text, time on its timeline) in a list and draws each
 * one's text scrolling right to left across the view for 3.8 s from its time, one row under the
 * other, in its colour and size (stroked in the shadow colour for style 2, framed in its border
 * colour), at most DanmakuGlobalConfig.DEFAULT's maximum at once. The timeline runs from start().
 * No drawing cache and no FPS display.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * prepare swaps the list for the parser's danmakus and posts callback.prepared() to the main
 * looper. addDanmaku locks the list and uses postInvalidate, so it can be called off the main
 * thread. onDraw does nothing before start() or after release(); otherwise it reports the elapsed
 * time to updateTimer, drops danmakus older than DURATION, and asks for another frame while any
 * remain.
 */
public class DanmakuView extends View implements IDanmakuView {
	private static final long DURATION = 3800;

	private final List<BaseDanmaku> danmakus = new ArrayList<BaseDanmaku>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DanmakuTimer timer = new DanmakuTimer();
	private DrawHandler.Callback callback;
	private long startTime = -1;

	public DanmakuView(Context context) {
		super(context);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void prepare(BaseDanmakuParser parser) {
		synchronized (danmakus) {
			danmakus.clear();
			danmakus.addAll(parser.getDanmakus().items);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.prepared();
				}
			}
		});
	}

	@Override
	public void showFPS(boolean show) {
	}

	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
	}

	@Override
	public void start() {
		startTime = SystemClock.uptimeMillis();
		postInvalidate();
	}

	@Override
	public long getCurrentTime() {
		return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
	}

	@Override
	public void addDanmaku(BaseDanmaku item) {
		synchronized (danmakus) {
			danmakus.add(item);
		}
		postInvalidate();
	}

	@Override
	public void release() {
		startTime = -1;
		synchronized (danmakus) {
			danmakus.clear();
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startTime < 0) {
			return;
		}
		long now = getCurrentTime();
		timer.currMillisecond = now;
		if (callback != null) {
			callback.updateTimer(timer);
		}
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
		int shown = 0;
		float top = 0;
		synchronized (danmakus) {
			Iterator<BaseDanmaku> it = danmakus.iterator();
			while (it.hasNext()) {
				BaseDanmaku item = it.next();
				long elapsed = now - item.time;
				if (elapsed > DURATION) {
					it.remove();
					continue;
				}
				if (elapsed < 0 || item.text == null
						|| (config.maximumVisibleSizeInScreen > 0 && shown >= config.maximumVisibleSizeInScreen)) {
					continue;
				}
				paint.setTextSize(item.textSize);
				Paint.FontMetrics metrics = paint.getFontMetrics();
				float width = paint.measureText(item.text) + 2 * item.padding;
				float height = metrics.descent - metrics.ascent + 2 * item.padding;
				if (top + height > getHeight()) {
					top = 0;
				}
				float left = getWidth() - (getWidth() + width) * elapsed / DURATION;
				float baseline = top + item.padding - metrics.ascent;
				if (config.danmakuStyle == 2) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(config.danmakuStyleValue);
					paint.setColor(item.textShadowColor);
					canvas.drawText(item.text, left + item.padding, baseline, paint);
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(item.textColor);
				canvas.drawText(item.text, left + item.padding, baseline, paint);
				if (item.borderColor != 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1);
					paint.setColor(item.borderColor);
					canvas.drawRect(left, top, left + width, top + height, paint);
				}
				top += height;
				shown++;
			}
			if (!danmakus.isEmpty()) {
				postInvalidateOnAnimation();
			}
		}
	}
}
