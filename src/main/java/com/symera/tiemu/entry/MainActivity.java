/*
 * Runs the main screen: four fragment pages in a pager, kept in step with a row of four top-menu
 * items, plus the dialogs for initialization, client update and storage permission. Clicks, focus
 * changes and page swipes all go through the shared selectedIndex, which tells each handler which
 * earlier item to restyle and where the title bar's down-focus should point. Local broadcasts
 * drive the dialogs: registration results close the init dialog or turn it into a retry prompt, a
 * lost user reopens it, and a version notice opens the update prompt. Declining a state-3 update,
 * refusing the permission and a quick double back press each end the process with System.exit.
 */
package com.symera.tiemu.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.ProgressingDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.activity.dialog.UpdateDialog;
import com.symera.tiemu.datamodel.ClientVersionInfo;
import com.symera.tiemu.db.ModelVersionChecker;
import com.symera.tiemu.fragment.Fragment_Catalog;
import com.symera.tiemu.fragment.Fragment_GameHall;
import com.symera.tiemu.fragment.Fragment_Recommend;
import com.symera.tiemu.fragment.Fragment_Settings;
import com.symera.tiemu.item.Item_Main_TopMenu;
import com.symera.tiemu.item.TiTopTitleBar;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.TiNetworkChangeReceiver;
import com.symera.tiemu.service.TiVirtualKeypad;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.DefaultExceptionHandler;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends FragmentActivity {
	/*
	 * 内容区使用ViewPager，通过调节pager的currentitem实现fragment切换
	 * 顶栏由上部的标题TitleBar和下部的子菜单TopMenu组成，点击或聚焦菜单后切换底下pager的当前内容，
	 * 使用菜单TextView的shadowLayer做出聚焦后的发光效果
	 */

	protected static final String TAG = "MainActivity";
	private View mainView;
	private IntentFilter intentFilter;
	private ViewPager pager;
	private TiTopTitleBar titleBar;
	/**
	 * Kept in the same order as the pager's fragments, so menuItems[i] and page i are the same
	 * section.
	 */
	private Item_Main_TopMenu[] menuItems;
	/**
	 * Index of the highlighted item and current page; handlers read it to find the previous item
	 * to restyle before overwriting it.
	 */
	private int selectedIndex;
	private int blueColor;
	private int lightBlueColor;
	/**
	 * Starts at 0, so the first back press is never within 2000 ms of it.
	 */
	private long lastBackPressTime;
	/**
	 * The update prompt on screen, or null; onVersionUpdated ignores version notices while it is
	 * set.
	 */
	private TiAlertDialog _alert;
	private Handler _handler;
	/**
	 * Current init dialog; its dismiss listener sets this back to null, so a later showInitDialog
	 * builds a fresh one.
	 */
	private ProgressingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Consts.initImageLoader(this);
		setContentView(R.layout.activity_main);
		// Passing null instead of savedInstanceState stops the fragment manager from restoring
		// earlier fragments, so the pager starts from the four fresh ones added below.
		super.onCreate(null);
		_handler = new Handler();
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
		intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.setPriority(1000); //网络变化广播的优先级
		lightBlueColor = getResources().getColor(R.color.ti_light_blue);
		blueColor = getResources().getColor(R.color.ti_blue);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		
		IntentFilter _intentFilter = new IntentFilter("ACTION_CLIENTVERSION_UPDATED");
		_intentFilter.addAction("ACTION_REG_FAILED");
		_intentFilter.addAction("ACTION_REG_SUCCESS");
		_intentFilter.addAction("ACTION_USERINFO_DESTROYED");
		// Registered for the whole activity lifetime and removed in onDestroy, unlike the network
		// receiver, which is bound only between onResume and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, _intentFilter);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "regReceiver");
		}

		startService(new Intent(this, TiVirtualKeypad.class));

		pager = (ViewPager) findViewById(R.id.main_pager);
		MainPagerAdapter adapter = new MainPagerAdapter(this.getSupportFragmentManager());
		adapter.addFragment(new Fragment_GameHall());
		adapter.addFragment(new Fragment_Recommend());
		adapter.addFragment(new Fragment_Catalog());
		adapter.addFragment(new Fragment_Settings());

		pager.setAdapter(adapter);
		selectedIndex = 1; //缺省是推荐页面
		pager.setCurrentItem(selectedIndex);
		// With four pages and a limit of 3, every page stays in range of any current page; for
		// example, from page 0, pages 1, 2 and 3 are all kept, so paging never tears a fragment
		// down.
		pager.setOffscreenPageLimit(3);	//预加载3个页面
		// Added after the initial setCurrentItem, so that first selection does not call
		// selectMenuItem before menuItems is filled below.
		pager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				// arg0 indexes menuItems directly, so the adapter and the array must have the same
				// length.
				selectMenuItem(menuItems[arg0], arg0);
			}
		});

		menuItems = new Item_Main_TopMenu[4];
		menuItems[0] = (Item_Main_TopMenu) findViewById(R.id.main_topmenu_1);
		menuItems[0].getTextView().setText(R.string.main_menu_1);
		menuItems[1] = (Item_Main_TopMenu) findViewById(R.id.main_topmenu_2);
		menuItems[1].getTextView().setText(R.string.main_menu_2);
		menuItems[2] = (Item_Main_TopMenu) findViewById(R.id.main_topmenu_3);
		menuItems[2].getTextView().setText(R.string.main_menu_3);
		menuItems[3] = (Item_Main_TopMenu) findViewById(R.id.main_topmenu_4);
		menuItems[3].getTextView().setText(R.string.main_menu_4);
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i].setOnFocusChangeListener(new MenuFocusListener(i));
			menuItems[i].setOnClickListener(new MenuClickListener(i));
		}
		
		titleBar = (TiTopTitleBar) findViewById(R.id.main_titlebar);
		// Pressing down from the title bar lands on the selected menu item; selectMenuItem and the
		// focus listener move this target along.
		titleBar.setNextFocusDown(menuItems[selectedIndex].getId());
		// The glow radius is six times the screen density, capped at 20: density 2 gives 12,
		// density 3 gives 18, and density 4 would give 24 but is cut to 20.
		menuItems[selectedIndex].getTextView().setShadowLayer(
				Consts.getDensity(getBaseContext()) * 6 > 20 ? 20 : Consts.getDensity(getBaseContext()) * 6, 0, 0, this.blueColor);
		menuItems[selectedIndex].getTextView().setTextColor(blueColor);
		mainView = getWindow().getDecorView();
	}

	
	@Override
	public void onAttachedToWindow() {
		if (SymeraUser.getInstance() == null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "show InitDialog");
			}
			showInitDialog();
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "start check");
		}

		_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ModelVersionChecker.check();
			}
		}, 1000);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		super.onDestroy();
	}

	/**
	 * v is the item to highlight: either the clicked view or menuItems[position] from paging. The
	 * previously selected item loses its glow, colour and background only when it is a different
	 * item.
	 */
	private void selectMenuItem(View v, int position) {
		if (selectedIndex >= 0 && selectedIndex < menuItems.length) {
			if (selectedIndex != position) {
				TextView textView = ((Item_Main_TopMenu) v).getTextView();
				textView.setShadowLayer(
						Consts.getDensity(getBaseContext()) * 6 > 20 ? 20 : Consts.getDensity(getBaseContext()) * 6, 0, 0, blueColor);
				textView.setTextColor(blueColor);
				menuItems[selectedIndex].getTextView().setShadowLayer(0, 0, 0, lightBlueColor);
				menuItems[selectedIndex].getTextView().setTextColor(lightBlueColor);
				
				//恢复原选中项的普通样式
				menuItems[selectedIndex].getTextView().setBackgroundResource(R.drawable.button_focus_light);
			}
		}

		// This is set before the pager moves. When setCurrentItem fires onPageSelected and
		// re-enters this method, the indexes already match, so nothing is restyled twice.
		selectedIndex = position;
		pager.setCurrentItem(position, false);
		
		titleBar.setNextFocusDown(menuItems[position].getId());
	}

	private class MenuClickListener implements OnClickListener{
		private int position;
		public MenuClickListener(int i){
			position = i;
		}
		@Override
		public void onClick(View v) {
			selectMenuItem(v, position);
		}
	}

	/**
	 * Key-navigation path: gaining focus selects the item much like a click, but with a smooth
	 * scroll and a highlighted background. Losing focus only drops that background.
	 */
	private class MenuFocusListener implements OnFocusChangeListener {
		private int position;

		public MenuFocusListener(int i) {
			position = i;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				TextView textView = ((Item_Main_TopMenu) v).getTextView();
				textView.setShadowLayer(
						Consts.getDensity(getBaseContext()) * 6 > 20 ? 20 : Consts.getDensity(getBaseContext()) * 6, 0, 0, blueColor);
				textView.setTextColor(blueColor);
				textView.setBackgroundResource(R.drawable.button_focus_light_hl);
				try {//菜单获得焦点时切换页面，失败时忽略
					pager.setCurrentItem(position, true);
				} catch (Exception e) {
				}
				if (selectedIndex >= 0 && selectedIndex < menuItems.length) {
					if (selectedIndex != position) {
						menuItems[selectedIndex].getTextView().setShadowLayer(0, 0, 0, lightBlueColor);
						menuItems[selectedIndex].getTextView().setTextColor(lightBlueColor);
						
						//恢复原选中项的普通样式
						menuItems[selectedIndex].getTextView().setBackgroundResource(R.drawable.button_focus_light);
					}
				}
				selectedIndex = position;
				
				titleBar.setNextFocusDown(menuItems[position].getId());
			} else {
				// The selected item keeps its glow when focus leaves it, for example for the title
				// bar, so the current section stays marked.
				if (position == selectedIndex) {
					menuItems[position].getTextView().setShadowLayer(
							Consts.getDensity(getBaseContext()) * 6 > 20 ? 20 : Consts.getDensity(getBaseContext()) * 6, 0, 0, blueColor);
				}
				menuItems[position].getTextView().setBackgroundResource(R.drawable.button_focus_light);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Must stay balanced with the unregisterReceiver in onPause, which throws if the receiver
		// is not registered.
		registerReceiver(TiNetworkChangeReceiver.getInstance(), intentFilter);
		// 6.0及以上系统需要动态申请权限
		if (Build.VERSION.SDK_INT > 22 && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
			// SDK_INT above 22 means Android 6.0 or later, where this permission is granted at run
			// time. The dialog cannot be cancelled, so the user either goes on to the system
			// request or quits.
			final TiAlertDialog alert = new TiAlertDialog(this, getString(R.string.need_request_permission), getString(R.string.need_request_permission_details),
					getString(R.string.need_request_permission_setup), getString(R.string.quit));

			alert.setCancelable(false);
			alert.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (alert.isOk) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
					} else {
						System.exit(0);
					}
				}
			});
			alert.show();
		}
	}
	@Override
	protected void onPause() {
		unregisterReceiver(TiNetworkChangeReceiver.getInstance());
		super.onPause();
	}
	/**
	 * Ends the process when the request with code 1 is refused. grantResults[0] is read because
	 * that request carries only this one permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        for(String permission:permissions) {
        	if(permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
        		if(requestCode==1) {
        			if(grantResults[0]!=PackageManager.PERMISSION_GRANTED) {
        				System.exit(0);
        			}
        		}
        	}
        }
	}
	/**
	 * Presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms give two toasts, the
	 * second resetting the timer. The back key is always consumed; other keys return false as not
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 两次按返回键间隔小于2秒时退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - lastBackPressTime < 2000) {
				// 退出本应用程序
				System.exit(0);
				return true;
			} else {
				lastBackPressTime = System.currentTimeMillis();
				TiEmuApplication.getInstance().toast(getString(R.string.delay_quit));
				
				return true;
			}
		}
		return false;
	}
	
	/*
	 * 接收版本更新、用户信息失效及注册结果的本地广播
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "action : " + action);
			}

			switch (action) {
			case "ACTION_CLIENTVERSION_UPDATED":
				onVersionUpdated(intent);
				break;
			case "ACTION_USERINFO_DESTROYED":
				// A lost user restarts GameHall.work and reopens the init dialog. That dialog then
				// waits for ACTION_REG_SUCCESS or ACTION_REG_FAILED.
				GameHall.work();
				showInitDialog();
						
				break;
			case "ACTION_REG_SUCCESS":
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "register success");
				}
				// Dismissing runs the listener set in showInitDialog, which clears progressDialog.
				if (progressDialog != null)
					progressDialog.dismiss();
				
				break;
			case "ACTION_REG_FAILED":
				// Has no effect unless an init dialog is showing.
				showInitFailure();
				break;
			}
		}
	};
	/*
	 * 发现新版本，弹出更新对话框
	 */
	private void onVersionUpdated(Intent _intent) {
		// The extra carries a ClientVersionInfo serialized as bytes. State 3 makes the prompt
		// non-cancelable and makes every decline or failed-install path call System.exit.
		final ClientVersionInfo info = TiObjectConverter.getObject(ClientVersionInfo.class, _intent.getByteArrayExtra("clientversioninfo"));

		// A notice arriving while _alert is set is dropped. Every dismiss path below sets _alert
		// back to null, which re-arms this check.
		if (_alert == null) {
			if (info.state == 3) {
				_alert = new TiAlertDialog(this, getString(R.string.update_alert), info.versiondetail, getString(R.string.update_dialog_update),
						getString(R.string.quit));
				_alert.setCancelable(false);
			} else {
				_alert = new TiAlertDialog(this, getString(R.string.update_alert), info.versiondetail, getString(R.string.update_dialog_update),
						getString(R.string.cancel));
			}

			_alert.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TiAlertDialog _dialog = (TiAlertDialog) dialog;
					// isOk is null when the dialog closed without either button being pressed;
					// only the field is cleared then.
					if (_dialog.isOk == null) {
						_alert = null;
						return;
					}
					if (_dialog.isOk) {
						// The saved name is the URL text after its last '/', so a URL ending in
						// /app.apk is saved as ROM_PATH plus app.apk. With no '/', the index is -1
						// + 1 = 0 and the whole URL is used.
						final String downloadPath = Consts.ROM_PATH
								+ info.downloadurl.substring(info.downloadurl.lastIndexOf('/') + 1);
						UpdateDialog upd = new UpdateDialog(MainActivity.this, downloadPath, info.downloadurl);
						upd.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (dialog != null) {
									// Installs only a finished download signed like the running
									// app, then exits so the installer can replace it.
									if (((UpdateDialog) dialog).isDownloaded && hasMatchingSignature(downloadPath)) {
										installApk(downloadPath);
										System.exit(0);
									} else {
										if (info.state == 3) {
											System.exit(0);
										}
									}
								}
							}
						});
						upd.show();
					} else {
						if (info.state == 3) {
							System.exit(0);
						}
					}
					_alert = null;
				}
			});
			_alert.show();
		}
	}

	/**
	 * Reuses an existing dialog but always replaces its dismiss listener. shouldQuit is a Boolean,
	 * so null and false both keep the app running; only true exits.
	 */
	private void showInitDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressingDialog(this, R.string.initializing, R.string.retry);
			progressDialog.setCancelable(false);
		}
		progressDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (progressDialog.shouldQuit != null && progressDialog.shouldQuit == true) {
					System.exit(0);
				}
				progressDialog = null;
			}
		});
		progressDialog.show();
	}

	/**
	 * Turns the left button into a retry. Pressing it reruns GameHall.work, removes its own
	 * listener and disables itself, so a retry cannot start twice until the next ACTION_REG_FAILED
	 * re-arms it.
	 */
	private void showInitFailure() {
		if (progressDialog != null) {
			final Button leftButton = progressDialog.getLeftButton();
			leftButton.setBackgroundResource(R.drawable.keysetting_green_imagebutton);
			leftButton.setEnabled(true);
			progressDialog.showProgress(false, R.string.initialize_failed);
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GameHall.work();
					leftButton.setOnClickListener(null);
					leftButton.setBackgroundResource(R.drawable.detail_button_gray);
					leftButton.setEnabled(false);
					progressDialog.showProgress(true, R.string.initializing);
				}
			});
		}
	}
	
	/**
	 * True only if the archive parses, has signatures, carries this app's package name, and its
	 * signature array equals the installed one element by element in the same order. An unsigned
	 * or missing installed package gives false.
	 */
	private boolean hasMatchingSignature(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The package archive MIME type routes the file to the system installer. The new-task flag
	 * lets it run as its own task.
	 */
	private void installApk(String apkPath) {
		File apkFile = new File(apkPath);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
