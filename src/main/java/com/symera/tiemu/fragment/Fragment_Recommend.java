/*
 * Builds a recommendation screen with two strips. The upper strip starts with fixed image tiles,
 * followed by subjects from SubjectProvider whose pictures load through ImageLoader. The lower
 * strip shows recommended games, each with its picture and name, and carries its GameInfo as the
 * view tag. Clicking a game converts that GameInfo to bytes and opens GameDetailActivity with it.
 * Local broadcasts for subject and recommended-game updates rebuild the matching strip. After the
 * first layout, a runnable posted with a 500 ms delay moves the upper strip to its second item
 * and, when the game list has at least three entries, the game list to its third.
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
import android.widget.ImageView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.Subject;
import com.symera.tiemu.db.RecommendGameProvider;
import com.symera.tiemu.db.SubjectProvider;
import com.symera.tiemu.item.Item_ProgressView;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.item.Item_Recommend_Subject;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.TiHorizontalView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

public class Fragment_Recommend extends Fragment {

	private View rootView;

	/**
	 * Created once in onCreateView and put back at the head of the upper strip on every reload.
	 * The same view objects are therefore reused each time the strip is rebuilt.
	 */
	private Item_Recommend_Subject[] subjectItems;
	private ArrayList<View> itemList;
	private TiHorizontalView recommendView;
	private TiHorizontalView gameListView;

	private Handler _handler;
	private Runnable scrollRunnable;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private boolean scrolled;

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_handler = new Handler();
		rootView = inflater.inflate(R.layout.fragment_recommend, container, false);

		recommendView = (TiHorizontalView) rootView.findViewById(R.id.recommend_horizontal_view);
		gameListView = (TiHorizontalView) rootView.findViewById(R.id.gamelist_view);

		recommendView.setZoomValue(1.3f);
		recommendView.setOnItemClick(new TiHorizontalView.ItemClick() {

			@Override
			public void onClick(View v) {
				// A null view is ignored. Any other item must implement View.OnClickListener for
				// the cast to succeed.
				if (v == null)
					return;
				View.OnClickListener listener = (View.OnClickListener) v;
				listener.onClick(v);
			}
		});

		// The array length sets how many fixed tiles lead the strip. With these two, they occupy
		// indices 0 and 1.
		int[] resIDs = new int[] { R.drawable.search, R.drawable.mygame };

		itemList = new ArrayList<View>();

		subjectItems = new Item_Recommend_Subject[resIDs.length];
		for (int i = 0; i < resIDs.length; i++) {
			subjectItems[i] = new Item_Recommend_Subject(getActivity());
			subjectItems[i].setImage(resIDs[i]);
		}

		gameListView.setZoomValue(1.25F);
		gameListView.setAlphaValue(0.5F);
		gameListView.setFocusResId(R.drawable.focus_hl, R.drawable.focus);

		Animation animation = new AlphaAnimation(0F, 1F);
		animation.setDuration(500);
		animation.setFillAfter(true);

		gameListView.setAnimation(animation);
		gameListView.setOnItemClick(new TiHorizontalView.ItemClick() {

			@Override
			public void onClick(View v) {

				// The placeholder carries no GameInfo, so clicks on it do nothing.
				if (v instanceof Item_ProgressView)
					return;

				// The tag is set in loadRecommendGame for each real game item.
				GameInfo gameInfo = (GameInfo) v.getTag();
				Intent intent = new Intent(getActivity(), GameDetailActivity.class);
				// The GameInfo travels as a byte array made by TiObjectConverter, stored under the
				// key "gameinfo".
				intent.putExtra("gameinfo", TiObjectConverter.getBytes(gameInfo));
				startActivity(intent);
			}
		});

		// One filter carries both actions, so a single registration covers them. Unregistering
		// first removes any earlier registration of this same receiver.
		IntentFilter _intentFilters = new IntentFilter();
		_intentFilters.addAction("ACTION_SUBJECT_UPDATED");
		_intentFilters.addAction("ACTION_RECOMMENDGAME_UPDATED");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_receiver, _intentFilters);

		scrollRunnable = new Runnable() {

			@Override
			public void run() {
				recommendView.moveTo(1);
				// Index 2 is the third item, so the game list only moves when it has three or more
				// entries. A placeholder alone, or two games, stays put.
				if (gameListView.size() > 2)
					gameListView.moveTo(2);
			}
		};

		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// After the first scroll the flag stays true. Later reloads that re-add this
				// listener therefore schedule nothing.
				if (!scrolled) {
					_handler.removeCallbacks(scrollRunnable);
					_handler.postDelayed(scrollRunnable, 500);
					scrolled = true;
				}
			}
		};

		// Both loaders depend on the fields built above: loadSubjects uses subjectItems and
		// layoutListener, and loadRecommendGame fills gameListView.
		loadSubjects();
		loadRecommendGame();
		return rootView;
	}

	private void loadSubjects() {
		// A fresh list is built on each reload, with the fixed tiles first. For example, 3
		// subjects give 2 + 3 = 5 items, and no subjects give the 2 fixed tiles plus one progress
		// view.
		itemList = new ArrayList<View>();
		for (int i = 0; i < subjectItems.length; i++)
			itemList.add(subjectItems[i]);

		ArrayList<Subject> subjects = SubjectProvider.getSubjects();
		if (subjects.size() == 0) {
			Item_ProgressView progressView = new Item_ProgressView(getActivity());
			itemList.add(progressView);
		} else {
			for (Subject subject : subjects) {
				Item_Recommend_Subject itemSubject = new Item_Recommend_Subject(getActivity());
				itemSubject.setSubject(subject);
				// The picture is requested through ImageLoader with the shared options in
				// Consts.IMGOPTION. The tile is added before its image arrives.
				ImageLoader.getInstance().displayImage(subject.subjectpic, itemSubject.getImageView(), Consts.IMGOPTION);
				itemList.add(itemSubject);
			}
		}
		recommendView.setViews(itemList);

		// Removing before adding keeps this listener registered once, even when loadSubjects runs
		// many times.
		recommendView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		recommendView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Public, unlike loadSubjects. It reads the provider list synchronously and replaces the whole
	 * game strip.
	 */
	public void loadRecommendGame() {

		ArrayList<GameInfo> games = RecommendGameProvider.getRecommendGames();
		ArrayList<View> views = new ArrayList<View>();
		// An empty game list yields a single progress view, which the click handler ignores.
		if (games.size() == 0) {
			Item_ProgressView progressView = new Item_ProgressView(getActivity());
			views.add(progressView);

		} else {
			for (GameInfo game : games) {

				Item_Recommend_Game itemRecommendGame = new Item_Recommend_Game(getActivity());
				ImageView imageView = itemRecommendGame.getImageView();
				ImageLoader.getInstance().displayImage(game.gamepic, imageView, Consts.IMGOPTION);
				itemRecommendGame.getTextView().setText(game.name);
				// The click handler reads this tag back and casts it to GameInfo.
				itemRecommendGame.setTag(game);

				views.add(itemRecommendGame);
			}
		}

		gameListView.setViews(views);
	}

	private BroadcastReceiver _receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The two checks are independent, and each action rebuilds only its own strip.
			if (intent.getAction().equals("ACTION_RECOMMENDGAME_UPDATED")) {
				loadRecommendGame();
			}
			if (intent.getAction().equals("ACTION_SUBJECT_UPDATED")) {
				loadSubjects();
			}
		}
	};

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
		super.onDestroy();
	}
}
