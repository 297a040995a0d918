package com.symera.tiemu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.item.Item_SearchKey;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

/**
 * Game search: the key grid types the keyword, each change searches it again (the empty keyword
 * too: the search sends it as it is), page by page. Beside it the hot searches. A game of either
 * list opens its detail screen and is reported as searched. An intent "platformid" keeps only the
 * games of that platform.
 */
public class SearchActivity extends Activity {
	private static final String KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private TextView inputText;
	private GridView keyGrid;
	private AbsListView resultList, hotList;

	private ResultAdapter resultAdapter = new ResultAdapter();
	private HotAdapter hotAdapter = new HotAdapter();

	private int platformId;
	private String keyword = "";

	Handler _handler = new Handler();

	private int page = 0;
	private boolean hasMore = true;
	private boolean _loading = false;

	private class ResultAdapter extends BaseAdapter {
		private ArrayList<GameInfo> games = new ArrayList<GameInfo>();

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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_searchresult, parent, false);
			GameInfo gameInfo = games.get(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.searchresult_img_gamepic);
			ImageLoader.getInstance().cancelDisplayTask(icon);
			ImageLoader.getInstance().displayImage(gameInfo.gamepic, icon,
					Consts.IMGOPTION);
			((TextView) convertView.findViewById(R.id.searchresult_txt_gamename))
					.setText(gameInfo.name);
			((TextView) convertView.findViewById(R.id.searchresult_txt_gametype))
					.setText(gameInfo.typename);
			((TextView) convertView.findViewById(R.id.searchresult_txt_platform))
					.setText(gameInfo.platformname);
			((TextView) convertView.findViewById(R.id.searchresult_txt_filesize))
					.setText(Downloader.getStringSize(gameInfo.filesize));
			((TextView) convertView.findViewById(R.id.searchresult_txt_language))
					.setText(gameInfo.languagename);
			// The last row asks for the next page while there is one.
			if (hasMore && position == games.size() - 1 && !_loading) {
				page++;
				search();
			}
			return convertView;
		}
	}

	private class HotAdapter extends ResultAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_hotsearch, parent, false);
			GameInfo gameInfo = (GameInfo) getItem(position);
			((TextView) convertView.findViewById(R.id.hotsearch_txt_gamename))
					.setText(gameInfo.name);
			((TextView) convertView.findViewById(R.id.hotsearch_txt_gametype))
					.setText(gameInfo.typename);
			((TextView) convertView.findViewById(R.id.hotsearch_txt_platform))
					.setText(gameInfo.platformname);
			return convertView;
		}
	}

	private class KeyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return KEYS.length();
		}

		@Override
		public Object getItem(int position) {
			return KEYS.substring(position, position + 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item_SearchKey key = (Item_SearchKey) convertView;
			if (key == null) {
				key = new Item_SearchKey(SearchActivity.this);
				key.setOnClickListener(keyClickListener);
			}
			key.setText((String) getItem(position));
			return key;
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

		setContentView(R.layout.activity_searchgame);
		inputText = (TextView) findViewById(R.id.search_input_txt);
		keyGrid = (GridView) findViewById(R.id.search_grid_keys);
		resultList = (AbsListView) findViewById(R.id.search_result_list);
		hotList = (AbsListView) findViewById(R.id.search_hotsearch_list);

		platformId = getIntent().getIntExtra("platformid", 0);

		keyGrid.setAdapter(new KeyAdapter());
		resultList.setAdapter(resultAdapter);
		hotList.setAdapter(hotAdapter);
		resultList.setOnItemClickListener(gameClickListener);
		hotList.setOnItemClickListener(gameClickListener);

		// Clear empties the keyword, back takes its last character off.
		findViewById(R.id.search_clear_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setKeyword("");
					}
				});
		findViewById(R.id.search_bck_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (keyword.length() > 0)
							setKeyword(keyword.substring(0, keyword.length() - 1));
					}
				});

		GameHall.getHotSearch(new GetDataCallBack<GameInfo>() {
			public void onResultOK() {
				final ArrayList<GameInfo> games = filter(ret);
				_handler.post(new Runnable() {
					@Override
					public void run() {
						hotAdapter.setData(games);
						hotAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onFailed() {
			}
		});

		setKeyword("");
	}

	private OnClickListener keyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setKeyword(keyword + ((Item_SearchKey) v).getTextView().getText());
		}
	};

	private OnItemClickListener gameClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GameInfo gameInfo = (GameInfo) parent.getItemAtPosition(position);
			GameHall.addSearch(gameInfo.gameid);
			Intent detailIntent = new Intent(SearchActivity.this,
					GameDetailActivity.class);
			detailIntent.putExtra("gameinfo", TiObjectConverter.getBytes(gameInfo));
			startActivity(detailIntent);
		}
	};

	/**
	 * Shows the keyword and searches it from page 0. Typing in a row searches only the last
	 * keyword, 500 ms after its key.
	 */
	private void setKeyword(String text) {
		keyword = text;
		inputText.setText(keyword);
		page = 0;
		_loading = true;
		_handler.removeCallbacks(searchTask);
		_handler.postDelayed(searchTask, 500);
	}

	Runnable searchTask = new Runnable() {
		@Override
		public void run() {
			search();
		}
	};

	/**
	 * The games of the intent's platform, or all of them without one.
	 */
	private ArrayList<GameInfo> filter(ArrayList<GameInfo> games) {
		if (platformId <= 0)
			return games;
		ArrayList<GameInfo> found = new ArrayList<GameInfo>();
		for (GameInfo game : games) {
			if (game.platformid == platformId)
				found.add(game);
		}
		return found;
	}

	/**
	 * Asks for the current page of the current keyword; an answer that comes after the keyword or
	 * the page changed is dropped.
	 */
	private void search() {
		final String key = keyword;
		final int pg = page;
		_loading = true;
		GameHall.searchGames(key, pg, new GetDataCallBack<GameInfo>() {
			public void onResultOK() {
				final ArrayList<GameInfo> games = filter(ret);
				final boolean more = hasmore;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(keyword) || pg != page)
							return;
						hasMore = more;
						_loading = false;
						// Page 0 replaces the list, later pages are appended.
						if (page > 0) {
							resultAdapter.appendData(games);
						} else {
							resultAdapter.setData(games);
						}
						resultAdapter.notifyDataSetChanged();
						// A page whose games are all of other platforms adds no row to ask for the
						// next one, so it is asked for here.
						if (games.isEmpty() && hasMore) {
							page++;
							search();
						}
					}
				});
			}

			@Override
			public void onFailed() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(keyword) && pg == page) {
							_loading = false;
							// The failed page is asked for again when the last row shows next.
							if (page > 0)
								page--;
						}
					}
				});
			}
		});
	}
}
