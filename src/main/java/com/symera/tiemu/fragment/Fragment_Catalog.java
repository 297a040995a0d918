/*
 * Builds a catalog screen with two horizontal strips, one of game types and one of platforms, each
 * filled with item views made from the lists returned by GameTypeProvider and PlatformProvider. An
 * empty list gets a single progress view as a placeholder. Local broadcasts for game-type and
 * platform updates rebuild the matching strip. After the first layout of the game-type strip, and
 * only when there are at least two game types, a runnable posted with a 500 ms delay moves both
 * strips to their second item. Item clicks are passed back to the clicked item view itself.
 */
package com.symera.tiemu.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.db.GameTypeProvider;
import com.symera.tiemu.db.PlatformProvider;
import com.symera.tiemu.item.Item_GameType;
import com.symera.tiemu.item.Item_Platform;
import com.symera.tiemu.item.Item_ProgressView;
import com.symera.tiemu.utils.TiHorizontalView;

import java.util.ArrayList;

public class Fragment_Catalog extends Fragment {

	private View rootView;
	private TiHorizontalView platformView, gameTypeView;
	private Handler _handler;
	private Runnable scrollRunnable;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Set true the first time the layout listener runs and never reset here, so the delayed
	 * auto-scroll is scheduled at most once per fragment instance, even across reloads.
	 */
	private boolean scrolled;

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The same receiver is registered under two filters. The single unregister in onDestroy
		// removes both. One made for an earlier view is removed first.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_receiver, new IntentFilter("ACTION_GAME_TYPE_UPDATED"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_receiver, new IntentFilter("ACTION_PLATFORM_UPDATED"));

		rootView = inflater.inflate(R.layout.fragment_catalog, container, false);

		gameTypeView = (TiHorizontalView) rootView.findViewById(R.id.gametype_view);
		platformView = (TiHorizontalView) rootView.findViewById(R.id.gameplatform_view);

		gameTypeView.setZoomValue(1.3f);
		gameTypeView.setOnItemClick(new TiHorizontalView.ItemClick() {

			@Override
			public void onClick(View v) {
				// Each item handles its own click, so every view placed in this strip must
				// implement View.OnClickListener; any other view makes this cast throw
				// ClassCastException.
				View.OnClickListener l = (View.OnClickListener) v;
				l.onClick(v);
			}
		});

		platformView.setOnItemClick(new TiHorizontalView.ItemClick() {

			@Override
			public void onClick(View v) {
				View.OnClickListener l = (View.OnClickListener) v;
				l.onClick(v);
			}
		});

		_handler = new Handler();

		scrollRunnable = new Runnable() {

			@Override
			public void run() {
				// Index 1 is the second item. The game-type strip always has at least two entries
				// when this runs, because the listener that posts it is only added when
				// gameTypes.size() > 1. Platforms get their own size check because one platform,
				// or the single placeholder, leaves no index 1.
				gameTypeView.moveTo(1);
				if (platformView.size() > 1)
					platformView.moveTo(1);
			}
		};

		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (!scrolled) {
					// Clearing any pending post first means only one scroll can be queued at a
					// time.
					_handler.removeCallbacks(scrollRunnable);
					_handler.postDelayed(scrollRunnable, 500);
					scrolled = true;
				}
			}
		};

		// Both loads read the provider lists synchronously. They must run after the listeners
		// above exist, because loadGameTypes registers layoutListener.
		loadGameTypes();
		loadPlatforms();
		return rootView;
	}

	private void loadGameTypes() {

		ArrayList<View> views = new ArrayList<View>();
		ArrayList<GameType> gameTypes = GameTypeProvider.getGameTypes();
		for (GameType gameType : gameTypes) {
			Item_GameType itemGameType = new Item_GameType(getActivity());
			itemGameType.setGameType(gameType);
			views.add(itemGameType);
		}
		// An empty provider list gives a strip with exactly one progress view. For example, zero
		// game types leave one placeholder and no auto-scroll.
		if (views.size() == 0)
			views.add(new Item_ProgressView(getActivity()));

		gameTypeView.setViews(views);

		// Any earlier copy is removed before adding, and the scrolled flag lets only the first
		// layout schedule a scroll.
		gameTypeView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		// With a single game type there is nothing to scroll to, so no listener is attached and
		// the strip stays on its first item.
		if (gameTypes.size() > 1)
			gameTypeView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private void loadPlatforms() {

		ArrayList<Platform> platforms = PlatformProvider.getPlatforms();
		ArrayList<View> views = new ArrayList<View>();
		for (Platform platform : platforms) {
			Item_Platform itemPlatform = new Item_Platform(getActivity());
			itemPlatform.setPlatform(platform);
			views.add(itemPlatform);
		}

		// The styling is reapplied on every reload: a 1.25 zoom for the focused item, 0.5 alpha
		// for the others, and the two focus drawables.
		platformView.setZoomValue(1.25F);
		platformView.setAlphaValue(0.5F);
		platformView.setFocusResId(R.drawable.focus_hl, R.drawable.focus);

		if (views.size() == 0)
			views.add(new Item_ProgressView(getActivity()));
		platformView.setViews(views);

		// Fades the strip in from fully transparent to opaque over 500 ms. Because of
		// setFillAfter(true), the view stays at full opacity after the animation ends.
		Animation animation = new AlphaAnimation(0F, 1F);
		animation.setDuration(500);
		animation.setFillAfter(true);

		platformView.setAnimation(animation);
	}

	private BroadcastReceiver _receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action maps to its own loader. The two checks are independent, and an intent
			// matches at most one of them.
			if (intent.getAction().equals("ACTION_GAME_TYPE_UPDATED")) {
				loadGameTypes();
			}
			if (intent.getAction().equals("ACTION_PLATFORM_UPDATED")) {
				loadPlatforms();
			}
		}
	};

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
		super.onDestroy();
	}
}
