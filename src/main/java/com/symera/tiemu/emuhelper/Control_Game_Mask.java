/*
 * An in-game overlay that pauses play and offers a menu: continue, reset or reconnect, save
 * states, key mapping, screen and virtual pad setup, exit, and assigning input devices to player
 * slots. show() rebuilds the strip of input devices and, on first call, the row of player slots.
 * Clicking a free slot stores it in pendingSlot and reveals the strip; clicking a device then goes
 * through assignPosition, which applies it at once in local play or asks the network core first
 * and applies it when the response succeeds. posMap, which maps each slot to a device descriptor,
 * is the shared state read by the reset/reconnect choice, the delay polling, the public queries
 * and turboInput's callers. gameType 5 routes every activity call to ArcadeActivity and any other
 * value to BaseActivity.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.ArcadeActivity;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.activity.dialog.PhysicalPadSettingDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.controls.TiSeekBar;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.sdl.SDLThread;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.PhysicalTurbo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiResponse;

public class Control_Game_Mask extends RelativeLayout {
	
	/**
	 * Overwritten by every constructor call, so it holds the most recently built mask.
	 */
	public static Control_Game_Mask Instance;
	
	/**
	 * Descriptor string for the phone's touch input; it is both the phone entry's view tag and the
	 * value stored in posMap and DeviceSettings, so tag and string comparisons agree.
	 */
	public static final String PHONE_DEVICEID = "-1_SYMERA_PHONEDEVICEID";

	/**
	 * Created in the constructor, so it posts to the thread that built the view; used to defer
	 * slot redraws, focus requests, toasts and the delay polling.
	 */
	private Handler _handler;
	
	/**
	 * Reset to 0 by an exit click and raised by each exit long press; show() starts delay polling
	 * only while it is above -1, which every value these two handlers produce satisfies.
	 */
	private int exitLongPressCount = 0;

	// 游戏中的玩家
	private SparseArray<SymeraUser> users;

	// 游戏中玩家的选择控件
	private Control_Game_Player_Select[] playerSelects;

	// 玩家的输入设备选择控件。
	private Control_Game_Player_Select[] deviceSelects;

	// 无设备选择
	private Control_Game_Player_Select emptyPlayerSelect;
	
	// 禁对战锁定设备选择
	private Control_Game_Player_Select blankPlayerSelect;

	// 手机选择
	private Control_Game_Player_Select phonePlayerSelect;

	// 最大玩家数
	private int maxPlayer;

	// 玩家的当前设备
	private int[] devicePerPlayer;

	// 玩家连发设置
	private int[] turbos;
	/**
	 * Per-player phase counter for turboInput, cycling 0 to 3; allocated together with turbos.
	 */
	private int[] turboCounters;

	/**
	 * Slot index to the descriptor of the device driving that slot: a device descriptor,
	 * PHONE_DEVICEID, the string "-3" for the locked entry, or a user's nickname written by
	 * refreshControllers. A missing key means the slot has no device.
	 */
	private SparseArray<String> posMap = new SparseArray<String>();

	/**
	 * Background for each player slot, indexed by slot, so refreshPlayers needs maxPlayer to be at
	 * most five.
	 */
	private int[] padDrawables = new int[] { R.drawable.p1, R.drawable.p2,
			R.drawable.p3, R.drawable.p4, R.drawable.p5 };

	/**
	 * Device code chosen by setInitDevice's fallback. Device codes used across the class: 0 or
	 * more indexes deviceSelects, -1 means no device, -2 the phone, -3 the locked entry.
	 */
	private int pendingDeviceIndex;
	/**
	 * Slot picked by PlayerSlotClickListener and waiting for a device; -1 means none, and
	 * PositionClickListener sets it back to -1 after every device click.
	 */
	private int pendingSlot;

	/**
	 * Tags for the two permanent holder children. removeHolderViews compares tags by reference, so
	 * these exact objects must be the tags; new Integer gives objects distinct from the boxed
	 * cache.
	 */
	private Integer holderTag = new Integer(100);
	private Integer stateTag = new Integer(101);

	// 游戏类型：1 FC，2 MD，3 SFC，4 GBA，5 街机
	private int gameType;

	/**
	 * One-shot listener that runs setScreenMode after the first layout, when the root view has a
	 * real height, then removes itself.
	 */
	private OnLayoutChangeListener layoutChangeListener;

	private View contentView;
	private LinearLayout controllersLayout;
	
	
	/**
	 * Inflates the mask layout into this view, looks up the fixed children, then, outside the
	 * layout editor, binds buttons and builds the empty and locked device entries; the phone entry
	 * is built later by refreshControllers.
	 */
	public Control_Game_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Instance = this;
		
		_handler = new Handler();
		contentView = LayoutInflater.from(context).inflate(
				R.layout.control_game_mask, this);

		
		// Container for the device strip; it is made here and hosted by the scroll view, and
		// refreshControllers refills it on each call.
		controllersLayout = new LinearLayout(context);

		remoteSeekBar = (TiSeekBar) findViewById(R.id.remote_seek_bar);
		remoteSeekBarText = (TextView) findViewById(R.id.remote_seek_bar_text);
		remoteSeekBar.setProgress(SymeraUser.getInstance().REMOTEINPUTSIZE);
		// A stored size of 0 is shown as the "automatic" text instead of a number.
		remoteSeekBarText.setText(SymeraUser.getInstance().REMOTEINPUTSIZE == 0?context.getString(R.string.automatic):String.valueOf(SymeraUser.getInstance().REMOTEINPUTSIZE));
		// The bar holds up to six steps; every change updates the label and writes the value to
		// the user record straight away.
		remoteSeekBar.setMaxCount(6, new TiSeekBar.SeekBarChanged() {
			
			@Override
			public void onProgress(int progress) {
				remoteSeekBarText.setText(progress == 0?context.getString(R.string.automatic):String.valueOf(progress));
				SymeraUser.getInstance().REMOTEINPUTSIZE = progress;
				SymeraUser.saveUser(false);
			}
		});
		
		
		controllersScrollView = (HorizontalScrollView) findViewById(R.id.control_gamemask_controllers_scroll_view);
		controllersScrollView.addView(controllersLayout);
		// The device strip stays hidden until a free player slot is clicked.
		controllersLayout.setVisibility(View.GONE);
		controllersScrollView.setVisibility(View.GONE);
		
		continueButton = (Button) contentView
				.findViewById(R.id.mask_continue_game);
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the mask first, then gives control back to the on-screen touch pad of the
				// activity that matches gameType.
				hide();
				if (gameType == 5) {
					ArcadeActivity.Instance.displayTouchPad();
				} else {
					BaseActivity.Instance.displayTouchPad();
				}
			}
		});

		holderView = (RelativeLayout) contentView
				.findViewById(R.id.mask_holder);
		
		controllersSettings =  (RelativeLayout) holderView
				.findViewById(R.id.control_gamemask_controllers_settings);
		// Tagging the settings panel and the state list keeps removeHolderViews from removing
		// them.
		controllersSettings.setTag(holderTag);
		stateList =  (Control_StateList) holderView
				.findViewById(R.id.control_gamemask_state);
		stateList.setTag(stateTag);
		stateList.setVisibility(View.GONE);

		transViewCheckBox = (CheckBox) contentView
				.findViewById(R.id.control_gamemask_checkbox_transview);
		
		netStatesCheckBox = (CheckBox) contentView
				.findViewById(R.id.control_gamemask_checkbox_shownetstates);

		resetButton = (Button) contentView.findViewById(R.id.mask_resetgame);

		saveStateButton = (Button) contentView
				.findViewById(R.id.mask_save_state);

		padSettingsButton = (Button) contentView
				.findViewById(R.id.mask_pad_settings);

		screenSettingsButton = (Button) contentView
				.findViewById(R.id.mask_screen_settings);
		exitButton = (Button) contentView.findViewById(R.id.mask_exit_button);

		controllerSettingsButton = (Button) contentView
				.findViewById(R.id.mask_controller_settings);

		virtualSettingsButton = (Button) contentView
				.findViewById(R.id.mask_virtual_settings);

		// In the layout editor there are no running activities or user data, so setup stops after
		// the view lookups.
		if (isInEditMode())
			return;
		
		bindButtons();

		pendingSlot = -1;

		emptyPlayerSelect = new Control_Game_Player_Select(getContext());
		emptyPlayerSelect.setName(getContext().getString(R.string.controller_empty));
		emptyPlayerSelect.setImage(R.drawable.empty_gamepad);
		// Code -1 makes a click on this entry clear the pending slot's device.
		emptyPlayerSelect.setOnClickListener(new PositionClickListener(-1));
		emptyPlayerSelect.setFocusable(true);
		
		
		
		blankPlayerSelect = new Control_Game_Player_Select(getContext());
		blankPlayerSelect.setName(getContext().getString(R.string.controller_blank));
		blankPlayerSelect.setImage(R.drawable.bg_phonepad_lock);
		blankPlayerSelect.setTag(getContext().getString(R.string.controller_blank));
		// Code -3 assigns the locked entry, which applyDevice stores as "-3".
		blankPlayerSelect.setOnClickListener(new PositionClickListener(-3));
		blankPlayerSelect.setFocusable(true);
		

		

		// View layout change listeners need API 11 or later; on older systems setScreenMode is not
		// called from here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                layoutChangeListener = new OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			setScreenMode();
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	        removeOnLayoutChangeListener(layoutChangeListener);
			}
		};
		addOnLayoutChangeListener(layoutChangeListener);
		}
	}
	
	/**
	 * The reset button is shared with the reconnect action; these two methods swap its label and
	 * click listener.
	 */
	private void showResetButton() {
		resetButton.setText(R.string.mask_resetgame);
		resetButton.setOnClickListener(resetClickListener);
		
	}
	
	private void showReconnectButton() {

		resetButton.setText(R.string.mask_reconnectgame);
		resetButton.setOnClickListener(reconnectClickListener);
		
	}

	/**
	 * After the player confirms, a network game whose slot 0 has no device asks NetCore for the
	 * game state; an arcade game also waits until SDLThread.StateInit is set. Local games do
	 * nothing here.
	 */
	private View.OnClickListener reconnectClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = getContext();

			TiAlertDialog dialog = new TiAlertDialog(
					context,
					context.getString(R.string.mask_reconnectgame),
					context
							.getString(R.string.mask_confirm_reconnectgame),
					context.getString(R.string.alertdialog_ok),
					context.getString(R.string.alertdialog_cancel));

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(
								DialogInterface dialogInterface) {
							// isOk is a Boolean checked for null before unboxing, so a dismissal
							// that leaves it unset counts as cancel.
							if (dialog.isOk != null && dialog.isOk) {
								
								if (gameType == 5) {
									if (!SDLThread.StateInit)
										return;
									
									if (!ArcadeActivity.Instance.IsLocal && posMap.get(0) == null ) {
										// The state request runs on a new thread so the dialog's
										// callback on the UI thread does not wait for the network
										// call.
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												ArcadeActivity.Instance.NetCore.requestState();
												
											}
										}).start();
										
									}
								} else {
									if (!BaseActivity.Instance.IsLocal && posMap.get(0) == null ) {
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												BaseActivity.Instance.NetCore.requestState();
												
											}
										}).start();
										
									}
								}
								
							}
						}
			});

			dialog.show();
		}
	};

	/**
	 * After confirmation, resets the game only in local play or when slot 0 has a device; a
	 * network game with slot 0 empty gets a toast instead.
	 */
	private View.OnClickListener resetClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = getContext();

			TiAlertDialog dialog = new TiAlertDialog(
					context,
					context.getString(R.string.mask_resetgame),
					context
							.getString(R.string.mask_confirm_resetgame),
					context.getString(R.string.alertdialog_ok),
					context.getString(R.string.alertdialog_cancel));

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(
								DialogInterface dialogInterface) {
							if (dialog.isOk != null && dialog.isOk) {
								
							if (gameType == 5) {
								// The arcade core's state must be ready before a reset is sent.
								if (!SDLThread.StateInit)
									return;
								
								if (!ArcadeActivity.Instance.IsLocal && posMap.get(0) == null ) {
									TiEmuApplication.getInstance().toast(
											TiEmuApplication.getInstance().getString(R.string.only_for_local_game));
								} else {
									ArcadeActivity.Instance.NetCore.resetGame();
								}
							} else {
								if (!BaseActivity.Instance.IsLocal && posMap.get(0) == null ) {
									TiEmuApplication.getInstance().toast(
											TiEmuApplication.getInstance().getString(R.string.only_for_local_game));
								} else {
									BaseActivity.Instance.NetCore.resetGame();
								}
							}
							}
						}
			});

			dialog.show();
		}
	};
	

	/**
	 * 继续游戏按钮
	 */
	private Button continueButton;

	/**
	 * 设置内容容器
	 */
	private RelativeLayout holderView;
	
	/**
	 * 控制设置信息窗口
	 */
	private RelativeLayout controllersSettings;
	
	/**
	 * 状态窗口
	 */
	private Control_StateList stateList;

	/**
	 * 透明层复选框
	 */
	private final CheckBox transViewCheckBox;
	
	/**
	 * 显示网络延迟状态层
	 */
	private final CheckBox netStatesCheckBox;

	/**
	 * 控制器选择区域滚动条
	 */
	private final HorizontalScrollView controllersScrollView;
	
	/**
	 * 重置游戏按钮
	 */
	private Button resetButton;

	/**
	 * 状态设置按钮
	 */
	private Button saveStateButton;

	/**
	 * 控制设置按钮
	 */
	private Button padSettingsButton;

	/**
	 * 界面设置按钮
	 */
	private Button screenSettingsButton;

	/**
	 * 退出游戏按钮
	 */
	private Button exitButton;

	/**
	 * 链接信息设置按钮
	 */
	private final Button controllerSettingsButton;
	private final Button virtualSettingsButton;

	/**
	 * The menu button currently highlighted; selectView moves the highlight.
	 */
	private View selectedView;
	
	private final TextView remoteSeekBarText;
	private final TiSeekBar remoteSeekBar;
	
	/**
	 * Wires the side menu buttons; the controller settings tab starts selected.
	 */
	private void bindButtons() {
		selectView(controllerSettingsButton);

		saveStateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectView(saveStateButton);

				// Transient panels are removed before the state list is shown so only one panel
				// fills the holder.
				removeHolderViews();
				controllersSettings.setVisibility(View.GONE);
				stateList.setVisibility(View.VISIBLE);
			}
		});

		padSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Key mapping needs at least one connected input device; without one only a toast
				// is shown.
				if(InputDeviceManager.devices.values().size() > 0) {
					Control_KeyMap keyMap = new Control_KeyMap(
							getContext());
					keyMap.init(gameType, EmuBaseActivity.getInstance().getButtonCount());
					showInHolder(keyMap);


					// Points up-focus from the continue button to a control inside the key-map
					// panel so pad users can reach it.
					continueButton.setNextFocusUpId(R.id.btn_start_setting);
					selectView(padSettingsButton);
				} else {
					// Drops any queued toast and posts a new one only if two seconds have passed
					// since needGamepadToast last ran, so repeated clicks give one toast.
					_handler.removeCallbacks(needGamepadToast);
					if (System.currentTimeMillis() - lastGamepadToastTime >= 2 * 1000) {
						_handler.post(needGamepadToast);
					}
				}
			}
		});

		screenSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectView(screenSettingsButton);

				Control_ScreenSetup screenSetup = new Control_ScreenSetup(
						getContext(), null);
				showInHolder(screenSetup);
			}
		});

		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delay polling is stopped before the exit prompt opens.
				exitLongPressCount = 0;
				removeCallbacks(updateNetStatesRunnable);
				if (gameType == 5) {
					ArcadeActivity.Instance.askForExit();
				} else {
					BaseActivity.Instance.askForExit();
				}
			}
		});
		
		exitButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				exitLongPressCount += 1;
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		controllerSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectView(controllerSettingsButton);

				showHolderView();
			}
		});

		virtualSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The virtual pad layout editor is only opened in touch mode; otherwise a toast is
				// shown at most once per two seconds.
				if (v.isInTouchMode()) {
					Contorl_VirtualPadLayoutSetter setter = new Contorl_VirtualPadLayoutSetter(
							getContext());
					setter.init(EmuBaseActivity.getInstance().getSession().gameinfo.platformid,
							EmuBaseActivity.getInstance().getButtonCount(),
							EmuBaseActivity.getInstance().getSession().gameinfo.gameid);
					showInHolder(setter);

					selectView(virtualSettingsButton);
				} else {
					if (System.currentTimeMillis() - lastPhoneTouchToastTime > 2 * 1000) {
						TiEmuApplication.getInstance().toast(
								getContext().getString(R.string.need_in_touch_mode));
						lastPhoneTouchToastTime = System.currentTimeMillis();
					}
				}
			}
		});
	}
	
	private long lastPhoneTouchToastTime;
	
	private long lastGamepadToastTime = 0;

	/**
	 * Marks the view and its parent as selected and clears the previous pair; the view's parent
	 * must be a View because of the cast.
	 */
	private void selectView(View view) {
		if (selectedView != null) {
			selectedView.setSelected(false);
			((View) selectedView.getParent()).setSelected(false);
		}

		selectedView = view;

		selectedView.setSelected(true);
		((View) selectedView.getParent()).setSelected(true);
	}

	// 屏幕模式：0 原始比例，1 拉伸，2 缩小，3 4:3，4 4:3 缩小
	public void setScreenMode() {
		// Sizes the game surface for the stored screen mode. Arcade games take the source size
		// from ArcadeActivity; other games use 320x240, or 240x160 for type 4. Mode 1 fills the
		// root view; the others derive size from the root height.
		if (gameType == 5) {

			if (SymeraUser.getInstance().getScreenMode() != 1) {
				int mW = ArcadeActivity.mScreenHolderSizeX;
				int mH = ArcadeActivity.mScreenHolderSizeY;

				// The aspect ratio is scaled by 10000 to keep four decimal places in integer math.
				// Example: a 384x224 holder and a root height of 1080 give 384*10000/224 = 17142,
				// then 17142*1080/10000 = 1851 wide by 1080 high.
				int w =  (mW * 10000 / mH) * ArcadeActivity.surfaceView.getRootView().getHeight() / 10000;
				int h = ArcadeActivity.surfaceView.getRootView().getHeight();

				RelativeLayout.LayoutParams pa = null;
				// Mode 0 keeps the aspect, mode 2 takes 80% of it, mode 3 forces 4:3 from the
				// height, mode 4 forces 4:3 at 80% height; any other value falls back to mode 0's
				// size.
				if (SymeraUser.getInstance().getScreenMode() == 0) {
					pa = new RelativeLayout.LayoutParams(w,h);
				} else if (SymeraUser.getInstance().getScreenMode() == 2) {
					pa = new RelativeLayout.LayoutParams((int)(w * 0.8f),(int)(h * 0.8f));
				}else if (SymeraUser.getInstance().getScreenMode() == 3) {
					pa = new RelativeLayout.LayoutParams(h*4/3,h);
				} else if (SymeraUser.getInstance().getScreenMode() == 4) {
					pa = new RelativeLayout.LayoutParams((int)(h * 0.8f)*4/3, (int)(h * 0.8f));
				} else {
					pa = new RelativeLayout.LayoutParams(w, h);
				}
				// The surface is centered horizontally; it keeps the default top alignment.
				pa.addRule(RelativeLayout.CENTER_HORIZONTAL);

				ArcadeActivity.surfaceView.setLayoutParams(pa);

			} else {
				// Stretch mode takes the full root size and adds no centering rule.
				RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
						ArcadeActivity.surfaceView.getRootView().getWidth(),
						ArcadeActivity.surfaceView.getRootView().getHeight());
				ArcadeActivity.surfaceView.setLayoutParams(pa);
			}
		} else {
			int painterType = gameType;

			int mW = 320;
			int mH = 240;

			if (painterType == 4) {
				mW = 240;
				mH = 160;
			}
			if (SymeraUser.getInstance().getScreenMode() != 1) {
				// Example for 320x240 with a root height of 1080: 320*10000/240 = 13333,
				// 13333*1080/10000 = 1439, so mode 0 gives 1439x1080, mode 2 gives 1151x864, mode
				// 3 gives 1440x1080, mode 4 gives 1152x864.
				int w = (mW * 10000 / mH) * BaseActivity.surfaceView.getRootView().getHeight() / 10000;
				int h = BaseActivity.surfaceView.getRootView().getHeight();

				RelativeLayout.LayoutParams pa = null;
				if (SymeraUser.getInstance().getScreenMode() == 0) {
					pa = new RelativeLayout.LayoutParams(w,h);
				} else if (SymeraUser.getInstance().getScreenMode() == 2) {
					pa = new RelativeLayout.LayoutParams((int)(w * 0.8f),(int)(h * 0.8f));
				} else if (SymeraUser.getInstance().getScreenMode() == 3) {
					pa = new RelativeLayout.LayoutParams(h*4/3,h);
				} else if (SymeraUser.getInstance().getScreenMode() == 4) {
					pa = new RelativeLayout.LayoutParams((int)(h * 0.8f)*4/3, (int)(h * 0.8f));
				} else {
					pa = new RelativeLayout.LayoutParams(w, h);
				}
				pa.addRule(RelativeLayout.CENTER_HORIZONTAL);

				BaseActivity.surfaceView.setLayoutParams(pa);

			} else {
				RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
						BaseActivity.surfaceView.getRootView().getWidth(),
						BaseActivity.surfaceView.getRootView().getHeight());
				BaseActivity.surfaceView.setLayoutParams(pa);
			}
		}
	}

	/**
	 * Must run before show(): it sets gameType, which every later branch reads, applies the saved
	 * transparency and delay-panel switches, and loads the state list for the current game and
	 * rom.
	 */
	public void init(int gameType) {
		this.gameType = gameType;
		
		GameInfo gameInfo;
		String romId;
		
		if (gameType == 5) {
			gameInfo = ArcadeActivity.Instance.getSession().gameinfo;
			romId = ArcadeActivity.Instance.getRomId();
		} else {
			gameInfo = BaseActivity.Instance.getSession().gameinfo;
			romId = BaseActivity.Instance.getRomId();
		}
		// Switch 7 is stored inverted from the checkbox: checked means switch 7 is false and the
		// translucent backgrounds are used.
		transViewCheckBox.setChecked(!SymeraUser.getInstance().getSwitches(7));
		if (!SymeraUser.getInstance().getSwitches(7)) {
			contentView.setBackgroundColor(0xE02B2F39);
			// The delay panel and message list may not exist yet, so each one is styled only when
			// present.
			if( NetStatePanel.getInstance() != null ) {

				NetStatePanel.getInstance().setBackgroundColor(0x702B2F39);
			}
			if (Control_MessageList.getInstance() != null) {
				Control_MessageList.getInstance().setTransparentBackground(true);
			}
		} else {
			contentView.setBackgroundColor(0xFF303A5C);
			if( NetStatePanel.getInstance() != null ) {
				
				NetStatePanel.getInstance().setBackgroundColor(0xFF2B2F39);
			}
			if (Control_MessageList.getInstance() != null) {
				Control_MessageList.getInstance().setTransparentBackground(false);
			}
		}
		// The listener is attached after setChecked, so setting the initial state does not save
		// the switch again.
		transViewCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SymeraUser.getInstance().saveSwitches(7, !isChecked);
						if (!SymeraUser.getInstance().getSwitches(7)) {
							contentView.setBackgroundColor(0xE02B2F39);
							if( NetStatePanel.getInstance() != null ) {
								
								NetStatePanel.getInstance().setBackgroundColor(0x702B2F39);
							}
							if (Control_MessageList.getInstance() != null) {
								Control_MessageList.getInstance().setTransparentBackground(true);
							}
						} else {
							contentView.setBackgroundColor(0xFF303A5C);
							if( NetStatePanel.getInstance() != null ) {
								
								NetStatePanel.getInstance().setBackgroundColor(0xFF2B2F39);
							}
							if (Control_MessageList.getInstance() != null) {
								Control_MessageList.getInstance().setTransparentBackground(false);
							}
						}
					}
		});

		// The delay panel checkbox only applies to network games; switch 8 stores whether the
		// panel is shown.
		if (EmuBaseActivity.getInstance().IsLocal) {
			netStatesCheckBox.setVisibility(View.GONE);
		} else {
			netStatesCheckBox.setChecked(SymeraUser.getInstance().getSwitches(8));
			netStatesCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SymeraUser.getInstance().saveSwitches(8, isChecked);
							if (NetStatePanel.getInstance() != null) {
								NetStatePanel.getInstance().setVisibility(isChecked? View.VISIBLE:View.GONE);
							}
						}
					});
		}
		
		
		

		stateList.initView(gameInfo, romId);
	}

	/**
	 * Rebuilds the device strip in a fixed order: empty entry, phone entry if present, one entry
	 * per connected device, the set-controller entry, then the locked entry.
	 */
	private void refreshControllers() {
		controllersLayout.removeAllViews();
		// The first call in touch mode creates the phone entry and seeds posMap. Slots with users
		// get the user's nickname; the first free slot gets the phone unless it already has a
		// device, and the walk stops there. Example: maxPlayer 2 and a user only in slot 0 give
		// posMap {0: nickname, 1: PHONE_DEVICEID}.
		if (isInTouchMode() && phonePlayerSelect == null) {
			initPhone();
			for (int i = 0; i < maxPlayer; i++) {
				if (users.get(i) == null) {
					if (posMap.get(i) != null)
						break;
					posMap.put(i, (String) phonePlayerSelect.getTag());
					break;
				}
				posMap.put(i, users.get(i).getNickName());
			}
		}
		emptyPlayerSelect.setNextFocusUpId(R.id.mask_controller_settings);

		controllersLayout.addView(emptyPlayerSelect);
		if (phonePlayerSelect != null) {
			phonePlayerSelect.setNextFocusUpId(R.id.mask_controller_settings);
			controllersLayout.addView(phonePlayerSelect);
		}
		// Sized from the devices connected right now; entry i's PositionClickListener(i) and later
		// applyDevice calls index this array, so indexes are valid only until the next rebuild.
		deviceSelects = new Control_Game_Player_Select[InputDeviceManager.devices
				.values().size()];

		int i = 0;
		for (TiInputDevice device : InputDeviceManager.devices.values()) {
			Control_Game_Player_Select select = new Control_Game_Player_Select(
					getContext());
			switch (gameType) {
			case 1:
				select.setImage(R.drawable.bg_fcpad);
				break;
			case 2:
				select.setImage(R.drawable.bg_mdpad);
				break;
			case 3:
				select.setImage(R.drawable.bg_sfcpad);
				break;
			case 4:
				select.setImage(R.drawable.bg_gbapad);
				break;
			case 5:
				select.setImage(R.drawable.bg_arcadepad);
				break;
			}

			select.setName(device.getName());
			// The descriptor tag is what posMap values and DeviceSettings are matched against.
			select.setTag(device.getDescriptor());
			select.setOnClickListener(new PositionClickListener(i));
			select.setFocusable(false);
			select.setNextFocusUpId(R.id.mask_controller_settings);

			deviceSelects[i] = select;
			controllersLayout.addView(select);
			i++;
		}

		// The set-controller entry opens the physical pad dialog; a device returned from it is
		// assigned to pendingSlot through every strip entry whose tag equals that device's
		// descriptor.
		Control_Game_Player_Select select = new Control_Game_Player_Select(
				getContext());
		switch (gameType) {
			case 1:
				select.setImage(R.drawable.bg_fcpad);
				break;
			case 2:
				select.setImage(R.drawable.bg_mdpad);
				break;
			case 3:
				select.setImage(R.drawable.bg_sfcpad);
				break;
			case 4:
				select.setImage(R.drawable.bg_gbapad);
				break;
			case 5:
				select.setImage(R.drawable.bg_arcadepad);
				break;
		}
		select.setName(getContext().getString(R.string.setgamecontroller));
		select.setTag("");
		
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final PhysicalPadSettingDialog dialog = new PhysicalPadSettingDialog(
						getContext());
				dialog.setCallback(new PhysicalPadSettingDialog.PhysicalPadSettingDialogCallback() {
					@Override
					public void callback(TiInputDevice device) {
						if (device != null) {
							for (int i = 0; i < deviceSelects.length; i++) {
								if (deviceSelects[i].getTag() != null
										&& device.getDescriptor() != null
										&& deviceSelects[i].getTag().equals(
												device.getDescriptor())) {
									// pendingSlot is read when the dialog calls back and is not
									// cleared on this path.
									assignPosition(i, pendingSlot);
								}
							}

						}
						dialog.dismiss();
					}
				});

				// Restores the slot row and hides the strip before the dialog opens.
				resetSelectionAnimations();
				dialog.show();
			}

		});
		select.setFocusable(true);
		select.setNextFocusUpId(R.id.mask_controller_settings);
		controllersLayout.addView(select);
		
		blankPlayerSelect.setNextFocusUpId(R.id.mask_controller_settings);
		controllersLayout.addView(blankPlayerSelect);
	}

	private boolean isLocal() {		
		// XOR with 5 is non-zero exactly when gameType is not 5.
		if (0 != (gameType ^ 5)) {
			return BaseActivity.Instance.IsLocal;
		}
		
		return ArcadeActivity.Instance.IsLocal;
	}

	/**
	 * Stores the slot count and users, rebuilds the device strip, and builds the slot row only on
	 * the first call; later rebuilds go through refreshPlayerBlank.
	 */
	public void show(int maxPlayer, SparseArray<SymeraUser> users) {
		this.maxPlayer = maxPlayer;
		this.users = users;

		refreshControllers();
		if (playersLayout == null)
			refreshPlayers();
		// A network game where slot 0 has no device offers reconnect; every other case offers
		// reset.
		if (!isLocal() && posMap.get(0) == null ) {
			showReconnectButton();
			
		} else {
			showResetButton();
		}

		setVisibility(View.VISIBLE);
		
			// Focus is requested 100 ms later so the mask is visible before the continue button
			// takes focus.
			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					continueButton.requestFocus();
				}
			}, 100);

		controllersLayout.setVisibility(View.GONE);
		controllersScrollView.setVisibility(View.GONE);

		// playerSelects was built by refreshPlayers on the first show, so it is not null here.
		for (Control_Game_Player_Select select : playerSelects) {
			select.setNextFocusUpId(R.id.mask_controller_settings);
		}
		
		if (exitLongPressCount > -1) {
			_handler.postDelayed(updateNetStatesRunnable, 100);
		}

	}

	/**
	 * Picks a device for a slot with no user: first the given descriptor (phone or a matching
	 * strip entry), then the slot's posMap entry, then a fallback. Every applyDevice call is
	 * posted to the handler so it runs after the current UI work.
	 */
	public void setInitDevice(final int playerIndex, final String descriptor) {
		// Needs users from show(); slots held by users are never changed here.
		if (users.get(playerIndex) != null)
			return;
		if (descriptor != null && !descriptor.isEmpty()) {
			if (phonePlayerSelect != null
					&& descriptor.equals(PHONE_DEVICEID)) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						applyDevice(-2, playerIndex);
					}
				});
				return;
			} else {
				for (int i = 0; i < deviceSelects.length; i++) {
					if (descriptor.equals(deviceSelects[i].getTag())) {
						final int deviceIndex = i;
						_handler.post(new Runnable() {

							@Override
							public void run() {
								applyDevice(deviceIndex, playerIndex);

							}
						});
						return;
					}
				}
			}
		}

		String posDesc = posMap.get(playerIndex);

		if (phonePlayerSelect != null && posDesc != null
				&& posDesc.equals(phonePlayerSelect.getTag())) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					applyDevice(-2, playerIndex);
				}
			});
			return;
		}

		for (int i = 0; i < deviceSelects.length; i++) {
			if (posDesc != null && posDesc.equals(deviceSelects[i].getTag())) {
				final int deviceIndex = i;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						applyDevice(deviceIndex, playerIndex);
					}
				});
				return;
			}
		}

		// Fallback: with a null descriptor, the phone if present, else the first device, else
		// none; an unmatched non-null descriptor always gives none. Example: null descriptor, no
		// phone, two devices gives code 0.
		pendingDeviceIndex = -1;

		if (descriptor == null) {
			if (phonePlayerSelect != null) {
				pendingDeviceIndex = -2;
			} else if (deviceSelects.length > 0) {
				pendingDeviceIndex = 0;
			}
		}

		final int fallbackIndex = pendingDeviceIndex;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				applyDevice(fallbackIndex, playerIndex);
			}
		});

	}

	private LinearLayout playersLayout;

	/**
	 * Builds one slot view per player. The turbo arrays are allocated only once, sized by
	 * maxPlayer at that first call, while devicePerPlayer is recreated each time.
	 */
	private void refreshPlayers() {
		if (turbos == null) {
			turboCounters = new int[maxPlayer];
			turbos = new int[maxPlayer];
		}
		devicePerPlayer = new int[maxPlayer];
		if (playersLayout == null) {
			playersLayout = (LinearLayout) contentView
					.findViewById(R.id.control_gamemask_players);
		} else {
			playersLayout.removeAllViews();
		}

		playerSelects = new Control_Game_Player_Select[maxPlayer];

		for (int i = 0; i < maxPlayer; i++) {
			Control_Game_Player_Select select = new Control_Game_Player_Select(
					getContext());
			select.setBackgroundResource(padDrawables[i]);
			// Free slots get a click listener to pick a device; slots held by users show the
			// avatar and nickname and take no clicks.
			if (users.get(i) == null) {

				select.setOnClickListener(new PlayerSlotClickListener(i));
				select.setFocusable(true);
				select.setNextFocusDownId(R.id.mask_continue_game);
			} else {
				if( users.get(i).headimgurl == null ) {
					
					ImageLoader.getInstance().displayImage("", select.getImage(), Consts.PLAYERIMGOPTION);
				} else {
					String urlStr = users.get(i).headimgurl;
					// A URL ending in "/0" has those two characters replaced, for example
					// ".../abc/0" becomes ".../abc/132".
					if( urlStr.endsWith("/0") ) {
						
						urlStr = urlStr.substring(0, urlStr.length() - 2) + "/132";
					}
					ImageLoader.getInstance().displayImage(urlStr,
							select.getImage(), Consts.PLAYERIMGOPTION);
				}
				// View.setAlpha needs API 11 or later.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					select.setAlpha(0.8f);
				select.setName(users.get(i).getNickName());
				switch (gameType) {
				case 1:
					select.setImage(R.drawable.bg_fcpad);
					break;
				case 2:
					select.setImage(R.drawable.bg_mdpad);
					break;
				case 3:
					select.setImage(R.drawable.bg_sfcpad);
					break;
				case 4:
					select.setImage(R.drawable.bg_gbapad);
					break;
				case 5:
					select.setImage(R.drawable.bg_arcadepad);
					break;

				}
			}
			playerSelects[i] = select;
			playersLayout.addView(select);
		}

	}
	
	Runnable needGamepadToast = new Runnable() {
		
		@Override
		public void run() {
			TiEmuApplication.getInstance().toast(getContext().getString(R.string.need_a_gamepad));
			// Records when the toast ran; the pad settings click uses this to throttle.
			lastGamepadToastTime = System.currentTimeMillis();
			
		}
	};

	public void hide() {
		// Stopping the polling here keeps it from re-posting itself while hidden.
		removeCallbacks(updateNetStatesRunnable);
		setVisibility(View.GONE);
	}

	public String getDesc(int player) {
		return posMap.get(player);
	}

	/**
	 * Linear scan of posMap values for an exact descriptor match.
	 */
	public boolean hasPos(String deviceDescriptor) {
		int count = posMap.size();
		for (int i = 0; i < count; i++) {
			String descOnPos = posMap.valueAt(i);
			if (descOnPos != null && descOnPos.equals(deviceDescriptor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Assigns a device code to a slot. It returns early when no slot is pending, when clearing a
	 * slot that is already empty, or when the slot already holds that device. Local play applies
	 * at once; network play sends setControlPos, with a flag set only for code -1, and applies on
	 * the response.
	 */
	private void assignPosition(final int deviceIndex, int pendingSlot) {
		if (pendingSlot < 0)
			return;

		// Focus returns to the slot being assigned.
		playerSelects[pendingSlot].requestFocus();
		for (int i = 0; i < playerSelects.length; i++) {
			playerSelects[i].setNextFocusUpId(R.id.mask_controller_settings);
		}
		if(posMap.get(pendingSlot) == null && deviceIndex == -1)
		{
			resetSelectionAnimations();
			
			return;
		}
		// The bounds check keeps deviceSelects from being indexed with codes -2 and -3, which
		// always continue past this test.
		if (deviceIndex >= 0 
				&& deviceIndex < deviceSelects.length
				&&posMap.get(pendingSlot) != null
				&& posMap.get(pendingSlot).equals(
						deviceSelects[deviceIndex].getTag())) {
			resetSelectionAnimations();
			return;
		}

		if (gameType == 5) {
			if (ArcadeActivity.Instance.IsLocal) {
				applyDevice(deviceIndex, pendingSlot);
			} else {
				ArcadeActivity.Instance.NetCore.setControlPos(
						pendingSlot,deviceIndex == -1,new PlayerAssignTransaction(deviceIndex, pendingSlot));
			}
			controllersLayout.setVisibility(View.GONE);
			controllersScrollView.setVisibility(View.GONE);
			// After an assignment, up-focus from the slots goes to the save-state button.
			for (int i = 0; i < playerSelects.length; i++)
				playerSelects[i].setNextFocusUpId(saveStateButton.getId());
		} else {
			if (BaseActivity.Instance.IsLocal) {
				applyDevice(deviceIndex, pendingSlot);
			} else {
				BaseActivity.Instance.NetCore.setControlPos(pendingSlot,deviceIndex == -1,
                        new PlayerAssignTransaction(deviceIndex, pendingSlot));
			}
			controllersLayout.setVisibility(View.GONE);
			controllersScrollView.setVisibility(View.GONE);
			for (int i = 0; i < playerSelects.length; i++) {
				playerSelects[i].setNextFocusUpId(saveStateButton.getId());
			}
		}
	}

	public int getMaxPlayer() {
		return maxPlayer;
	}

	/**
	 * Returns the live map, so changes made by callers affect this mask.
	 */
	public SparseArray<String> getPosMap() {
		return posMap;
	}

	/**
	 * Creates the phone entry without claiming a slot: users are not known yet, and slot 0 is
	 * taken later through insertDefaultControl(0).
	 */
	public void initPhone() {
		phonePlayerSelect = new Control_Game_Player_Select(getContext());
		phonePlayerSelect.setFocusable(true);
		phonePlayerSelect.setImage(R.drawable.bg_phonepad);
		// The phone entry is labelled with the device model name.
		phonePlayerSelect.setName(Build.MODEL);
		phonePlayerSelect.setTag(PHONE_DEVICEID);
		// Code -2 is the phone in applyDevice.
		phonePlayerSelect.setOnClickListener(new PositionClickListener(-2));
	}

	/**
	 * The one place that changes a slot's device. It updates posMap, the saved device in
	 * DeviceSettings and the turbo profile, posts a redraw of the slot view, records the code in
	 * devicePerPlayer, and refreshes the reset/reconnect button. Any code not in 0 or more, -1, -2
	 * or -3 skips the slot update.
	 */
	private void applyDevice(int deviceIndex, final int slot) {
		if (slot < 0)
			return;
		int playerSlot = slot;
		
		// In a network game settings are saved under key 7 rather than the slot number, and the
		// clear and locked paths skip that key.
		if (!EmuBaseActivity.getInstance().IsLocal) {
			playerSlot = 7;
		}
		
		if (deviceIndex >= 0) {
			posMap.remove(slot);
			posMap.put(slot, (String) deviceSelects[deviceIndex].getTag());
			// DeviceSettings is written only when it has no value for the key or a different one.
			if (DeviceSettings.getInstance().getDevice(playerSlot) == null
					|| !posMap
							.get(slot)
							.equals(
									DeviceSettings.getInstance().getDevice(
											playerSlot)))
				DeviceSettings.getInstance().setDevice(playerSlot,
					posMap.get(slot));

			// Loads the turbo setting tied to this device's descriptor.
			PhysicalTurbo
					.setTurbo((String) deviceSelects[deviceIndex].getTag());

			_handler.post(new Runnable() {
				@Override
				public void run() {
					switch (gameType) {
					case 1:
						playerSelects[slot].setImage(R.drawable.bg_fcpad);
						break;
					case 2:
						playerSelects[slot].setImage(R.drawable.bg_mdpad);
						break;
					case 3:
						playerSelects[slot].setImage(R.drawable.bg_sfcpad);
						break;
					case 4:
						playerSelects[slot].setImage(R.drawable.bg_gbapad);
						break;
					case 5:
						playerSelects[slot].setImage(R.drawable.bg_arcadepad);
						break;
					}
					playerSelects[slot].setName(deviceSelects[deviceIndex]
							.getName());
				}

			});
		} else if (deviceIndex == -2) {
			posMap.remove(slot);
			posMap.put(slot, PHONE_DEVICEID);
			if (DeviceSettings.getInstance().getDevice(playerSlot) == null
					|| !posMap
							.get(slot)
							.equals(
									DeviceSettings.getInstance().getDevice(
											playerSlot)))
				DeviceSettings.getInstance().setDevice(playerSlot,
					posMap.get(slot));

			_handler.post(new Runnable() {
				@Override
				public void run() {
					playerSelects[slot].setName(phonePlayerSelect.getName());
					playerSelects[slot].setImage(R.drawable.bg_phonepad);
				}
			});
		} else if (deviceIndex == -1) {
			// Clearing removes the slot from posMap and, in local play, saves "" as the slot's
			// device.
			posMap.remove(slot);


			if ((DeviceSettings.getInstance().getDevice(playerSlot) == null
					|| !DeviceSettings.getInstance().getDevice(playerSlot)
							.equals(""))
					&& playerSlot != 7) {
				DeviceSettings.getInstance().setDevice(playerSlot, "");
			}

			_handler.post(new Runnable() {
				@Override
				public void run() {
					playerSelects[slot].setImage(0);
					playerSelects[slot].setName("");
				}
			});
		} else if (deviceIndex == -3) {
			posMap.remove(slot);
			// The locked entry is stored as the string "-3".
			posMap.put(slot, String.valueOf(deviceIndex));
			

			if ((DeviceSettings.getInstance().getDevice(playerSlot) == null
					|| !posMap
							.get(slot)
							.equals(
									DeviceSettings.getInstance().getDevice(
											playerSlot)))
					&& playerSlot != 7) {
				DeviceSettings.getInstance().setDevice(playerSlot,
					posMap.get(slot));
			}

			_handler.post(new Runnable() {
				@Override
				public void run() {
					playerSelects[slot].setName(blankPlayerSelect.getName());
					playerSelects[slot].setImage(R.drawable.bg_phonepad_lock);
				}
			});
		}

		resetSelectionAnimations();
		devicePerPlayer[slot] = deviceIndex;

		// Posted so the button choice reads posMap after the change above.
		post(new Runnable() {
			@Override
			public void run() {
				if (!isLocal() && posMap.get(0) == null) {
					showReconnectButton();
				} else {
					showResetButton();
				}
			}
		});
	}

	/**
	 * Posted to the handler: fades every slot from half to full opacity over 200 ms, hides the
	 * strip and restores up-focus. Needs playerSelects to hold at least maxPlayer entries.
	 */
	private void resetSelectionAnimations() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < maxPlayer; i++) {
					Animation animation = new AlphaAnimation(0.5f, 1.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					playerSelects[i].setAnimation(animation);
					playerSelects[i].startAnimation(animation);
				}
				controllersLayout.setVisibility(View.GONE);
				controllersScrollView.setVisibility(View.GONE);
				for (int i = 0; i < playerSelects.length; i++) {
					playerSelects[i]
							.setNextFocusUpId(R.id.mask_controller_settings);
				}
			}
		});
	}

	/**
	 * Click handler for a free slot: rebuilds the strip so newly connected devices appear,
	 * highlights the clicked slot and dims the rest to 0.3, records the slot as pending and shows
	 * the strip.
	 */
	private class PlayerSlotClickListener implements OnClickListener {
		private int playerIndex;

		PlayerSlotClickListener(int playerIndex) {
			this.playerIndex = playerIndex;
		}

		@Override
		public void onClick(View v) {

			refreshControllers();

			for (int i = 0; i < maxPlayer; i++) {
				if (playerSelects[i] == v) {
					Animation animation = new AlphaAnimation(0.3f, 1.0f);
					animation.setDuration(200);
					// fillAfter keeps the dimmed opacity after the 200 ms fade ends, until
					// resetSelectionAnimations replaces it.
					animation.setFillAfter(true);
					playerSelects[i].setAnimation(animation);
					playerSelects[i].startAnimation(animation);
				} else {
					Animation animation = new AlphaAnimation(1.0f, 0.3f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					playerSelects[i].setAnimation(animation);
					playerSelects[i].startAnimation(animation);
				}
			}

			pendingSlot = playerIndex;

			controllersLayout.setVisibility(View.VISIBLE);
			controllersScrollView.setVisibility(View.VISIBLE);
			for (int i = 0; i < playerSelects.length; i++) {
				// Up-focus from each slot goes to the strip's first child, the empty entry.
				if (controllersLayout.getChildCount() > 0
						&& controllersLayout.getChildAt(0) != null)
					playerSelects[i].setNextFocusUpId(controllersLayout
							.getChildAt(0).getId());
			}
		}

	}

	/**
	 * Click handler for a strip entry carrying a device code.
	 */
	private class PositionClickListener implements OnClickListener {
		int deviceIndex;

		PositionClickListener(int deviceIndex) {
			this.deviceIndex = deviceIndex;
		}

		@Override
		public void onClick(View v) {
			assignPosition(deviceIndex, pendingSlot);
			// Clearing pendingSlot means later strip clicks do nothing until a slot is picked
			// again.
			pendingSlot = -1;
		}

	}
	
	Runnable setFailedOrderToast = new Runnable() {
			
		@Override
		public void run() {

			TiEmuApplication.getInstance().shortToast(
					getContext().getString(R.string.control_set_failed_need_order));
		}
	};
		
	Runnable setFailedToast = new Runnable() {
		
		@Override
		public void run() {

			TiEmuApplication.getInstance().shortToast(
					getContext().getString(R.string.control_set_failed));
		}
	};

	/**
	 * Response handler for a network setControlPos request; it keeps the device code and slot so
	 * it can apply them once the request succeeds.
	 */
	private class PlayerAssignTransaction implements TiEventTransaction {
		int deviceIndex = 0;
		int playerIndex = 0;

		public PlayerAssignTransaction(int deviceIndex, int playerIndex) {
			this.deviceIndex = deviceIndex;
			this.playerIndex = playerIndex;
		}

		@Override
		public void timeOut(final TiTransaction transaction) {

			// A timeout shows the failure toast and returns the slot row to its normal state.
			TiEmuApplication.getInstance().shortToast(
					getContext().getString(R.string.control_set_failed));

			resetSelectionAnimations();
		}

		@Override
		public void responseReceived(TiTransaction transaction,
				TiResponse response) {
			// The player id is set to -1 first on every response and set again only on the
			// accepted path.
			if (gameType == 5) {
				ArcadeActivity.Instance.NetCore.setPlayerId(-1);
			} else {
				BaseActivity.Instance.NetCore.setPlayerId(-1);
			}
			// Only response code -16 applies the device; every other code is handled as a failure.
			if (response.getResponseCode() == -16) {

				applyDevice(deviceIndex, playerIndex);
				if (gameType == 5) {
					// After clearing, the player id moves to the lowest slot that still has a
					// device. Example: posMap {2: descriptor} after clearing slot 0 gives
					// setPlayerId(2); with no slots left the id stays -1.
					if (deviceIndex == -1) {
						for (int i = 0; i < maxPlayer; i++) {
							if (posMap.get(i) == null)// 优先给已占用的位置
								continue;
							ArcadeActivity.Instance.NetCore.setPlayerId(i);
							return;
						}
					} else if (deviceIndex == -2) {
						ArcadeActivity.Instance.NetCore.setPlayerId(playerIndex);	
					} else {// 手柄
						ArcadeActivity.Instance.NetCore.setPlayerId(playerIndex);	
					}
				} else {
					if (deviceIndex == -1) {//无控制器
						for (int i = 0; i < maxPlayer; i++) {//优先给已占用的位置
							if(posMap.get(i) == null)
								continue;
							BaseActivity.Instance.NetCore.setPlayerId(i);
							return;
						}
					} else if (deviceIndex == -2) {//手机控制
						BaseActivity.Instance.NetCore.setPlayerId(playerIndex);
					} else {//手柄
						BaseActivity.Instance.NetCore.setPlayerId(playerIndex);
					}
				}
			} else {
				// Without a body, code -4 gets the order message and other codes the generic one;
				// removing the runnable before posting with a 200 ms delay merges repeated
				// failures into one toast.
				if (response.getBody() == null) {
					if (response.getResponseCode() == -4) {
						_handler.removeCallbacks(setFailedOrderToast);
						_handler.postDelayed(setFailedOrderToast, 200);
					} else {
						_handler.removeCallbacks(setFailedToast);
						_handler.postDelayed(setFailedToast, 200);
					}

				} else {
					TiEmuApplication.getInstance().shortToast(
						response.getBody().getString());
				}
				resetSelectionAnimations();
			}
		}
	}

	/**
	 * Posts a full rebuild of the slot row.
	 */
	public void refreshPlayerBlank() {
		_handler.post(new Runnable() {
			
			@Override
			public void run() {
				refreshPlayers();
			}
		});
	}
	/**
	 * Re-applies posMap for every slot without a user, matching descriptors against the current
	 * strip; "-3" entries and descriptors with no matching device are left unchanged.
	 */
	public void refreshPlayerControl() {
		for (int i = 0; i < maxPlayer; i++) {
			if (users.get(i) != null)
				continue;
			String desc = posMap.get(i);

			if (desc != null) {
				if (desc.equals(PHONE_DEVICEID)) {
					applyDevice(-2, i);
				} else {
					for (int j = 0; j < deviceSelects.length; j++) {
						if (desc.equals(deviceSelects[j].getTag())) {
							applyDevice(j, i);
						}
					}

				}
			}

		}

	}

	/**
	 * True when any slot in range is driven by the phone.
	 */
	public boolean checkTouchInput() {
		for (int i = 0; i < maxPlayer; i++) {
			if (posMap.get(i) != null && posMap.get(i).equals(PHONE_DEVICEID) ) 
				return true;
		}
		return false;

	}

	public void clearPosMap() {
		posMap.clear();
	}

	/**
	 * Gives the phone to the slot only when the slot is empty.
	 */
	public void insertDefaultControl(int index) {
		if (posMap.get(index) == null)
			posMap.put(index, PHONE_DEVICEID);
	}

	/**
	 * Turbo filter run once per input frame. While the player has turbo bits, calls 0 and 1 pass
	 * the input through and calls 2 and 3 clear those bits. Example: turbo 0x01 with input 0x03
	 * held gives 0x03, 0x03, 0x02, 0x02, then repeats.
	 */
	public int turboInput(int index, int input) {
		if (turbos[index] != 0) {
			if (turboCounters[index] < 2) {
				input |= turbos[index] & input;
			} else {
				input &= ~turbos[index];
			}
			// The counter advances only while turbo is on, and the mask with 3 keeps it in 0 to 3.
			turboCounters[index] = (turboCounters[index] + 1) & 3;
		}
		return input;
	}

	/**
	 * Replaces the slot's turbo bits; index must be below the size fixed by the first
	 * refreshPlayers.
	 */
	public void setTurbos(int index, int value) {
		turbos[index] = value;
	}

	public void addTurbos(int index, int value) {
		turbos[index] |= value;
	}

	public void removeTurbos(int index, int value) {
		turbos[index] &= ~value;
		// When no turbo bits remain the phase is reset, so the next turbo press starts on the
		// pass-through half.
		if (turbos[index] == 0)
			turboCounters[index] = 0;
	}

	/**
	 * Hides the holder's first child and the state list, removes earlier transient panels, and
	 * adds the new panel at full size.
	 */
	private void showInHolder(View view) {
		holderView.getChildAt(0).setVisibility(View.GONE);
		stateList.setVisibility(View.GONE);
		removeHolderViews();
		holderView.addView(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Returns the holder to its first child, the controller settings tab.
	 */
	public void showHolderView() {
		removeHolderViews();
		stateList.setVisibility(View.GONE);
		holderView
				.getChildAt(0)
				.setVisibility(View.VISIBLE);
		selectView(controllerSettingsButton);
	}

	private void removeHolderViews() {
		for (int i = 0; i < holderView.getChildCount(); i++) {
			View child = holderView.getChildAt(i);
			// Tags are compared by reference with the two marker objects; untagged children are
			// removed.
			if (child.getTag() != holderTag && child.getTag() != stateTag)
				holderView.removeView(child);
		}
	}
	
	/**
	 * While the mask is visible, re-posts itself every 500 ms and refreshes each slot's delay
	 * display: -1 for slots with no user and no device, otherwise NetCore's delay for that slot.
	 * Once hidden it stops re-posting.
	 */
	Runnable updateNetStatesRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if (getVisibility() == View.VISIBLE) {
				_handler.postDelayed(updateNetStatesRunnable, 500);
				for (int i = 0; i < playerSelects.length; i++) {
					if (users.get(i) == null && posMap.get(i) == null) {
						playerSelects[i].setNetStat(-1);
					} else {
						if (gameType == 5) {
							playerSelects[i].setNetStat(ArcadeActivity.Instance.NetCore.getDelay(i));
						} else {
							playerSelects[i].setNetStat(BaseActivity.Instance.NetCore.getDelay(i));
						}
					}
				}
			}
		}
	};
	
	/**
	 * Returns false so no motion or key event is consumed here.
	 */
	public boolean onMotionEvent(MotionEvent event) {
		return false;
	}

	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

}
