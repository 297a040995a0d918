/*
 * Shows a row of item views in a horizontal scroll strip and keeps one of them selected, zoomed
 * and centred. setViews hands over the list, and populateViews chains the items left to right
 * inside one RelativeLayout and wires clicks, focus and D-pad keys. A delayed updateEdgeMargins
 * then pads both ends so the first and last items can reach the centre. Touch drags and the fling
 * after them are tracked through scrollState: while the strip moves, updateScrollState turns the
 * scroll offset into selectedIndex and highlights that item, and once a 50 ms poll sees the offset
 * stop, the selected item is snapped to the centre. highlightView and unhighlightView share
 * focusedView, so the previously zoomed item is shrunk back when another is highlighted.
 */
package com.symera.tiemu.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.symera.tiemu.item.Item_ProgressView;

import java.util.ArrayList;

public class TiHorizontalView extends HorizontalScrollView {
	
	enum ScrollState {
		IDLE, // View is currently not scrolling or settling
		TOUCH_SCROLL, // View is being scrolled by a touch
		FLING // View is still scrolling after the touch was released
	}

	// child views
	private RelativeLayout contentLayout;
	/**
	 * Items given to setViews, used as given; an item's position in this list is its selection
	 * index.
	 */
	private ArrayList<View> views;

	/**
	 * Size of views taken at setViews time; moveTo and size() read this rather than views.size().
	 */
	private int viewCount;

	/**
	 * Backgrounds set on an item's first child as it gains or loses highlight; null leaves
	 * backgrounds alone. When set, every item must be a ViewGroup with at least one child, because
	 * the cast is unchecked.
	 */
	private Integer focusResId;
	private Integer unfocusResId;

	/**
	 * Scale applied about the item's centre while it is highlighted.
	 */
	private Float zoomValue = 1.5f;
	/**
	 * When non-null, items start at this alpha and the highlight animations also fade; null turns
	 * fading off.
	 */
	private Float alphaValue = null;
	/**
	 * Item currently zoomed; highlightView shrinks it before zooming a different one.
	 */
	private View focusedView;

	// action listeners
	private OverSelected overSelectedListener;
	private ItemClick itemClickListener;

	/**
	 * Reset to 0 by populateViews; the key and scroll handlers clamp it to 0..views.size()-1.
	 */
	private int selectedIndex = 0;

	private ScrollState scrollState = ScrollState.IDLE;
	/**
	 * Scroll offset seen at the previous poll; an unchanged offset between polls means the fling
	 * has ended.
	 */
	private int lastScrollX = -9999999;
	/**
	 * Poll period in milliseconds for scrollCheckRunnable.
	 */
	private int scrollCheckInterval = 50;
	
	/**
	 * Created in the constructor, so the delayed margin update and the scroll polls run on the
	 * thread that built the view.
	 */
	private Handler _handler;
	
	/**
	 * Centres the selected item with target scrollX = item left - half this view's width + half
	 * the item width. For example, left 600, item width 200 and view width 1000 give 600 - 500 +
	 * 100 = 200. If the item is null, it retries after 500 ms.
	 */
	Runnable scrollToSelectedRunnable = new Runnable() {
		@Override
		public void run() {
			if(selectedIndex >= views.size())
				return;
			if(views == null || views.get(selectedIndex) == null)
			{
				_handler.removeCallbacks(scrollToSelectedRunnable);
				_handler.postDelayed(scrollToSelectedRunnable, 500);
			}else
				smoothScrollTo(views.get(selectedIndex)
						.getLeft()
						- getWidth()
						/ 2
						+ views.get(selectedIndex).getWidth()
						/ 2, 0);
		}
	};

