/*
 * Shows a game table: the game picture and name from a GameSession, and a row of square icons, one
 * per player slot. Drawing waits for the first onLayout, because icon size comes from the height
 * of the players row, which is only known after layout. Calling setSession before that only stores
 * the session; afterwards it redraws at once. Each redraw cancels pending image loads on the old
 * views before replacing them.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Item_Dialog_Table extends RelativeLayout {
	private ImageView gamePicView;
	private TextView gameNameView;
	private LinearLayout playersLayout;
	private GameSession _session;
	/**
	 * Set after the first layout pass, and decides whether setSession may redraw immediately.
	 */
	private boolean loaded;
	/**
	 * Icons created by the last refresh, kept so their pending image loads can be cancelled on the
	 * next one.
	 */
	private ArrayList<ImageView> playerViews;
	private Context _context;
	private View rootView;
	
	public Item_Dialog_Table(Context context) {
		super(context);
		_context = context;
		initViews();
	}
	
	public Item_Dialog_Table(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		initViews();
	}

	private void initViews() {
		rootView = LayoutInflater.from(_context).inflate(R.layout.item_dialog_table, this);
		playerViews = new ArrayList<ImageView>();
		
		gamePicView = (ImageView) rootView.findViewById(R.id.table_gamepic);
		gameNameView = (TextView) rootView.findViewById(R.id.table_gamename);
		playersLayout = (LinearLayout) rootView.findViewById(R.id.table_players);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!loaded) {
			refreshTable();
			loaded = true;
		}
	}
	
	private void refreshTable() {
		ImageLoader.getInstance().cancelDisplayTask(gamePicView);
		if (_session != null) {
			if (_session.players != null) {
				int maxplayers = _session.gameinfo.maxplayers;
			}
			// Loads aimed at the old icons are cancelled before those icons are discarded, so a
			// late result does not land in a view that is no longer shown.
			for (ImageView v : playerViews) {
				ImageLoader.getInstance().cancelDisplayTask(v);
			}
			ImageLoader.getInstance().displayImage(_session.gameinfo.gamepic, gamePicView, Consts.IMGOPTION);
			gameNameView.setText(_session.gameinfo.name);
			
			playersLayout.removeAllViews();
			playerViews.clear();
			if (_session.players != null) {
			// Each slot gets one icon, in list order: the user's head image, the launcher icon
			// when the user has no image URL, or for an empty (null) slot a joystick icon when
			// platformid is 5 or more and a gamepad icon otherwise.
			for (GameUser p : _session.players) {
				ImageView playerView;
				if (p != null) {
					playerView = new ImageView(_context);
					if (p.headimgurl != null) {
						String headurl = p.headimgurl;
						// The trailing size segment of the URL is swapped: ".../abc/0" becomes
						// ".../abc/46" and ".../abc/100" becomes ".../abc/40"; any other ending is
						// used unchanged.
						if (headurl.endsWith("/0")) {
							headurl = headurl.substring(0, headurl.length() - "/0".length()) + "/46";
						} else if (headurl.endsWith("/100")) {
							headurl = headurl.substring(0, headurl.length() - "/100".length()) + "/40";
						}
						ImageLoader.getInstance().displayImage(headurl, playerView, Consts.PLAYERIMGOPTION);
					} else {
						playerView.setImageResource(R.drawable.ic_launcher);
					}
					// Icons are square, with a side equal to the row height and a fixed right
					// margin between them.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playersLayout.getHeight(), playersLayout.getHeight());
					params.rightMargin = (int) getResources().getDimension(R.dimen.px20);
					playerView.setLayoutParams(params);
					playersLayout.addView(playerView);
				} else {
					if (_session.gameinfo.platformid >= 5) {
						playerView = new ImageView(_context);
						playerView.setImageResource(R.drawable.gameroom_joystick);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playersLayout.getHeight(), playersLayout.getHeight());
						params.rightMargin = (int) getResources().getDimension(R.dimen.px20);
						playerView.setLayoutParams(params);
						playersLayout.addView(playerView);
					} else {
						playerView = new ImageView(_context);
						playerView.setImageResource(R.drawable.gameroom_gamepad);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playersLayout.getHeight(), playersLayout.getHeight());
						params.rightMargin = (int) getResources().getDimension(R.dimen.px20);
						playerView.setLayoutParams(params);
						playersLayout.addView(playerView);
					}
				}
				playerViews.add(playerView);
			}
			}
		} else {
			// Without a session the table shows the placeholder background, no player icons and an
			// empty name.
			gamePicView.setImageResource(R.drawable.symera_bg);
			playersLayout.removeAllViews();
			gameNameView.setText("");
		}
	}
	
	public ImageView getImageView() {
		return gamePicView;
	}
	
	public TextView getTextView() {
		return gameNameView;
	}
	
	public GameSession getSession() {
		return _session;
	}
	
	/**
	 * Before the first layout the session is only stored, and onLayout draws it later.
	 */
	public void setSession(GameSession session) {
		this._session = session;
		if (loaded) {
			refreshTable();
		}
	}
}
