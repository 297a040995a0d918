/*
 * Lets the user choose how to play a game online: join a listed session, start a new network game,
 * play locally, or unlock the game first. When attached, the dialog asks the game hall whether the
 * game is ordered and which sessions are live. Callbacks post back to the handler created in the
 * constructor to update the net button and the list. LAN addresses fed in through putIpAddress are
 * merged into the same list. The caller reads which choice was made through getSelectSession,
 * isNewSession and isLocal after dismissal.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.activity.GameUnlockActivity;
import com.symera.tiemu.activity.adapter.SessionAdapter;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.item.Item_Dialog_Table;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class TableListDialog extends Dialog {
	private GameInfo gameInfo;
	private ListView sessionList;
	/**
	 * Exists only for platform ids 1–5; otherwise it stays null, which
	 * setLocalNetplayOnClickListener checks for.
	 */
	private CreateLocalGame headerLocalGame;
	private final CreateLocalGame createLocalButton;
	private ArrayList<GameSession> sessions;
	private SessionAdapter sessionAdapter;
	private Button closeButton;
	private Button localButton;
	private Button netButton;
	private ProgressBar progressBar;
	private GameSession selectedSession;
	private Handler _handler;
	/**
	 * Set only by the net button once the order check succeeds.
	 */
	private boolean newSessionChosen = false;
	private boolean localChosen;
	private Context _context;

	/**
	 * Keys and values are both the address, so a repeated address keeps a single entry.
	 */
	private HashMap<String, String> ipAddresses = new HashMap<String, String>();

	/**
	 * The layout is inflated here rather than in onCreate, so the views exist as soon as the
	 * dialog is constructed. The context must be a GameDetailActivity, because the game comes from
	 * it.
	 */
	public TableListDialog(Context context) {
		super(context, R.style.Ti_dialog);
		setContentView(R.layout.dialog_table_list);
		_handler = new Handler();
		TextView titleText = (TextView) findViewById(R.id.dialog_title_text);
		titleText.setText(R.string.net_game);
		this.setCanceledOnTouchOutside(false);
		sessions = new ArrayList<GameSession>();
		_context = context;
		gameInfo = ((GameDetailActivity) _context).getGameInfo();
		sessionList = (ListView) findViewById(R.id.gamelist_list);
		sessionAdapter = new SessionAdapter(_context,
				new ArrayList<GameSession>());
		closeButton = (Button) findViewById(R.id.gamelist_close);
		netButton = (Button) findViewById(R.id.gamelist_net);
		localButton = (Button) findViewById(R.id.gamelist_local);
		progressBar = (ProgressBar) findViewById(R.id.gamelist_unlock_progress);
		View emptyView = findViewById(R.id.gamelist_empty);
		sessionList.setEmptyView(emptyView);
		sessionList.setDividerHeight(0);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		localButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				localChosen = true;
				dismiss();
			}
		});

		createLocalButton = (CreateLocalGame) findViewById(R.id.create_local_button);

		// The header is added before setAdapter below, which older ListView versions require.
		switch (gameInfo.platformid) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			headerLocalGame = new CreateLocalGame(context);
			sessionList.addHeaderView(headerLocalGame);
			break;
		default:
			break;
		}

		sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each list row is expected to be an Item_Dialog_Table that carries its
				// GameSession; a click stores that session and closes the dialog.
				Item_Dialog_Table t = (Item_Dialog_Table) view;
				selectedSession = t.getSession();
				dismiss();
			}
		});
		sessionList.setAdapter(sessionAdapter);
	}

	/**
	 * Needs both targets because the local-game control may be the list header, the button in the
	 * layout, or both.
	 */
	public void setLocalNetplayOnClickListener(View.OnClickListener listener) {
		if (headerLocalGame != null) {
			headerLocalGame.setLocalNetPlayListener(listener);
		}
		if (createLocalButton != null) {
			createLocalButton.setLocalNetPlayListener(listener);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Both network requests are repeated on every attach, so a reopened dialog refreshes the
		// order state and sessions.
		loadSessions();
	}

	private void loadSessions() {
		// Until one of these callbacks runs, the progress bar stays visible and the net button has
		// no listener from this class.
		GameHall.orderCheck(gameInfo.gameid, new GetDataCallBack<String>() {

			@Override
			public void onResultOK() {
				_handler.post(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						netButton.setText(R.string.new_net_game);
						netButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										newSessionChosen = true;
										dismiss();
									}
								});
					}
				});
			}

			@Override
			public void onFailed() {
				_handler.post(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						netButton.setText(R.string.unlock);
						netButton
								.setBackgroundResource(R.drawable.keysetting_red_imagebutton);
						netButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Unlocking needs a bound account; otherwise the user only
										// gets a toast and the dialog stays open.
										if (SymeraUser.getInstance().isBinded()) {
											Intent i = new Intent(getContext(),
													GameUnlockActivity.class);
											// The game is passed as a byte array produced by
											// TiObjectConverter rather than as a Parcelable.
											i.putExtra("gameinfo", TiObjectConverter.getBytes(gameInfo));
											_context.startActivity(i);
											dismiss();
										} else {
											TiEmuApplication.getInstance().toast(
													getContext().getString(R.string.please_bind_first));
										}
									}
								});
					}
				});
			}
		});

		GameHall.getPlayingSessions(gameInfo.platformtype, gameInfo.gameid, new GetDataCallBack<GameSession>() {

			@Override
			public void onResultOK() {
				_handler.post(new Runnable() {

					@Override
					public void run() {
						// Locks the same list that putIpAddress writes, so a LAN address arriving
						// meanwhile does not interleave with the rebuild.
						synchronized (sessions) {
							sessions.clear();
							// LAN entries are rebuilt from ipAddresses first, so they come before
							// the server sessions in the list.
							for(String k : ipAddresses.values()){
								GameSession s = new GameSession();
								s.gameinfo = gameInfo;
								PlayServerInfo p = new PlayServerInfo();
								p.address = k.toString();
								s.gameserver = p;
								sessions.add(s);
							}
							// The adapter only gets a copy of the list when the server returned at
							// least one session. With zero results, LAN entries added here stay
							// unseen until putIpAddress refreshes the adapter.
							if (ret != null && ret.size() > 0) {
								sessions.addAll(ret);
								sessionAdapter.setData(new ArrayList<GameSession>(sessions));
								sessionAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}

			@Override
			public void onFailed() {

			}
		});
	}

	public GameSession getSelectSession() {
		return selectedSession;
	}

	public boolean isNewSession() {
		return newSessionChosen;
	}

	public boolean isLocal() {
		return localChosen;
	}

	public void putIpAddress(String address){
		boolean contains = false;
		synchronized (sessions) {
			ipAddresses.put(address, address);
			for(GameSession s : sessions){
				if(s.gameserver.address.equals(address)){
					contains = true;
				}
			}
			if(!contains){
				GameSession s = new GameSession();
				s.gameinfo = gameInfo;
				PlayServerInfo p = new PlayServerInfo();
				p.address = address;
				s.gameserver = p;
				sessions.add(s);
				sessionList.post(new Runnable() {
					
					@Override
					public void run() {
						synchronized (sessions) {
							sessionAdapter.setData(new ArrayList<GameSession>(sessions));
						}
						sessionAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
}
