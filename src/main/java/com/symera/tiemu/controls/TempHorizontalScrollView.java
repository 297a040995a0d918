/*
 * Horizontal scroll view that reports when scrolling settles after the finger lifts. A move sets
 * TOUCH_SCROLL and cancels pending checks. Lifting the finger posts idleChecker, which samples
 * scrollX every 50 ms; when two samples match, it sets IDLE and calls the registered
 * OnScrollEndCallback. The callback is only reached for IDLE.
 */
package com.symera.tiemu.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TempHorizontalScrollView extends HorizontalScrollView {
	/**
	 * 滚动状态
	 * 
	 */
	enum ScrollState {
		IDLE, // 已停止
		TOUCH_SCROLL, // 滚动中
		FLING // 滚动过程中手指离开
	}

	/**
	 * 滚动停止事件
	 * 
	 */
	public interface OnScrollEndCallback {
		/**
		 * 滚动停止事件
		 */
		public void onScrollEnd();
	}

	/**
	 * 滚动状态
	 */
	private ScrollState scrollState = ScrollState.IDLE;

	private Handler _handler = new Handler();

	/**
	 * 最后位置
	 */
	private int lastScrollX = -9999999;

	/**
	 * 检查间隔时间
	 */
	private int checkDelay = 50;

	/**
	 * 闲置检查计时器
	 */
	private Runnable idleChecker = new Runnable() {
		public void run() {
			if (getScrollX() == lastScrollX) {
				// scrolling停止
				scrollState = ScrollState.IDLE;
				notifyScrollState(scrollState);
				_handler.removeCallbacks(this);
				return;
			}
			// 仍在滚动
			scrollState = ScrollState.FLING;
			notifyScrollState(scrollState);

			lastScrollX = getScrollX();
			_handler.postDelayed(this, checkDelay);
		}
	};

	private OnScrollEndCallback scrollEndCallback;

	public TempHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TempHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// finger lifted
			_handler.post(idleChecker);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollState = ScrollState.TOUCH_SCROLL;
			notifyScrollState(scrollState);
			// Removing pending checks means no scroll end is reported while the finger is still
			// moving.
			_handler.removeCallbacks(idleChecker);
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	void notifyScrollState(ScrollState state) {
		switch (state) {
		case IDLE:
			if (scrollEndCallback != null) {
				scrollEndCallback.onScrollEnd();
			}
			break;
		case FLING:
			break;
		case TOUCH_SCROLL:
			break;
		}
	}

	public void setCallback(OnScrollEndCallback callback) {
		this.scrollEndCallback = callback;
	}
}
