/*
 * Shows a scrolling grid of game tables for one platform, loaded from GameHall 30 tables at a
 * time, and lets the user join an occupied table or host a game at an empty one. Hosting picks a
 * downloaded game, checks ownership with orderCheck, then picks a server and creates a session.
 * Joining first makes sure the ROM, and for child games the parent ROM, is on disk, then enters
 * the session. The click handler, the dialog callbacks and the download callbacks share the fields
 * dialogOpen, selectedSession and romPath. Subscription results and table updates reach the UI
 * through _handler.
 */
package com.symera.tiemu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.DownloadDialog;
import com.symera.tiemu.activity.dialog.GameListDialog;
import com.symera.tiemu.activity.dialog.ServerListDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.item.Item_GameHall_Table;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.network.SessionInfoUpdateCallback;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.symera.tiemu.utils.NetworkUtil;
import com.symera.tiemu.utils.TiRomInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GameHallActivity extends Activity
{
	/**
	 * Read from the "platformtype" extra, or -1 when it is absent; passed to download lookups,
	 * dialogs, and both subscribe and unsubscribe.
	 */
	private int platformType;
	private GridView sessionGrid;
	private SessionAdapter2 sessionAdapter = new SessionAdapter2();
	Handler _handler = new Handler();
	/**
	 * Count of 30-table pages already shown; loadSessions uses it to compute table ids and
	 * showSessions uses it to decide between replacing and appending.
	 */
	private int page = 0;
	/**
	 * Copied from sessionCallback.hasmore after each page; getView only requests another page
	 * while it is true.
	 */
	private boolean hasMore = true;
	private View loadingView;
	/**
	 * Prevents overlapping subscribe requests; set in loadSessions and cleared in showSessions or
	 * in sessionCallback.onFailed.
	 */
	private boolean _loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passes null rather than savedInstanceState, so the base class restores nothing from the
		// saved state.
		super.onCreate(null);
		Consts.initImageLoader(this);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.activity_gamehall);
		this.platformType = this.getIntent().getIntExtra("platformtype", -1);

		this.loadingView = findViewById(R.id.wait_framelayout);
		this.sessionGrid = (GridView) findViewById(R.id.hall_gamesession_list);
		sessionGrid.setAdapter(sessionAdapter);

		sessionGrid.setVerticalScrollBarEnabled(false);
		sessionGrid.setHorizontalScrollBarEnabled(false);
		sessionGrid.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Adapter positions line up with table ids (page*30+i, appended in order), which
				// is why updateSession can also index the list by tableid.
				SessionHolder holder = (SessionHolder) sessionAdapter.getItem(position);
				final GameSession clicked = holder.session;
				selectedSession = clicked;
				// A table with no session or no players starts the hosting flow; any other table
				// is joined.
				if(selectedSession==null || selectedSession.playercount <= 0)
				{
					// No downloaded game for this platform means there is nothing to host, so the
					// user is offered the search screen instead.
					ArrayList<TiDataRecord> downloadeds = DownloadProvider.getDownloadeds(platformType);
					if (downloadeds == null || downloadeds.size() <= 0)
					{
						TiAlertDialog dialog = new TiAlertDialog(
								GameHallActivity.this,
								getString(R.string.alertdialog_alert),
								getString(R.string.please_get_a_game_frist),
								getString(R.string.search_game),
								getString(R.string.cancel));
						dialog.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								TiAlertDialog ad = (TiAlertDialog) dialog;
								if (ad.isOk == null || ad.isOk == false)
									return;
								Intent intent = new Intent(
										GameHallActivity.this,
										SearchActivity.class);
								// Platform type 1 searches platform id 1; any other type searches
								// platform id 5.
								if (platformType == 1)
									intent.putExtra("platformid", 1);
								else
									intent.putExtra("platformid", 5);
								startActivity(intent);
							}
						});
						dialog.show();
					}
					else
					{
						// Blocks a second game list while one is shown; onDismiss resets the flag.
						if (dialogOpen)
							return;
						dialogOpen = true;
						GameListDialog gameList = new GameListDialog(
								GameHallActivity.this, platformType);
						gameList.setOnDismissListener(new OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								dialogOpen = false;
								GameListDialog wnd = (GameListDialog) dialog;
								final GameInfo info = wnd.getSelectInfo();
								if (info != null)
								{
									// Success means the game is owned, so the flow goes on to
									// server selection; failure sends the serialized GameInfo to
									// the unlock screen.
									GameHall.orderCheck(info.gameid,
											new GetDataCallBack<String>()
											{
												public void onResultOK()
												{
													selectServer(info);
												}

												public void onFailed()
												{
													Intent intent = new Intent(
															GameHallActivity.this,
															GameUnlockActivity.class);
													intent.putExtra(
															"gameinfo",
															TiObjectConverter
																	.getBytes(info));
													startActivity(intent);
												}
											});
								}
							}
						});
						gameList.show();
					}
				}
				else
				{
					// Local path is ROM_PATH, the platform id, a slash, then the file name after
					// the last slash of fileurl: platform 5 with fileurl ".../roms/abc.zip" gives
					// ROM_PATH + "5/abc.zip". It is also kept in romPath for isParentRomReady.
					romPath = Consts.ROM_PATH + selectedSession.gameinfo.platformid
							+ "/"
							+ selectedSession.gameinfo.fileurl
									.substring(clicked.gameinfo.fileurl
											.lastIndexOf('/') + 1);
					launchGame(romPath, selectedSession.gameinfo);
				}
			}
		});
	}
	
	/**
	 * The ROM counts as ready only when the file exists, no ".dl" marker sits beside it, and
	 * DownloadProvider.checkData accepts it. Otherwise it is downloaded, at once on Wi-Fi or after
	 * a size confirmation on other networks. Once ready, a child game (platformtype above 1)
	 * enters only if its parent ROM is also ready.
	 */
	private void launchGame(final String romPath, final GameInfo info)
	{
		File downloading = new File(romPath + ".dl");
		File romFile = new File(romPath);
		// A "<rom>.dl" file marks a download that has not finished.
		boolean notDownloading = !downloading.exists();
		boolean fileReady = romFile.exists() && notDownloading;
		boolean download2 = DownloadProvider.checkData(romPath, info) && fileReady;
		
		if (!download2)
		{
			if (dialogOpen)
				return;
			if (NetworkUtil.isWifiConnected(GameHallActivity.this))
			{
				downloadGame(romPath, info);
			}
			else
			{
				if (dialogOpen)
					return;
				dialogOpen = true;
				TiAlertDialog downloadAlert = new TiAlertDialog(this, getString(R.string.alertdialog_alert),
						String.format(getString(R.string.download_alert), Downloader.getStringSize(info.filesize)),
						getString(R.string.alertdialog_ok),
						getString(R.string.alertdialog_cancel));
				downloadAlert.setOnDismissListener(new OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						dialogOpen = false;
						TiAlertDialog ad = (TiAlertDialog) dialog;
						if (ad.isOk == null || ad.isOk == false)
							return;

						downloadGame(romPath, info);
					}

				});
				downloadAlert.show();
			}
		}
		else
		{
			// selectedSession is used rather than info, so when this method is re-entered for a
			// parent ROM, the child session is still the one entered.
			if(selectedSession.gameinfo.platformtype>1)
			{//is child
				if(isParentRomReady(romPath))
					enterSession(selectedSession);
			}
			else
			{
				enterSession(selectedSession);
			}
		}
	}
	
	/**
	 * Shows the download dialog; after a finished download it follows the same child/parent check
	 * as the ready branch of launchGame.
	 */
	private void downloadGame(final String romPath, GameInfo info)
	{
		DownloadDialog downloader = new DownloadDialog(this, romPath, info);
		dialogOpen = true;
		downloader.setOnDismissListener(new OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				dialogOpen = false;
				DownloadDialog ad = (DownloadDialog) dialog;
				if (ad.isDownloaded)
				{
					if(selectedSession.gameinfo.platformtype>1)
					{//is child
						if(isParentRomReady(romPath))
							enterSession(selectedSession);
					}
					else
					{
						enterSession(selectedSession);
					}
				}
			}
		});
		downloader.show();
	}
	
	/**
	 * Strips the directory, the extension and any "#" suffix to get the ROM name, then looks up
	 * its parent name in the TiRomInfo database (column 1 is searched, column 2 holds the parent).
	 * Returns true when there is no parent. Otherwise it starts an asynchronous launch of the
	 * parent and returns false, so the caller does not enter yet.
	 */
	private boolean isParentRomReady(String romPath)
	{
		// Example: ".../5/abc#2.zip" becomes "abc#2.zip", then "abc#2", then "abc".
		String romName = romPath.substring(romPath.lastIndexOf('/') + 1);
		romName = romName.substring(0, romName.lastIndexOf('.'));
		if(romName.contains("#"))
			romName = romName.substring(0, romName.lastIndexOf('#'));
		TiDataBase mDBConnection = TiRomInfo.openDB();
		String parentName = null;
		if (mDBConnection != null)
		{
			ArrayList<TiDataRecord> recordArray = mDBConnection
					.find(1, romName);
			
			if (recordArray.size() > 0)
			{
				TiDataRecord record = recordArray.get(0);
				parentName = record.getString(2);
			}
			mDBConnection.close();
		}
		
		if(parentName==null || parentName.length()==0)
			return true;
		
		// the parent path is derived from the path of the clicked session
		final String pRomPath;
		// With romName "abc" and parent "base", ".../5/abc#2.zip" becomes ".../5/base#2.zip", is
		// cut at the "#", and gets ".zip" appended: ".../5/base.zip".
		if(this.romPath.contains("#"))
		{
			String fname = this.romPath.replace(romName, parentName);
			pRomPath = fname.substring(0, fname.lastIndexOf('#'))+".zip";
		}
		else
			pRomPath = this.romPath.replace(romName, parentName);
		// On success, launchGame runs on the main thread with the parent path and the parent's
		// GameInfo. That may download the parent, and once it is ready it enters selectedSession.
		GameHall.getGameInfoByRomName(parentName, new GetDataCallBack<GameInfo>()
		{
			public void onResultOK()
			{
				_handler.post(new Runnable()
				{
					public void run()
					{
						GameInfo info = ret.get(0);
						launchGame(pRomPath, info);
					}
				});
			}
			public void onFailed()
			{
				TiEmuApplication.getInstance().toast(
						getString(R.string.check_parent_failed));
			}
		});
		return false;
	}
	
	/**
	 * Copies a bundled asset into the platform-5 ROM folder only when no file of that name exists
	 * there yet. Platform-5 games get neogeo.zip and pgm.zip this way.
	 */
	private void copyAsset(String assetName)
	{
		File z = new File(Consts.ROM_PATH + "5/" + assetName);
		if (!z.exists())
		{
			try (InputStream is = getResources().getAssets().open(assetName);
					FileOutputStream fos = new FileOutputStream(z.getAbsoluteFile()))
			{
				byte[] buffer = new byte[4096];
				int readed = -1;
				// read returns -1 at end of stream; the loop also stops on a zero-length read.
				while ((readed = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, readed);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e)
			{
				// I/O errors are only printed; callers carry on either way.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Owned games start directly. For other games a dialog offers unlocking, which requires a
	 * bound account, or spectating, which starts the same game.
	 */
	private void enterSession(final GameSession session)
	{
		if(session.gameinfo.platformid==5)
		{
			copyAsset("neogeo.zip");
			copyAsset("pgm.zip");
		}
		GameHall.orderCheck(session.gameinfo.gameid,
				new GetDataCallBack<String>()
				{
					private void startGame()
					{
						String rompath = Consts.ROM_PATH + session.gameinfo.platformid
								+ "/"
								+ session.gameinfo.fileurl
										.substring(session.gameinfo.fileurl
												.lastIndexOf('/') + 1);
						Intent intent;
						// Platform ids below 5 use BaseActivity; 5 and above use ArcadeActivity.
						if (session.gameinfo.platformid < 5)
							intent = new Intent(GameHallActivity.this,
									BaseActivity.class);
						else
							intent = new Intent(GameHallActivity.this,
									ArcadeActivity.class);
						intent.putExtra("rompath", rompath);
						intent.putExtra("touchmode",
								sessionGrid.isInTouchMode());
						intent.putExtra("gamesession",
								TiObjectConverter.getBytes(session));
						intent.putExtra("texture", SymeraUser.getInstance().textureMode);
						startActivity(intent);
					}

					public void onResultOK()
					{
						startGame();
					}

					public void onFailed()
					{
						// The failure path posts to _handler before building the dialog, while
						// onResultOK calls startGame directly from the callback.
						_handler.post(new Runnable()
						{
							public void run()
							{
								TiAlertDialog alert = new TiAlertDialog(
										GameHallActivity.this,
										getString(R.string.unlock),
										getString(R.string.please_unlock_first),
										getString(R.string.unlock),
										getString(R.string.spectate));
								alert.setOnDismissListener(new OnDismissListener()
								{
									public void onDismiss(DialogInterface dialog)
									{
										TiAlertDialog ad = (TiAlertDialog) dialog;
										// A null isOk means the dialog closed without a choice, so
										// nothing happens; false is the spectate button.
										if(ad.isOk==null)
											return;
										if (ad.isOk)
										{
											if (SymeraUser.getInstance()
													.isBinded())
											{
												Intent intent = new Intent(
														GameHallActivity.this,
														GameUnlockActivity.class);
												intent.putExtra(
														"gameinfo",
														TiObjectConverter
																.getBytes(session.gameinfo));
												startActivity(intent);
											}
											else
												TiEmuApplication
														.getInstance()
														.toast(getString(R.string.please_bind_first));
										}
										else
										{
											startGame();
										}
									}
								});
								alert.show();
							}
						});
					}
				});
	}

	/**
	 * One callback instance serves every page request. On success it hides the loading view, shows
	 * the page and records whether more pages exist.
	 */
	GetDataCallBack<GameSession> sessionCallback = new GetDataCallBack<GameSession>()
	{
		public void onResultOK()
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					loadingView.setVisibility(View.GONE);
					showSessions(ret);
					// Read after showSessions, so the page just shown is already counted when the
					// next getView checks hasMore.
					hasMore = sessionCallback.hasmore;
				}
			});
		}

		public void onFailed()
		{
			// Lets the next resume or scroll ask again.
			_handler.post(new Runnable()
			{
				public void run()
				{
					loadingView.setVisibility(View.GONE);
					_loading = false;
				}
			});
		}
	};

	/**
	 * True while a game list, a mobile-data download prompt or a download dialog is open;
	 * launchGame returns early while it is set.
	 */
	private boolean dialogOpen;
	/**
	 * Receives changes for single tables: it updates the adapter slot at tableid and refreshes the
	 * matching grid child.
	 */
	SessionInfoUpdateCallback sessionUpdateCallback = new SessionInfoUpdateCallback()
	{
		public void onUpdate(final GameSession session)
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					sessionAdapter.updateSession(session);

					// getChildAt indexes visible children, not adapter positions, so the table-id
					// check keeps a scrolled grid from showing the update on the wrong cell.
					Item_GameHall_Table view = (Item_GameHall_Table) sessionGrid.getChildAt(session.tableid);
					if (view != null && view.getTalbeId()==session.tableid)
					{
						// A table with zero players is shown as empty, as in getView.
						if (session.playercount == 0)
							view.setSession(null);
						else
							view.setSession(session);
					}
					
				}
			});
		}

		// Empties the table's adapter slot and clears the cell if it currently shows that table.
		public void onDestory(final int tableId)
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					sessionAdapter.clearSession(tableId);
					Item_GameHall_Table view = (Item_GameHall_Table) sessionGrid
							.getChildAt(tableId);
					if (view != null && view.getTalbeId()==tableId)
						view.setSession(null);
				}
			});
		}
	};
	private String romPath;
	private GameSession selectedSession;

	/**
	 * Hosting flow: fetch the server list, let the user pick one, create a session for the game
	 * there, and start the emulator with the new session.
	 */
	private void selectServer(final GameInfo info)
	{
		if(info.platformid==5)
		{
			copyAsset("neogeo.zip");
			copyAsset("pgm.zip");
		}
		// Same path formula as the click handler's join branch.
		final String path = Consts.ROM_PATH + info.platformid
				+ "/"
				+ info.fileurl.substring(info.fileurl.lastIndexOf('/') + 1);
		GameHall.getServerList(new GetDataCallBack<PlayServerInfo>()
		{
			public void onResultOK()
			{
				_handler.post(new Runnable()
				{
					public void run()
					{
						ServerListDialog wnd = new ServerListDialog(
								GameHallActivity.this, ret);
						wnd.setOnDismissListener(new OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								PlayServerInfo selected = ((ServerListDialog) dialog)
										.getSelected();
								if (selected != null)
								{
									GameHall.createSession(info.gameid, selected.servername,
											new GetDataCallBack<GameSession>()
											{
												public void onResultOK()
												{
													// Only the first returned session is used.
													GameSession session = ret
															.get(0);

													Intent intent;
													if (info.platformid < 5)
														intent = new Intent(
																GameHallActivity.this,
																BaseActivity.class);
													else
														intent = new Intent(
																GameHallActivity.this,
																ArcadeActivity.class);
													intent.putExtra("rompath",
															path);
													intent.putExtra(
															"touchmode",
															sessionGrid.isInTouchMode());
													intent.putExtra(
															"gamesession",
															TiObjectConverter
																	.getBytes(session));
													intent.putExtra("texture", SymeraUser.getInstance().textureMode);
													startActivity(intent);
												}

												public void onFailed()
												{
													TiEmuApplication
															.getInstance()
															.toast(getString(R.string.create_session_failed));
												}
											});
								}
							}
						});
						wnd.show();
					}
				});
			}

			public void onFailed()
			{
				TiEmuApplication.getInstance().toast(
						getString(R.string.get_server_list_failed));
			}
		});
	}

	@Override
	protected void onResume()
	{
		// page is not reset here, so each resume requests the page after the last one shown.
		loadSessions();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Ends the subscription that loadSessions opened for this platform.
		GameHall.unSubscribeSession(platformType);
		super.onDestroy();
	}

	private void loadSessions()
	{
		if (_loading)
			return;
		_loading = true;
		// Page 0 subscribes tables 0 to 29; page 2 subscribes tables 60 to 89.
		int[] tableIds = new int[30];
		for (int i = 0; i < tableIds.length; i++)
			tableIds[i] = page * 30 + i;
		GameHall.subscribeSession(platformType, tableIds, sessionCallback,
				sessionUpdateCallback);
	}
	
	private void showSessions(ArrayList<GameSession> sessions)
	{
		// The first page replaces the list and scrolls to the top; later pages are appended.
		if (page > 0)
		{
			sessionAdapter.appendSessions(sessions);
		}
		else
		{
			sessionAdapter.setData(sessions);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				sessionGrid.smoothScrollToPositionFromTop(0, 0);
			}
			else
			{
				sessionGrid.scrollTo(0, 0);
			}
		}
		page++;
		sessionAdapter.notifyDataSetChanged();
		_loading = false;
	}

	/**
	 * Mutable slot, so table updates replace the session in place without reshaping the list.
	 */
	private final class SessionHolder
	{
		public GameSession session;
	}

	private class SessionAdapter2 extends BaseAdapter
	{
		private ArrayList<SessionHolder> items = new ArrayList<SessionHolder>();

		/**
		 * The index is a table id and must be below getCount().
		 */
		public void clearSession(int index)
		{
			items.get(index).session = null;
		}

		public void setData(ArrayList<GameSession> sessions)
		{
			// A fresh list replaces the old one, dropping every earlier page.
			this.items = new ArrayList<SessionHolder>();
			for (GameSession gamesession : sessions)
			{
				SessionHolder holder = new SessionHolder();
				holder.session = gamesession;
				items.add(holder);
			}
		}

		public void appendSessions(ArrayList<GameSession> sessions)
		{
			for (GameSession gamesession : sessions)
			{
				SessionHolder holder = new SessionHolder();
				holder.session = gamesession;
				items.add(holder);
			}
		}

		public void updateSession(GameSession session)
		{
			// tableid is used as a list index, so the update must be for a table that is already
			// loaded.
			items.get(session.tableid).session = session;
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int position)
		{
			return items.get(position);
		}

		public long getItemId(int position)
		{
			// Every item reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = new Item_GameHall_Table(GameHallActivity.this);
			Item_GameHall_Table gameView = (Item_GameHall_Table) convertView;
			
			// The cell remembers its position as its table id; the update callbacks compare
			// against it.
			gameView.setTalbeId(position);
			GameSession session = items.get(position).session;
			// Compares references, so the cell is refreshed only when the slot holds a different
			// object; a session with no players is shown as empty.
			if (session != gameView.getSession())
			{
				if (session == null || session.playercount == 0)
				{
					gameView.setSession(null);
				}
				else
				{
					gameView.setSession(session);
				}
			}

			// load the next page before the end of the list is reached
			if (hasMore && items.size()>0 && position == items.size() - 15)
				loadSessions();

			return convertView;
		}
	}
}
