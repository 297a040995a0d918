/*
 * Shows a full-screen grid of games with a submenu column on the left and a detail panel for the
 * focused game, built for both touch and D-pad use. onCreate reads the gametypeid, platformid or
 * subjectid extra and picks a mode: platform submenus, type submenus, a fixed subject list, or the
 * default downloaded/ordered/all menu. Clicking or focusing a submenu goes through onClick, which
 * resets paging and posts a delayed load whose callback hands results to showGames on the handler.
 * The adapter asks for the next page while rows are bound near the end, guarded by _loading and
 * hasMore. Local broadcasts reload the subject list or the current submenu.
 */
package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.controls.TempHorizontalScrollView;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.db.GameTypeProvider;
import com.symera.tiemu.db.PlatformProvider;
import com.symera.tiemu.db.SubjectDataProvider;
import com.symera.tiemu.item.Item_Submenu;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

/**
 * 游戏列表界面。
 * 
 */
@SuppressLint("InlinedApi")
public class GameListActivity extends Activity implements OnClickListener,
		OnFocusChangeListener {
	TempHorizontalScrollView horizontalScrollView;

	private LinearLayout submenuLayout;
	private GridView gridView;
	private ImageView gameImage;
	private FrameLayout waitLayout;
	private TextView typeText, platformText, sizeText, languageText,
			companyText;

	private View selectedSubmenu;
	private ScrollView submenuScroll;
	private View detailLayout;


	private int gameTypeId, platformId, subjectId;

	Handler _handler = new Handler();

	private int page = 0;
	private boolean hasMore = true;

	private GameListAdapter adapter;
	private boolean layoutAdjusted;
	private boolean _loading = false;

	BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_SUBJECT_INFO_UPDATED")) {
				// The default is subjectId itself, so a broadcast without a subjectid extra also
				// counts as a match and refreshes the list.
				if (intent.getIntExtra("subjectid", subjectId) == subjectId) {
					showGames(SubjectDataProvider.getSubjectData(subjectId));
				}
			} else if (intent.getAction().equals("ACTION_DOWNLOAD_CHANGED")) {
				// Re-running onClick on the highlighted submenu resets page to 0 and reloads that
				// list, so download state changes show up.
				if (selectedSubmenu != null)
					onClick(selectedSubmenu);
			}
		}
	};

	@SuppressLint("InflateParams")
	private class GameListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<GameInfo> games;

		public GameListAdapter(Context context, ArrayList<GameInfo> games) {
			inflater = LayoutInflater.from(context);
			this.games = games;
		}

		public void setData(ArrayList<GameInfo> games) {
			this.games = games;
		}

		public void appendData(ArrayList<GameInfo> games) {
			this.games.addAll(games);
		}

		@Override
		public int getCount() {
			return games.size();
		}

		@Override
		public Object getItem(int position) {
			return games.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// A new row is made unfocusable so D-pad focus stays on the GridView, which tracks
				// selection itself.
				convertView = inflater.inflate(R.layout.list_item_game, null);
				holder = new ViewHolder();
				convertView.setFocusable(false);
				holder.title = (TextView) convertView
						.findViewById(R.id.item_game_txt);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.item_game_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GameInfo gameInfo = games.get(position);
			// Rebinding the same GameInfo to a recycled row skips the text and image work.
			// cancelDisplayTask stops an earlier image load for this ImageView from landing after
			// the new one.
			if (holder.gameinfo != gameInfo) {
				// If the row being bound is the selected one, the detail panel is refreshed so it
				// matches the grid after a data change.
				if (gridView.getSelectedItemPosition() == position) {
					showGameInfo(gameInfo);
				}
				holder.gameinfo = gameInfo;
				holder.title.setText(gameInfo.name);
				ImageLoader.getInstance().cancelDisplayTask(holder.icon);
				ImageLoader.getInstance().displayImage(gameInfo.gamepic,
						holder.icon, Consts.IMGOPTION);
			}
			// The next page is fetched only when exactly the row 15 from the end is bound. With 40
			// games that is position 25. A list shorter than 15 never triggers it, and _loading
			// stops a second request while one is pending.
			if (hasMore && games.size() > 0
					&& position == games.size() - 15
					&& !_loading) {
				_loading = true;
				// The pre-increment moves page past the loaded pages, so showGames appends the
				// result instead of replacing the list.
				GameHall.getGames(gameTypeId, platformId, ++page, dataCallBack);
				// page is rolled back in onFailed, so a failed page is requested again.
			}
			return convertView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		Consts.initImageLoader(this);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.activity_gamelist);
		this.submenuLayout = (LinearLayout) findViewById(R.id.layout_submenu);
		gridView = (GridView) findViewById(R.id.list_catalogdetail);
		gameImage = (ImageView) this.findViewById(R.id.gameinfo_img);
		typeText = (TextView) this.findViewById(R.id.gameinfo_txttype);
		platformText = (TextView) this.findViewById(R.id.gameinfo_txtplatform);
		sizeText = (TextView) this.findViewById(R.id.gameinfo_txtsize);
		languageText = (TextView) this.findViewById(R.id.gameinfo_txtlanguage);
		companyText = (TextView) this.findViewById(R.id.gameinfo_txtcompany);

		detailLayout = this.findViewById(R.id.layout_detail);
		submenuScroll = (ScrollView) this.findViewById(R.id.scroll_submenu);

		horizontalScrollView = (TempHorizontalScrollView) this
				.findViewById(R.id.gamelist_horizontal_view);

		waitLayout = (FrameLayout) this.findViewById(R.id.wait_framelayout);
		this.waitLayout.setVisibility(View.GONE);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent detailIntent = new Intent(GameListActivity.this,
						GameDetailActivity.class);
				// The GameInfo is serialized to bytes so it can travel as an Intent extra to the
				// detail screen.
				detailIntent.putExtra("gameinfo", TiObjectConverter.getBytes(((ViewHolder) view.getTag()).gameinfo));
				GameListActivity.this.startActivity(detailIntent);
			}
		});

		// ----------------------------------接收广播
		IntentFilter intentFilter = new IntentFilter(
				"ACTION_SUBJECT_INFO_UPDATED");
		intentFilter.addAction("ACTION_DOWNLOAD_CHANGED");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity.
		LocalBroadcastManager.getInstance(GameListActivity.this)
				.registerReceiver(_receiver, intentFilter);

		gridView.setOnItemSelectedListener(this.itemSelectedListener);

		gameTypeId = getIntent().getIntExtra("gametypeid", 0);
		platformId = getIntent().getIntExtra("platformid", 0);
		subjectId = getIntent().getIntExtra("subjectid", 0);

		// The checks run in order, so a gametypeid wins over a platformid, which wins over a
		// subjectid. With a fixed type, the submenus pick the platform, and the reverse holds with
		// a fixed platform.
		if (gameTypeId > 0) {
			buildPlatformSubmenus();
		} else if (platformId > 0) {
			buildTypeSubmenus();
		} else if (subjectId > 0) {
			// A subject list has no submenus and no paging, so the column is hidden and hasMore is
			// cleared.
			this.submenuScroll.setVisibility(View.GONE);
			showGames(SubjectDataProvider.getSubjectData(subjectId));
			hasMore = false;
		} else {
			buildDefaultSubmenus();
		}

		this.gridView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only D-pad focus updates the detail panel. In touch mode that panel is hidden by
				// onResume.
				if (hasFocus && !gridView.isInTouchMode())
					showGameOfView(gridView.getSelectedView());
			}
		});
	}

	@Override
	protected void onResume() {
		// The detail panel is shown only in non-touch mode, where focus and selection drive it.
		if (this.submenuLayout.isInTouchMode()) {
			this.detailLayout.setVisibility(View.GONE);
		} else {
			this.detailLayout.setVisibility(View.VISIBLE);
		}

		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself after running, and the width is set only on the
						// first layout pass. The grid gets the root width minus the submenu column, or
						// minus the detail panel in subject mode. For example, 1920 - 300 = 1620.
						if (!layoutAdjusted) {
							int w = subjectId == 0 ? gridView.getRootView()
									.getWidth()
									- submenuScroll.getWidth() : gridView
									.getRootView().getWidth()
									- detailLayout.getWidth();

							gridView.getLayoutParams().width = w;
							layoutAdjusted = true;
						}
						gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		super.onDestroy();
	}

	private void buildTypeSubmenus() {
		Item_Submenu submenu = new Item_Submenu(this);
		// The first entry is an ALL type with id 0, and it is added without setId, unlike the real
		// types in the loop.
		submenu.setBackgroundResource(R.drawable.submenu_selector);
		GameType gameType = new GameType();
		gameType.typename = "ALL";
		gameType.typeid = 0;

		submenu.setGameType(gameType);
		submenu.setOnClickListener(this);
		submenu.setOnFocusChangeListener(this);
		this.submenuLayout.addView(submenu);

		for (GameType type : GameTypeProvider.getGameTypes()) {
			submenu = new Item_Submenu(this);
			submenu.setBackgroundResource(R.drawable.submenu_selector);
			submenu.setGameType(type);
			submenu.setOnClickListener(this);
			submenu.setOnFocusChangeListener(this);
			// Each real type gets its own view id, which showGames passes to setNextFocusLeftId so
			// D-pad left from the grid returns to that submenu.
			submenu.setId(2015 + type.typeid);

			this.submenuLayout.addView(submenu);
		}

		// Selecting the first child triggers the first load, and that first showGames call creates
		// the adapter.
		this.onClick(this.submenuLayout.getChildAt(0));
	}

	private void buildDefaultSubmenus() {
		Item_Submenu submenu = new Item_Submenu(this);
		submenu.setBackgroundResource(R.drawable.submenu_selector);
		// These entries carry an index rather than a platform or type. onClick switches on it: 1
		// shows downloaded games, 2 ordered games and 0 all games.
		submenu.setText(R.string.downloaded);
		submenu.setImage(R.drawable.icon_download_big,
				R.drawable.icon_download_big_hl);
		submenu.setIndex(1);
		submenu.setOnClickListener(this);
		submenu.setOnFocusChangeListener(this);

		this.submenuLayout.addView(submenu);

		submenu = new Item_Submenu(this);
		submenu.setBackgroundResource(R.drawable.submenu_selector);
		submenu.setText(R.string.ordered);
		submenu.setImage(R.drawable.icon_unlock, R.drawable.icon_unlock_hl);
		submenu.setIndex(2);
		submenu.setOnClickListener(this);
		submenu.setOnFocusChangeListener(this);

		this.submenuLayout.addView(submenu);

		submenu = new Item_Submenu(this);
		submenu.setBackgroundResource(R.drawable.submenu_selector);
		submenu.setText(R.string.all);
		submenu.setImage(R.drawable.submenu_all, R.drawable.submenu_all_hl);
		submenu.setIndex(0);
		submenu.setOnClickListener(this);
		submenu.setOnFocusChangeListener(this);

		this.submenuLayout.addView(submenu);

		// The first child is the Downloaded entry, so the default screen opens on downloaded
		// games.
		this.onClick(this.submenuLayout.getChildAt(0));
	}

	private void buildPlatformSubmenus() {
		Item_Submenu submenu = new Item_Submenu(this);
		submenu.setBackgroundResource(R.drawable.submenu_selector);
		Platform platform = new Platform();
		platform.platformname = "ALL";
		platform.platformid = 0;

		submenu.setPlatform(platform);
		submenu.setOnClickListener(this);
		submenu.setOnFocusChangeListener(this);

		this.submenuLayout.addView(submenu);
		for (Platform p : PlatformProvider.getPlatforms()) {
			submenu = new Item_Submenu(this);
			submenu.setBackgroundResource(R.drawable.submenu_selector);
			submenu.setOnClickListener(this);
			submenu.setOnFocusChangeListener(this);
			submenu.setPlatform(p);
			// As in the type menu, the id lets the grid send left focus back to the selected
			// platform.
			submenu.setId(2015 + p.platformid);
			this.submenuLayout.addView(submenu);
		}

		this.onClick(this.submenuLayout.getChildAt(0));
	}

	/**
	 * showGames has three branches. The first call creates the adapter, a call with page above 0
	 * appends a fetched page, and a call with page 0 scrolls to the top and replaces the data.
	 */
	private void showGames(ArrayList<GameInfo> data) {
		if (adapter == null) {
			adapter = new GameListAdapter(GameListActivity.this, data);
			gridView.setAdapter(adapter);
		} else if (page > 0) {
			adapter.appendData(data);
			adapter.notifyDataSetChanged();
		} else {
			gridView.setSelection(0);
			// smoothScrollToPositionFromTop exists only from API 11, so older devices fall back to
			// scrollTo.
			if(Build.VERSION.SDK_INT >= 11){
				gridView.smoothScrollToPositionFromTop(0, 0, 0);
			}else{
				gridView.scrollTo(0, 0);
			}
			adapter.setData(data);
			adapter.notifyDataSetChanged();
		}
		if (this.selectedSubmenu != null)
			this.gridView.setNextFocusLeftId(selectedSubmenu.getId());
	}

	private void showGameOfView(View selectedView) {
		// Rows without a tag carry no game, so nothing is shown for them.
		if (selectedView == null || selectedView.getTag() == null)
			return;

		// When the outer scroll view is at its start, it slides so the grid's left edge comes into
		// view. onFocusChange slides it back to 0 when a submenu gains focus.
		if (this.horizontalScrollView.getScrollX() == 0)
			this.horizontalScrollView.smoothScrollTo(gridView.getLeft(), 0);

		this.showGameInfo(((ViewHolder) selectedView.getTag()).gameinfo);
	}

	private void showGameInfo(GameInfo gameinfo) {

		ImageLoader.getInstance().displayImage(gameinfo.gamepic, gameImage, Consts.IMGOPTION);
		typeText.setText(String.format("类型：%s", gameinfo.typename));
		platformText.setText(String.format("平台：%s", gameinfo.platformname));
		// The file size is formatted by Downloader.getStringSize and placed after a line break, as
		// is the company name.
		sizeText.setText(String.format("文件：\r\n%s",
				Downloader.getStringSize(gameinfo.filesize)));
		languageText.setText(String.format("语言：%s", gameinfo.languagename));
		companyText.setText(String.format("发行商：\r\n%s",
				gameinfo.companyname == null ? "未知" : gameinfo.companyname));
	}

	private class ViewHolder {
		public TextView title;
		public ImageView icon;
		public GameInfo gameinfo;
	}

	private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (view == null)
				return;
			showGameOfView(view);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A submenu that gains focus acts as if clicked, so moving through the column with the
		// D-pad loads each entry. The selectedSubmenu check avoids reloading the entry that is
		// already active.
		if (hasFocus) {
			if (this.horizontalScrollView.getScrollX() > 0)
				this.horizontalScrollView.smoothScrollTo(0, 0);

			if (v != this.selectedSubmenu)
				this.onClick(v);
		}

	}

	@Override
	public void onClick(View v) {
		_handler.removeCallbacks((Runnable) v.getTag());

		// Only one submenu is highlighted: the previous one is cleared before the new one is
		// marked.
		if (this.selectedSubmenu != null)
			((Item_Submenu) this.selectedSubmenu).setHighLight(false);
		Item_Submenu submenu = (Item_Submenu) v;
		submenu.setHighLight(true);
		this.selectedSubmenu = v;

		Platform platform = submenu.getPlatform();
		if (platform != null)
			this.platformId = platform.platformid;
		GameType type = submenu.getGameType();
		if (type != null)
			this.gameTypeId = type.typeid;

		// Resetting page makes the next showGames replace the grid rather than append to it.
		page = 0;

		if (type != null || platform != null) {
			// Removing the pending task and posting it again 500 ms later means fast D-pad moves
			// through submenus only fetch the last one reached.
			_handler.removeCallbacks(loadGamesTask);
			_handler.postDelayed(loadGamesTask, 500);
			this.waitLayout.setVisibility(View.VISIBLE);
		} else {
			switch (submenu.getIndex()) {
			case 0:
				loadAllGames();
				break;
			case 1:
				showGames(getDownloadedGames());
				break;
			case 2:
				loadOrderedGames();
				break;
			}
		}
	}

	/**
	 * Reads gameTypeId, platformId and page when it runs, so it uses the filter of the last
	 * onClick before the delay ran out.
	 */
	Runnable loadGamesTask = new Runnable() {
		@Override
		public void run() {
			GameHall.getGames(gameTypeId, platformId, page,
					dataCallBack);
		}
	};

	Runnable orderedGamesTask = new Runnable() {
		@Override
		public void run() {
			waitLayout.setVisibility(View.VISIBLE);
			// Both outcomes post to _handler, so showGames and the overlay change run on the
			// thread that created the handler.
			GameHall.getOrderGameList(new GetDataCallBack<GameInfo>() {
				public void onResultOK() {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							showGames(ret);
							waitLayout.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onFailed() {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							showGames(ret);
							waitLayout.setVisibility(View.GONE);
						}
					});
				}
			});
		}
	};

	private void loadOrderedGames() {
		// Same debounce as loadGamesTask: a repeated request within 500 ms replaces the pending
		// one.
		_handler.removeCallbacks(orderedGamesTask);
		_handler.postDelayed(orderedGamesTask, 500);
	}
	
	private ArrayList<GameInfo> getDownloadedGames() {
		ArrayList<TiDataRecord> downloadeds = DownloadProvider
				.getDownloadeds();
		ArrayList<GameInfo> gameInfos = new ArrayList<GameInfo>();
		// A null from the provider gives an empty list, so showGames always receives a list.
		if (downloadeds == null)
			return gameInfos;
		for (TiDataRecord game : downloadeds) {
			// Column 3 of each download record holds the serialized GameInfo, which is turned back
			// into an object here.
			gameInfos.add( TiObjectConverter.getObject(
					GameInfo.class, game.getByteArray(3)));
		}
		return gameInfos;
	}

	Runnable allGamesTask = new Runnable() {
		@Override
		public void run() {
			waitLayout.setVisibility(View.VISIBLE);
			// Each run makes a new callback, so b starts empty every time. The ordered list comes
			// first, then downloaded games that contains does not find. With ordered A, B and
			// downloaded B, C the result is A, B, C.
			GameHall.getOrderGameList(new GetDataCallBack<GameInfo>() {
				ArrayList<GameInfo> b = new ArrayList<GameInfo>();

				public void onResultOK() {
					b.addAll(ret);
					for (GameInfo dr : getDownloadedGames()) {
						if (!b.contains(dr)) {
							b.add(dr);
						}
					}
					_handler.post(new Runnable() {
						@Override
						public void run() {
							showGames(b);
							waitLayout.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onFailed() {
					// When the ordered list fails, only downloaded games are shown, so this entry
					// still lists what is on the device.
					for (GameInfo dr : getDownloadedGames()) {
						if (!b.contains(dr)) {
							b.add(dr);
						}
					}
					_handler.post(new Runnable() {
						@Override
						public void run() {
							showGames(b);
							waitLayout.setVisibility(View.GONE);
						}
					});
				}
			});
		}
	};

	private void loadAllGames() {
		_handler.removeCallbacks(allGamesTask);
		_handler.postDelayed(allGamesTask, 500);
	}

	/**
	 * This callback is shared by loadGamesTask and the paging fetch in getView. The page value at
	 * the time it is called decides whether showGames replaces or appends.
	 */
	GetDataCallBack<GameInfo> dataCallBack = new GetDataCallBack<GameInfo>() {
		public void onResultOK() {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					showGames(ret);
					// hasMore comes from the reply, so paging stops once the server reports no
					// further pages. _loading is cleared here so the next near-end bind can fetch
					// again.
					hasMore = dataCallBack.hasmore;
					_loading = false;
					waitLayout.setVisibility(View.GONE);
				}
			});
		};

		@Override
		public void onFailed() {
			// GameHall delivers on the main looper: the wait overlay goes, so the screen stays usable.
			if (page > 0)
				page--;
			_loading = false;
			waitLayout.setVisibility(View.GONE);
		}
	};
}