	/**
	 * Runs after a touch is released. While scrollX keeps changing between polls, the state is
	 * FLING and the selection follows the offset. The first poll that sees no change sets IDLE,
	 * which centres the selected item and stops polling.
	 */
	private Runnable scrollCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (getScrollX() == lastScrollX) {

				scrollState = ScrollState.IDLE;
				updateScrollState(scrollState);
				_handler.removeCallbacks(this);

			} else {
				scrollState = ScrollState.FLING;
				updateScrollState(scrollState);
				lastScrollX = getScrollX();
				_handler.postDelayed(scrollCheckRunnable, scrollCheckInterval);
			}
		}
	};

	/**
	 * Fired when the selection is pushed past the last item, either by D-pad right or by
	 * scrolling.
	 */
	public interface OverSelected {
		void callback();
	}

	/**
	 * Receives the selected item when it is tapped or when D-pad centre or Enter is pressed.
	 */
	public interface ItemClick {
		void onClick(View v);
	}

	public void setOverSelected(OverSelected overSelected) {
		overSelectedListener = overSelected;
	}

	public void setOnItemClick(ItemClick click) {
		itemClickListener = click;
	}

	/**
	 * Replaces every item and resets the selection to 0. The list must not be empty, since
	 * populateViews reads its last element. Margins are applied 100 ms later because
	 * updateEdgeMargins does nothing while the first item's width is still 0.
	 */
	public void setViews(ArrayList<View> views) {
		viewCount = views.size();
		this.views = views;
		populateViews(getContext());

		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateEdgeMargins();
			}
		}, 100);

	}

	/**
	 * Applies to later highlight changes and to items added by a later setViews.
	 */
	public void setFocusResId(int focusResId, int unfocusResId) {
		this.focusResId = focusResId;
		this.unfocusResId = unfocusResId;
	}

	public void setZoomValue(float zoom) {
		zoomValue = zoom;
	}

	/**
	 * Progress items are never highlighted. The zoom animation runs only with focus or in touch
	 * mode, but focusedView and the background change either way. smooth decides whether to scroll
	 * v to the centre.
	 */
	private void highlightView(View v, boolean smooth) {
		if (v == null || v instanceof Item_ProgressView)
			return;

		if (focusedView != null && focusedView != v)
			unhighlightView(focusedView);

		focusedView = v;

		// Raises v so its enlarged drawing isn't hidden under its neighbours.
		v.bringToFront();
		// Items that implement OnFocusChangeListener are told they are focused.
		if (v instanceof OnFocusChangeListener) {
			((OnFocusChangeListener) v).onFocusChange(v, true);
		}
		if (focusResId != null)
			((ViewGroup)v).getChildAt(0).setBackgroundResource(focusResId);
		if (hasFocus() || isInTouchMode()) {
			
			ScaleAnimation scaleBigAnimation = new ScaleAnimation(1.0f, zoomValue,
					1.0f, zoomValue, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleBigAnimation.setDuration(300);
			scaleBigAnimation.setFillAfter(true);
			if(alphaValue != null){
				AlphaAnimation alphaAnimation = new AlphaAnimation(alphaValue, 1.0f);
				alphaAnimation.setFillAfter(true);
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.addAnimation(scaleBigAnimation);
				animationSet.addAnimation(alphaAnimation);
				animationSet.setFillAfter(true);
				animationSet.setDuration(300);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Clears the alpha set in populateViews, since the view's own alpha multiplies
					// with the animation's, which would keep the item dim.
					v.setAlpha(1.0f);
				}
				v.startAnimation(animationSet);
			}else{
				v.startAnimation(scaleBigAnimation);
			}
		}
		// Scroll tracking passes false here because the user is already moving the strip.
		if (smooth)
			smoothScrollTo(
					v.getLeft() - getWidth() / 2 + v.getWidth() / 2, 0);
		
	}

	/**
	 * Reverses highlightView by scaling from zoomValue back to 1. When alphaValue is set, it fades
	 * to 0.5, not to alphaValue.
	 */
	private void unhighlightView(View v) {
		if (v == null)
			return;

		ScaleAnimation scaleBigAnimation = new ScaleAnimation(zoomValue, 1.0f, zoomValue,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleBigAnimation.setDuration(300);
		scaleBigAnimation.setFillAfter(true);
		if (unfocusResId != null)
			((ViewGroup)v).getChildAt(0).setBackgroundResource(unfocusResId);
		if(alphaValue != null){
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
			alphaAnimation.setFillAfter(true);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scaleBigAnimation);
			animationSet.addAnimation(alphaAnimation);
			animationSet.setFillAfter(true);
			animationSet.setDuration(300);
			v.startAnimation(animationSet);
		}else{
			v.startAnimation(scaleBigAnimation);
		}
	}

	private void addItemView(View v) {
		contentLayout.addView(v);
	}

	/**
	 * Items are never added directly as the scroll child; they all go into this one content
	 * layout.
	 */
	public TiHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_handler = new Handler();
		contentLayout = new RelativeLayout(getContext());
		addView(contentLayout);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	// pad views so that first and last are at the center of the scrollview
	private void updateEdgeMargins() {
		
		// Returns until the first item has been measured.
		if (views == null || views.size() <= 0 || views.get(0).getWidth() == 0)
			return;

		// Margin = half the root width - half the item width; for example, root 1080 and item 200
		// give 440. A lone item gets this margin on both sides.
		if (views.size() == 1) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.get(0)
					.getLayoutParams();
			params.setMargins(
					getRootView().getWidth() / 2 - views.get(0).getWidth() / 2,
					0,
					getRootView().getWidth() / 2 - views.get(0).getWidth() / 2,
					0);
			// Start and end margins exist only from API 17, so they are set there as well as left
			// and right.
			if (Build.VERSION.SDK_INT >= 17) {
				params.setMarginStart(getRootView().getWidth() / 2
						- views.get(0).getWidth() / 2);
				params.setMarginEnd(getRootView().getWidth() / 2
						- views.get(0).getWidth() / 2);
			}
			views.get(0).setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.get(0)
					.getLayoutParams();
			params.setMargins(
					getRootView().getWidth() / 2 - views.get(0).getWidth() / 2,
					0, 0, 0);
			if (Build.VERSION.SDK_INT >= 17) {
				params.setMarginStart(getRootView().getWidth() / 2
						- views.get(0).getWidth() / 2);
			}
			views.get(0).setLayoutParams(params);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) views.get(views
					.size() - 1).getLayoutParams();
			// The end padding uses the first item's width, so it centres the last item only when
			// every item has the same width.
			params1.setMargins(0, 0,
					getRootView().getWidth() / 2 - views.get(0).getWidth() / 2,
					0);
			if (Build.VERSION.SDK_INT >= 17) {
				params1.setMarginEnd(getRootView().getWidth() / 2
						- views.get(0).getWidth() / 2);
			}
			views.get(views.size() - 1).setLayoutParams(params1);
		}
	}

	/**
	 * Each item is placed RIGHT_OF the one before it by id, which works because the previous
	 * item's id is set one iteration earlier.
	 */
	private void populateViews(Context context) {
		selectedIndex = 0;
		contentLayout.removeAllViews();
		int id;
		for (id = 0; id < views.size(); id++) {

			View v = views.get(id);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// An item's existing params are kept and must be RelativeLayout params for the cast to
			// succeed.
			if(null == lp)
				lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (id > 0)
				lp.addRule(RelativeLayout.RIGHT_OF, views.get(id - 1)
						.getId());
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Ids are a fixed base plus the index, so the next item's RIGHT_OF rule can find this
			// one.
			v.setId(2365671 + id);
			v.setLayoutParams(lp);
			final int _id = id;
			// A tap selects and highlights the item, then passes it to the click listener.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(_id);
					if (null != itemClickListener)
						itemClickListener
								.onClick(views.get(selectedIndex));
				}
			});

			if (unfocusResId != null)
				((ViewGroup)v).getChildAt(0).setBackgroundResource(unfocusResId);
			if(alphaValue != null && Build.VERSION.SDK_INT >= 11){
				v.setAlpha(alphaValue);
			}
			addItemView(v);
		}

		// Zero-width invisible spacer placed after the last item.
		View padEnd = new View(getContext());
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(0, 1);
		lp.addRule(RelativeLayout.RIGHT_OF, views.get(views.size() - 1)
				.getId());
		padEnd.setLayoutParams(lp);
		padEnd.setFocusable(false);
		padEnd.setVisibility(View.INVISIBLE);

		addItemView(padEnd);

		// register focus
		setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean focused) {
				onFocusChanged(focused);
			}
		});

		// handle D-pad and enter keys
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled. Handled keys return true, and any other key returns
				// false for default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						selectedIndex--;
						if (selectedIndex < 0)
							selectedIndex = 0;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						selectedIndex++;
						// Right on the last item keeps the selection there and fires
						// overSelectedListener on every press.
						if (selectedIndex > views.size() - 1) {
							selectedIndex = views.size() - 1;
							// callback
							if (null != overSelectedListener) {
								overSelectedListener.callback();
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						if (null != itemClickListener) {
							itemClickListener.onClick(views
									.get(selectedIndex));
						}
						break;
					default:
						return false;
					}
					// Runs for every handled key, Enter included, but re-highlights only when the
					// selected item changed.
					if (focusedView != views.get(selectedIndex))
						highlightView(views.get(selectedIndex), true);
					return true;
				} else
					return false;
			}
		});
	}
	
	public void setAlphaValue(float alpha){
		alphaValue = alpha;
	}

	/**
	 * A drag sets TOUCH_SCROLL and cancels pending polls; release starts polling to detect the end
	 * of the fling.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			scrollState = ScrollState.TOUCH_SCROLL;
			updateScrollState(scrollState);

			_handler.removeCallbacks(scrollCheckRunnable);
			break;
		case MotionEvent.ACTION_UP:
			_handler.post(scrollCheckRunnable);
			break;
		}

		return super.onTouchEvent(event);
	}

	// when focus changed, highlight or unhighlight the selected view
	private void onFocusChanged(boolean gainFocus) {
		if (gainFocus) {
			highlightView(views.get(selectedIndex), true);
		}
		else
			unhighlightView(views.get(selectedIndex));
	}

	/**
	 * Maps the scroll offset to an item, assuming every item has the first item's width: index =
	 * whole widths + 1 if the remainder is at least half a width. For example, width 200 and
	 * scrollX 530 give 2 + (130*2)/200 = 3.
	 */
	void updateScrollState(ScrollState scrollState) {
		switch (scrollState) {
		case FLING:
		case TOUCH_SCROLL:
			if (views == null || views.size() <= 0
					|| views.get(0).getWidth() <= 0)
				return;
			int tmptmp = getScrollX();
			int n1 = tmptmp / views.get(0).getWidth();
			int n2 = tmptmp % views.get(0).getWidth();
			int old = selectedIndex;
			selectedIndex = n1 + (n2 << 1) / views.get(0).getWidth();
			if (selectedIndex > views.size() - 1) {
				selectedIndex = views.size() - 1;
				// callback
				if (null != overSelectedListener) {
					overSelectedListener.callback();
				}
			} else if (selectedIndex < 0)
				selectedIndex = 0;
			if (selectedIndex != old) {
				highlightView(views.get(selectedIndex), false);
			}
			break;
		// When scrolling stops, the selected item is centred.
		case IDLE:
			if (views == null || views.size() <= 0)
				return;
			
			smoothScrollTo(
					views.get(selectedIndex).getLeft() - getWidth() / 2
							+ views.get(selectedIndex).getWidth() / 2, 0);
			break;
		}

	}

	/**
	 * No range check, so index must be within views.
	 */
	public void setSelected(int index) {
		this.selectedIndex = index;
		highlightView(views.get(selectedIndex), true);
	}

	/**
	 * Scrolls without highlighting, so focusedView stays on the previous item. The index must not
	 * be negative, and indexes at or beyond viewCount are ignored.
	 */
	public void moveTo(int index) {
		if (index < viewCount) {
			this.selectedIndex = index;

			smoothScrollTo(views.get(index).getLeft() - getWidth() / 2 + views.get(index).getWidth() / 2, 0);
		}
	}
	
	public int size(){
		return viewCount;
	}
}
