/*
 * Shows one game's details and sends the start action down one of two paths. For platform 6, the
 * file named by romPath is an APK: it is launched if installed, installed if already downloaded,
 * or downloaded first. Other platforms make sure the ROM, and for some its parent ROM, is
 * downloaded, then open a table list for LAN, server or single play. The game arrives as a
 * serialized GameInfo in the "gameinfo" extra. loadGameInfo decodes it and derives romPath, which
 * every start path uses. The shared busy flag stops the download, alert and table-list dialogs
 * from stacking, and each dismiss listener clears it before it chains to the next step.
 */
package com.symera.tiemu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.DownloadDialog;
import com.symera.tiemu.activity.dialog.ServerListDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.emuhelper.LocalNetPlay;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.item.Item_GameDetail_Tips;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.symera.tiemu.utils.NetworkUtil;
import com.symera.tiemu.utils.TiRomInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.ticonnection.TiUdpSocket;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GameDetailActivity extends Activity {
	private static final String TAG = "GameDetailActivity";

	private GameInfo gameInfo;
	private TextView description;
	private TextView descriptionTitle;
	private ImageView gameImage;
	private View startGameButton;
	private View unlockButton;
	private TextView tips;
	private TextView tipsTitle;
	private TextView startText;
	private ImageView unlockImage;
	private ScrollView tipsScroll;
	private TextView unlockText;
	private TextView textureText;
	private ProgressBar unlockProgress;
	private Item_GameDetail_Tips tipsView;
	/**
	 * Set while a download, alert or table-list dialog is open. Those methods and the unlock click
	 * return at once while it is true. onPause also clears it.
	 */
	private boolean busy;
	private WifiManager wifiManager;
	/**
	 * Created for each table-list dialog when Wi-Fi or a hotspot is on, then disposed and nulled
	 * when that dialog is dismissed. onDestroy disposes any socket still left.
	 */
	private TiUdpSocket udpSocket;
	/**
	 * Local file for the current game, built as Consts.ROM_PATH + platformid + "/" + the last
	 * segment of fileurl. For example, platform 3 with a fileurl ending in "/abc.zip" gives
	 * ROM_PATH + "3/abc.zip".
	 */
	private String romPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The image loader has to be set up before loadGameInfo below asks ImageLoader to display
		// the cover.
		Consts.initImageLoader(this);
		wifiManager = (WifiManager) TiEmuApplication.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// Created on the main thread, so GameHall callbacks reach the views by posting to it.
		_handler = new Handler();
		setContentView(R.layout.activity_gamedetail);
		description = (TextView) findViewById(R.id.gamedetail_info_description);
		descriptionTitle = (TextView) findViewById(R.id.gamedetail_info_description_title);
		gameImage = (ImageView) findViewById(R.id.gamedetail_info_image);
		startGameButton = findViewById(R.id.gamedetail_info_startgame);
		unlockButton = findViewById(R.id.gamedetail_info_unlock);
		tips = (TextView) findViewById(R.id.gamedetail_info_tips);
		tipsTitle = (TextView) findViewById(R.id.gamedetail_info_tips_title);
		tipsScroll = (ScrollView) findViewById(R.id.gamedetail_info_tips_scorll);
		startText = (TextView) findViewById(R.id.gamedeltail_txt_startname);
		unlockImage = (ImageView) findViewById(R.id.gamedetail_info_unlock_image);
		unlockText = (TextView) findViewById(R.id.gamedetail_info_unlock_text);
		textureText = (TextView) findViewById(R.id.gamedeltail_txt_texture);
		if (SymeraUser.getInstance().textureMode != 0
				&& SymeraUser.getInstance().textureMode != 2
				&& SymeraUser.getInstance().textureMode == 0) {
			SymeraUser.getInstance().textureMode = 0;
		}
		updateTextureText();
		textureText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cycle texture mode 0 -> 2 -> 3 -> 0
				if (SymeraUser.getInstance().textureMode == 0) {
					SymeraUser.getInstance().textureMode = 2;
				} else if (SymeraUser.getInstance().textureMode == 2) {
					SymeraUser.getInstance().textureMode = 3;
				} else {
					// Any value other than 0 and 2, including 3 or an unknown mode, wraps back to
					// 0.
					SymeraUser.getInstance().textureMode = 0;
				}
				updateTextureText();
				// Saves the new mode. Every emulator launch in this class reads the current value
				// into the "texture" extra.
				SymeraUser.saveUser(false);
			}
		});
		unlockProgress = (ProgressBar) findViewById(R.id.gamedetail_unlock_progress);
		tipsView = (Item_GameDetail_Tips) findViewById(R.id.gamedetail_showtips);
		
		// One listener serves both the cover image and the start button.
		View.OnClickListener mainClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For platform 6, the file name before ".apk" is taken as the package name, so
				// ".../6/a.b.c.apk" gives "a.b.c". The order is: launch the package, install the
				// downloaded APK, or download it, with the dialog on Wi-Fi and a size alert first
				// otherwise.
				if(gameInfo.platformid==6)
				{
					String packageName = romPath.substring(romPath.lastIndexOf('/') + 1,
							romPath.indexOf(".apk"));
					if (isPackageInstalled(packageName)) {
						launchPackage(packageName);
					}else {
						if (isRomReady(romPath, gameInfo)) {
							installApk(romPath);
						}
						else if (NetworkUtil.isWifiConnected(GameDetailActivity.this)) {
							showDownloadDialog(romPath, gameInfo);
						}
						else {
							showDownloadAlert(romPath, gameInfo);
						}
					}
		
				}else{
					// All other platforms go through startGame, which handles the download, the
					// parent ROM and the table list.
					startGame(romPath, gameInfo);
				}
			}
		};	
		gameImage.setOnClickListener(mainClickListener);		
		startGameButton.setOnClickListener(mainClickListener);
		// Runs after every view is found, because it writes into them.
		loadGameInfo();
	}

	/**
	 * A mode other than 0, 2 or 3 leaves the label as it was.
	 */
	private void updateTextureText() {
		switch (SymeraUser.getInstance().textureMode) {
		case 0:
			textureText.setText(R.string.gamedetail_auto_texture);
			break;
		case 2:
			textureText.setText(R.string.gamedetail_auto_texture2);
			break;
		case 3:
			textureText.setText(R.string.gamedetail_auto_texture3);
			break;
		default:
			break;
		}
	}

	/**
	 * Hands the file to the system package installer through a VIEW intent with the APK MIME type
	 * and a file Uri.
	 */
	private void installApk(String path) {
		File file = new File(path);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
		intent.addCategory("android.intent.category.DEFAULT");
		String type = "application/vnd.android.package-archive";
		Uri data = Uri.fromFile(file);
		intent.setDataAndType(data, type);
		startActivity(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Must come before loadGameInfo, which reads getIntent(); without it the old "gameinfo"
		// extra would be read again.
		setIntent(intent);
		loadGameInfo();
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// The tips view runs only while the activity is in the foreground; onPause stops it.
		tipsView.start();
		// Unlock state is queried again on every resume, but not for APK games, whose unlock
		// button loadGameInfo hides.
		if(gameInfo.platformid!=6){
		GameHall.orderCheck(gameInfo.gameid,new GetDataCallBack<String>(){

			@Override
			public void onResultOK() {
				// Runs on the main thread through _handler, 100 ms later. The failure branch waits
				// 300 ms.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						unlockProgress.setVisibility(View.GONE);
						unlockImage.setVisibility(View.VISIBLE);
						unlockText.setVisibility(View.VISIBLE);
						unlockImage.setImageResource(R.drawable.gamedetail_unlock);
						// The first result string becomes the button label, and the button is then
						// made inert.
						unlockText.setText(ret.get(0));
						unlockButton
								.setBackgroundResource(R.drawable.keysetting_blue_imagebutton);
						unlockButton.setOnClickListener(null);
						unlockButton.setFocusable(false);
						unlockButton.setClickable(false);
					}
				}, 100);	
				
			}

			@Override
			public void onFailed() {
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						unlockProgress.setVisibility(View.GONE);
						unlockImage.setVisibility(View.VISIBLE);
						unlockText.setVisibility(View.VISIBLE);
						// On failure the spinner is replaced and the button opens the unlock
						// screen through unlockClickListener.
						unlockButton.setOnClickListener(unlockClickListener);
					}
				}, 300);
			}
			
		});
		}
		super.onResume();
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}

	private Handler _handler;
	
	/**
	 * Rebuilds the screen only when no game is shown yet or the decoded gameid differs. A missing
	 * or undecodable extra, or the same gameid, leaves every field as it is.
	 */
	private void loadGameInfo() {
		GameInfo tmp = TiObjectConverter.getObject(GameInfo.class, getIntent()
				.getByteArrayExtra("gameinfo"));
		if ((gameInfo == null && tmp != null)
				|| (gameInfo != null&& tmp != null
				&& gameInfo.gameid != tmp.gameid)) {
			gameInfo = tmp;
			romPath = Consts.ROM_PATH + gameInfo.platformid + "/"
					+ gameInfo.fileurl.substring(gameInfo.fileurl.lastIndexOf('/') + 1);
			descriptionTitle.setText(gameInfo.name);
			// A null or empty description hides the whole tips section.
			if (gameInfo.description != null && !gameInfo.description.isEmpty()) {
				tips.setText(gameInfo.description);
			} else {
				tipsTitle.setVisibility(View.INVISIBLE);
				tipsScroll.setFocusable(false);
				tipsScroll.setVisibility(View.INVISIBLE);
			}
			// Non-APK games show "start" only when isRomReady passes. APK games show it when the
			// package is installed or the downloaded APK is ready. Otherwise the label reads
			// "download".
			if(gameInfo.platformid!=6){
			if (isRomReady(romPath, gameInfo)) {
				startText.setText(getString(R.string.gamedetail_startgame));
			} else {
				startText.setText(getString(R.string.download));
			}
			}else{
				String PackageName = romPath.substring(romPath.lastIndexOf('/') + 1, romPath.indexOf(".apk"));
				if(!(isPackageInstalled(PackageName)|| isRomReady(romPath, gameInfo))){
				startText.setText(getString(R.string.download));
				}else{
					startText.setText(getString(R.string.gamedetail_startgame));
				}
			}
			// Five labelled lines joined by CRLF: type, platform, file size formatted by
			// Downloader.getStringSize, language, and publisher. The publisher falls back to a
			// fixed text when companyname is null.
			StringBuffer buffer = new StringBuffer();
			buffer.append(String.format("类型：%s", gameInfo.typename))
					.append("\r\n").append(String.format("平台：%s", gameInfo.platformname))
					.append("\r\n").append(String.format("文件：%s", Downloader.getStringSize(gameInfo.filesize)))
					.append("\r\n").append(String.format("语言：%s", gameInfo.languagename)).append("\r\n")
					.append(String.format("发行商：%s", gameInfo.companyname == null ? "未知" : gameInfo.companyname));
			description.setText(buffer);
			ImageLoader.getInstance().displayImage(gameInfo.gamepic,
					gameImage, Consts.IMGOPTION);
			if (gameInfo.platformid == 6) {
				unlockButton.setVisibility(View.GONE);
			}
			// The texture toggle is made visible only for platform 4.
			if( gameInfo.platformid == 4 )
			{
				this.findViewById(R.id.gamedetail_info_texture).setVisibility(View.VISIBLE);
			}
		}

	}
	
	@Override
	protected void onPause() {
		tipsView.stop();
		// Cleared so that a dialog flow cut off by leaving the activity does not block the buttons
		// afterwards.
		busy = false;
		super.onPause();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Platform 5 first copies its two BIOS archives into place. If the ROM is ready and
	 * platformtype is above 1, the table list opens only when checkParentRom returns true; false
	 * means a parent lookup is running and will call startGame again. A ROM that is not ready is
	 * downloaded at once on Wi-Fi, or after a size alert otherwise.
	 */
	private void startGame(final String path, final GameInfo info) {
		if (gameInfo.platformid == 5) {
			copyBios("neogeo.zip");
			copyBios("pgm.zip");
		}

		if (isRomReady(path, info)) {
			if(gameInfo.platformtype>1){
				if(checkParentRom(path)){
					showLocalNetPlayDialog();
				}
			}else{
				showLocalNetPlayDialog();
			}
		} else {
			if (NetworkUtil.isWifiConnected(this)) {
				showDownloadDialog(path, info);
			} else {
				showDownloadAlert(path, info);
			}
		}
	}

	/**
	 * Ignored while busy. On dismiss, a finished download flips the label to "start". APK games
	 * stop there, and other games continue exactly like the ready branch of startGame.
	 */
	private void showDownloadDialog(final String path, final GameInfo info) {
		if (busy)
			return;
		busy = true;
		DownloadDialog dialog = new DownloadDialog(GameDetailActivity.this,
				path, info);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleared first, because showLocalNetPlayDialog returns immediately while busy is
				// set.
				busy = false;
				DownloadDialog d = (DownloadDialog) dialog;
				if(d.isDownloaded){
					startText.setText(getString(R.string.gamedetail_startgame));
					if(gameInfo.platformid == 6){
						return;
					}
					if(gameInfo.platformtype>1){
						if(checkParentRom(path)){
							showLocalNetPlayDialog();
						}
					}else{
						showLocalNetPlayDialog();
					}	
				}
			}
		});
		dialog.show();
	}

	/**
	 * Asks before a non-Wi-Fi download and shows the file size. Only isOk == true opens the
	 * download dialog; null (dismissed) or false does nothing.
	 */
	private void showDownloadAlert(final String path, final GameInfo info) {
		if (busy)
			return;
		busy = true;
		TiAlertDialog dialog = new TiAlertDialog(GameDetailActivity.this,
				getString(R.string.alertdialog_alert), String.format(
						getString(R.string.download_alert),
						Downloader.getStringSize(info.filesize)),
				getString(R.string.alertdialog_ok),
				getString(R.string.alertdialog_cancel));
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleared before chaining so that the busy check in showDownloadDialog passes.
				busy = false;
				TiAlertDialog d = (TiAlertDialog) dialog;
				if (d.isOk != null && d.isOk == true) {
					showDownloadDialog(path, info);
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers the case where the activity is destroyed while a table list still owns the
		// socket.
		if (udpSocket != null) {
			udpSocket.dispose();
		}
	}
	
	/**
	 * Builds the table list. When Wi-Fi or a hotspot is on, it also listens on UDP port 61025 and
	 * adds the announced addresses for this game to the dialog. Dismissing the dialog leads to
	 * joining a chosen session, creating a server session, or a single-player start.
	 */
	private void showLocalNetPlayDialog() {
		if (busy)
			return;

		final TableListDialog tableDialog = new TableListDialog(GameDetailActivity.this);
		if (wifiManager.isWifiEnabled()
				|| LocalNetPlay.isApEnabled(GameDetailActivity.this)) {
			// listen for tables announced on the local network
			udpSocket = new TiUdpSocket(3, 32 * 1024,
					30);
			udpSocket.setEvent(new TiEventSocket() {
				@Override
				public void connectFailed(TiConnection igs) {
				}

				@Override
				public void connected(TiConnection igs) {
					igs.setEvent(new TiEventReceived() {
						@Override
						public void transactionCreated(TiConnection igs, TiTransaction transaction) {
							TiRequest request = transaction.getRequest();
							// Header 9 is compared with the current gameid, and only matching
							// packets give their header 7 string to the dialog as an IP.
							if (request.getHeader((byte) 9).getInt() == gameInfo.gameid) {
								String ip =request.getHeader((byte) 7).getString();
								tableDialog.putIpAddress(ip);
							}
						}

						@Override
						public void disconnected(TiConnection igs) {
						}
					});
				}
			});
			// listen runs on its own thread. An exception is only printed, and the dialog stays
			// usable without LAN entries.
			new Thread(new Runnable() {
				public void run() {
					try {
						udpSocket.listen(Consts.LISTEN_ADDRESS, 61025);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		// Hosts a LAN game: a fresh GameSession with no server, table 0, type -1, the game's
		// maxplayers, a random hex session key and a name made from the local label plus the
		// device model. Platforms 1 to 4 open BaseActivity and platform 5 opens ArcadeActivity.
		tableDialog.setLocalNetplayOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameInfo.platformid == 5) {
					copyBios("neogeo.zip");
					copyBios("pgm.zip");
				}
				String romPath = Consts.ROM_PATH + gameInfo.platformid + "/"
						+ gameInfo.fileurl.substring(gameInfo.fileurl.lastIndexOf('/') + 1);

				Intent intent = null;
				switch (gameInfo.platformid) {
				case 1:
				case 2:
				case 3:
				case 4:
					intent = new Intent(GameDetailActivity.this,
							BaseActivity.class);
					break;
				case 5:
					intent = new Intent(GameDetailActivity.this,
							ArcadeActivity.class);
					break;
				}
				intent.putExtra("rompath", romPath);
				intent.putExtra("touchmode", startGameButton.isInTouchMode());
				GameSession gameSession = new GameSession();
				gameSession.gameinfo = gameInfo;
				gameSession.playercount = gameInfo.maxplayers;
				gameSession.gameserver = null;
				gameSession.servername = getString(R.string.local_net_play)
						+ Build.MODEL;
				gameSession.sessionkey = TiHelperHex.getHexString(TiHelperDigest.getRandomKey());
				gameSession.tableid = 0;
				gameSession.type = -1;
				intent.putExtra("gamesession", TiObjectConverter.getBytes(gameSession));
				intent.putExtra("texture", SymeraUser.getInstance().textureMode);
				startActivity(intent);
				tableDialog.dismiss();
			}
		});
		// Set only after both listeners are attached, just before the dialog is shown.
		busy = true;
		tableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				// Every dismissal stops LAN listening first, whichever outcome follows.
				if (udpSocket != null) {
					udpSocket.dispose();
					udpSocket = null;
				}
				busy = false;
				TableListDialog listDialog = (TableListDialog) dlg;
				// Outcomes are checked in order: a selected session, then a new session, then
				// local play. If none applies, the dialog just closes.
				if (listDialog.getSelectSession() != null) {
					GameSession gameSession = listDialog.getSelectSession();
					if (gameSession.gameinfo.platformid == 5) {
						copyBios("neogeo.zip");
						copyBios("pgm.zip");
					}

					String romPath = Consts.ROM_PATH + gameInfo.platformid + "/"
							+ gameSession.gameinfo.fileurl.substring(gameSession.gameinfo.fileurl.lastIndexOf('/') + 1);
					Intent intent = null;
					// Platform ids below 5 use BaseActivity and all others use ArcadeActivity, the
					// same rule as the two launches below.
					if (gameSession.gameinfo.platformid < 5)
						intent = new Intent(GameDetailActivity.this,
								BaseActivity.class);
					else
						intent = new Intent(GameDetailActivity.this,
								ArcadeActivity.class);
					intent.putExtra("rompath", romPath);
					intent.putExtra("touchmode", startGameButton.isInTouchMode());
					intent.putExtra("gamesession", TiObjectConverter.getBytes(gameSession));
					intent.putExtra("texture", SymeraUser.getInstance().textureMode);
					startActivity(intent);
					return;
				}
				
				if(listDialog.isNewSession())
				{
					unlockProgress.setVisibility(View.GONE);
					unlockImage.setVisibility(View.VISIBLE);
					unlockText.setVisibility(View.VISIBLE);
					showServerList();
					return;
				}
				
				if(listDialog.isLocal())
				{
					String romPath = Consts.ROM_PATH + gameInfo.platformid + "/"
							+ gameInfo.fileurl.substring(gameInfo.fileurl.lastIndexOf('/') + 1);
					Intent intent = null;
					if (gameInfo.platformid < 5)
						intent = new Intent(GameDetailActivity.this,
								BaseActivity.class);
					else
						intent = new Intent(GameDetailActivity.this,
								ArcadeActivity.class);
					intent.putExtra("rompath", romPath);
					intent.putExtra("touchmode", startGameButton.isInTouchMode());
					// Single play: the "localgame" flag is set, and the session carries only the
					// game info.
					intent.putExtra("localgame", true);
					GameSession gameSession = new GameSession();
					gameSession.gameinfo = gameInfo;
					intent.putExtra("gamesession", TiObjectConverter.getBytes(gameSession));
					intent.putExtra("texture", SymeraUser.getInstance().textureMode);
					startActivity(intent);		
					return;
				}
			}
		});
		tableDialog.show();
	}

	/**
	 * Fetches the server list, shows it on the main thread, and for a chosen server asks GameHall
	 * to create a session, then starts the emulator with it. Either failure only shows a toast.
	 * This path does not set busy.
	 */
	private void showServerList() {
		if (gameInfo.platformid == 5) {
			copyBios("neogeo.zip");
			copyBios("pgm.zip");
		}
		GameHall.getServerList(new GetDataCallBack<PlayServerInfo>() {
			@Override
			public void onResultOK() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						ServerListDialog dialog = new ServerListDialog(GameDetailActivity.this,ret);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dlg) {
								ServerListDialog d = (ServerListDialog) dlg;
								PlayServerInfo selected = d.getSelected();
								if (selected != null) {
									GameHall.createSession(gameInfo.gameid,selected.servername,new GetDataCallBack<GameSession>() {
										@Override
										public void onResultOK() {
											// The created session is the first element of the
											// callback's result list.
											GameSession gameSession = ret.get(0);
											Intent intent;
											if (gameInfo.platformid < 5)
												intent = new Intent(GameDetailActivity.this,BaseActivity.class);
											else
												intent = new Intent(GameDetailActivity.this,ArcadeActivity.class);
											intent.putExtra("rompath",romPath);
											intent.putExtra("touchmode",startGameButton.isInTouchMode());
											intent.putExtra("gamesession",TiObjectConverter.getBytes(gameSession));
											intent.putExtra("texture",SymeraUser.getInstance().textureMode);
											startActivity(intent);
										}
										@Override
										public void onFailed() {
										TiEmuApplication.getInstance().toast(getString(R.string.create_session_failed));
										}
										
									});
								}
							}
						});
						dialog.show();
					}
				});
			}

			@Override
			public void onFailed() {
				TiEmuApplication.getInstance().toast(getString(R.string.get_server_list_failed));
			}
		});
	}
	
	/**
	 * Keeps a BIOS archive from the app assets in ROM_PATH + "5/". It is copied when absent, and
	 * rewritten when the file length differs from the asset stream's available() count.
	 */
	private void copyBios(String biosName) {
		File file = new File(Consts.ROM_PATH + "5/" + biosName);
		if (!file.exists()) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = getResources().getAssets().open(biosName);
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Copy Bios: " + biosName);
				}
				fos = new FileOutputStream(file.getAbsoluteFile());
				byte[] buf = new byte[1024 * 4];
				int count;
				// Copies in 4 KiB chunks until read returns 0 or -1.
				while ((count = is.read(buf)) > 0) {
					fos.write(buf, 0, count);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The explicit closes above run only on success; these quiet closes also release
				// the streams when an IOException interrupts the copy.
				TiFileUtils.closeQuietly(fos);
				TiFileUtils.closeQuietly(is);
			}
		}else{
			// rewrite the bios when its size differs from the bundled asset
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = getResources().getAssets().open(biosName);
				if(file.length() != is.available()){
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Rewrite Bios: " + biosName);
					}
					fos = new FileOutputStream(file.getAbsoluteFile());
					byte[] buf = new byte[1024 * 4];
					int count;
					while ((count = is.read(buf)) > 0) {
						fos.write(buf, 0, count);
					}
					fos.flush();
					fos.close();	
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				TiFileUtils.closeQuietly(fos);
				TiFileUtils.closeQuietly(is);
			}
		}
	}

	/**
	 * Works out the parent ROM from the file name: "abc#1.zip" gives the base "abc", looked up in
	 * column 1 of the ROM info database with the parent taken from column 2. With no parent or no
	 * connected network it returns true and the caller proceeds. Otherwise it starts an
	 * asynchronous parent lookup and returns false.
	 */
	private boolean checkParentRom(String path) {
		String romName = path.substring(path.lastIndexOf('/') + 1);
		String baseName = romName.substring(0, romName.lastIndexOf('.'));
		if (baseName.contains("#")) {
			baseName = baseName.substring(0, baseName.lastIndexOf('#'));
		}
		TiDataBase romInfoDB = TiRomInfo.openDB();
		String parentName = null;
		if (romInfoDB != null) {
			ArrayList<TiDataRecord> results = romInfoDB.find(1, baseName);
			TiDataRecord record;
			if (results.size() > 0) {
				record = results.get(0);
				parentName = record.getString(2);
			}
			romInfoDB.close();
		}
		if(parentName == null || parentName.length()==0)
		{
			return true;
		}

		String parentPath;
		// The parent path comes from romPath with the base name replaced. With a '#' the tail is
		// cut and ".zip" appended, so ".../5/abc#1.zip" with parent "xyz" gives ".../5/xyz.zip".
		if (romPath.contains("#")) {
			String replacedPath = romPath.replace(baseName, parentName);
			parentPath = replacedPath.substring(0,
					replacedPath.lastIndexOf('#')) + ".zip";
		} else {
			parentPath = romPath.replace(baseName, parentName);
		}
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = connectivity.getAllNetworkInfo();
		boolean isNetworkReady = false;
		// Any interface in the CONNECTED state counts as a usable network.
		for(NetworkInfo info:infos)
		{
			if(info.getState() == State.CONNECTED)
				isNetworkReady = true;
		}
		if(!isNetworkReady)
		{
			return true;
		}
		final String parent = parentPath;
		GameHall.getGameInfoByRomName(parentName,new GetDataCallBack<GameInfo>() {

			@Override
			public void onResultOK() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// Recurses into startGame for the parent, which may download it first and
						// then check the parent's own parent.
						startGame(parent, ret.get(0));
					}
				});
			}

			@Override
			public void onFailed() {
				TiEmuApplication.getInstance().toast(getString(R.string.check_parent_failed));
			}
		});	
		// false tells the caller not to open the table list yet; the parent flow takes over.
		return false;
	}

	/**
	 * A rom is ready only when no "<path>.dl" file exists, the file at path exists, and
	 * DownloadProvider.checkData accepts it.
	 */
	private boolean isRomReady(String path, GameInfo info) {
		boolean isFileExist = true;
		File romFile = new File(path + ".dl");
		if (romFile.exists()) {
			isFileExist = false;
		}
		romFile = new File(path);
		if (!romFile.exists()) {
			isFileExist = false;
		}
		// checkData is consulted even when the file checks above have already ruled the ROM out.
		return DownloadProvider.checkData(path, info) && isFileExist;
	}	
	
	/**
	 * Ignored while busy. Only a bound user reaches GameUnlockActivity, with the serialized game
	 * info; others get a toast.
	 */
	private OnClickListener unlockClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (busy)
				return;
			if (SymeraUser.getInstance().isBinded()) {
				Intent intent = new Intent(GameDetailActivity.this,GameUnlockActivity.class);
				intent.putExtra("gameinfo", TiObjectConverter.getBytes(gameInfo));
				startActivity(intent);
			} else {
				TiEmuApplication.getInstance().toast(getString(R.string.please_bind_first));
			}
		}
	};
	
    /**
     * Scans every installed package and compares names without regard to case.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
}
    
    private void launchPackage(String packageName){
    	// Uses the package's launcher intent, started in a new task with any existing task reset
    	// and cleared above it.
    	Intent startapp = getPackageManager().getLaunchIntentForPackage(packageName);
		startapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startapp);
    }
}
