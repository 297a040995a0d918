/*
 * Lets the user rearrange the on-screen game pad. It inflates an editing screen and fills
 * padLayout with one editable view per control from a PadLayoutSetting. A touch selects a control,
 * which can then be dragged in snapped steps and rescaled or faded through seek bars. init must
 * run after construction and before use, because it reads the platform, button count and game from
 * EmuBaseActivity's session, finds the child views and calls refresh. Edits live only in the
 * views' setting objects until a save button writes them to a .layout file under the app's files
 * directory and asks the game controller to reload; cancel rebuilds the views from stored settings
 * instead.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.activity.dialog.ComboButtonDialog;
import com.symera.tiemu.emuhelper.Control_Game_Controller;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.settings.ButtonSetting;
import com.symera.tiemu.settings.ControlSettingConsts;
import com.symera.tiemu.settings.FunctionButtonSetting;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.settings.PadLayoutSettings;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts as the touch listener for every editable view, so selection and dragging are both handled
 * in onTouch.
 */
public class ControllerEditor extends RelativeLayout implements View.OnTouchListener{
	private RelativeLayout padLayout;

	/**
	 * True while the settings panel is shown in place; it is flipped when a fold or unfold slide
	 * starts, not when it ends.
	 */
	private boolean isExpanded = true;
	// 控制键设置层
	private View padSettingLayout;

	// 控制键显示层。
	private View padButtonLayout;

	private Button savePlatformButton;
	private Button saveGameButton;

	private TiSeekBar sizeSeekBar;

	private TiSeekBar alphaSeekBar;
	private TiSeekBar moveStepSeekBar;
	private Button deleteComboButton;
	private Button directionThemeButton;


	private GameDirection directionView;
	/**
	 * Holds every editable control now in padLayout. refresh puts the direction view first, and
	 * selectView moves the selected control to the end, which also sets the order in which button
	 * settings are saved.
	 */
	ArrayList<EditableView> editableViews = new ArrayList<EditableView>();
	// 当前操作的控制键。
	private EditableView currentView;

	private View foldExpandView;
	/**
	 * Distance in px the settings panel slides up when folded; it is computed lazily on the first
	 * fold click.
	 */
	private float foldDistance;

	private int gameId;
	private int platformId;
	/**
	 * Button count of the running session; together with platformId and gameId it picks which
	 * stored layout is loaded and names the saved file.
	 */
	private int _buttonCount;
	private Control_Game_Controller gameController;

	/**
	 * Guards the add-combo button so a second tap cannot open another dialog before the first is
	 * dismissed.
	 */
	private boolean isComboDialogOpen;

	public ControllerEditor(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.edit_game_controller,
				this);

		// Layout-editor previews stop right after inflation; the drag step below is only used on a
		// device.
		if (isInEditMode()) {
			return;
		}

		// Default drag step of 5 dp in px, used until the step seek bar reports a value; e.g.
		// density 2 gives 10 px.
		moveStepPx = (int) (5 * getResources().getDisplayMetrics().density);
	}

	public void init(Control_Game_Controller controller) {

		platformId = EmuBaseActivity.getInstance().getSession().gameinfo.platformid;
		_buttonCount = EmuBaseActivity.getInstance().getButtonCount();
		gameId = EmuBaseActivity.getInstance().getSession().gameinfo.gameid;

		this.gameController = controller;
		savePlatformButton = (Button) findViewById(R.id.btn_save_platform);
		saveGameButton = (Button) findViewById(R.id.btn_save_game);
		deleteComboButton = (Button) findViewById(R.id.btn_del_combo);

		padLayout = (RelativeLayout) findViewById(R.id.pad_layout);

		sizeSeekBar = (TiSeekBar) findViewById(R.id.botton_size_seek_bar);
		alphaSeekBar = (TiSeekBar) findViewById(R.id.botton_alpha_seek_bar);
		moveStepSeekBar = (TiSeekBar) findViewById(R.id.move_step_seek_bar);

		padSettingLayout = findViewById(R.id.pad_setting_layout);
		foldExpandView = findViewById(R.id.btn_fold_expand);
		padButtonLayout = findViewById(R.id.pad_button_layout);

		directionThemeButton = (Button) findViewById(R.id.btn_set_direction);

		// Builds the control views before the seek bars are wired; refresh(null) loads the stored
		// layout for this platform, button count and game.
		refresh(null);

		// The size seek bar's positions index ControlSettingConsts.SCALE, so its max is length - 1
		// and every position maps to a table entry.
		sizeSeekBar.setMaxCount(
				ControlSettingConsts.SCALE.length - 1,
				new TiSeekBar.SeekBarChanged() {
					@Override
					public void onProgress(int i) {
						if(currentView==null){
							return;
						}
						currentView.getSetting().scale = ControlSettingConsts.SCALE[i];
						currentView.refresh();
						// A combo's delete button is sized to the combo's width, so it is resized
						// whenever the combo is scaled.
						if (currentView!=null
								&& currentView instanceof GameButton
								&& ((GameButton)currentView).isCombo()) {
							deleteComboButton.getLayoutParams().width = currentView.getSetting().getWidth(getContext());
							deleteComboButton.setLayoutParams(deleteComboButton.getLayoutParams());

						}
					}

				});

		// Same indexing scheme as the size bar, over the ALPHA table.
		alphaSeekBar.setMaxCount(ControlSettingConsts.ALPHA.length - 1,
				new TiSeekBar.SeekBarChanged() {
					@Override
					public void onProgress(int i) {
						if(currentView==null){
							return;
						}
						currentView.getSetting().alpha = ControlSettingConsts.ALPHA[i];
						currentView.refresh();
					}
				});

		// The step seek bar runs from 0 to 10 dp; position 0 becomes 1 px rather than 0 px, which
		// would make the snapping modulo in onTouch divide by zero.
		moveStepSeekBar.setMaxCount(10, new TiSeekBar.SeekBarChanged() {
			@Override
			public void onProgress(int i) {
				if(i==0){
					moveStepPx=1;
				}else {
					moveStepPx = (int) (i*getResources().getDisplayMetrics().density);
				}
			}
		});

		// Starts at 5, matching the 5 dp default set in the constructor.
		moveStepSeekBar.setProgress(5);

		bindListeners();
	}

	private void bindListeners() {

		findViewById(R.id.btn_fold_expand).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Measured on click, not in init, because padButtonLayout's top is only
						// known once layout has run.
						computeFoldDistance();
						// Ignores taps while a slide is running; isAnimating is cleared in
						// onAnimationEnd.
						if (isAnimating) {
							return;
						}

						isAnimating = true;
						if (isExpanded) {
							// Slides the panel up by foldDistance over 500 ms.
							TranslateAnimation animation = new TranslateAnimation(
									0, 0, 0, 0 - foldDistance);
							animation.setDuration(500);
							animation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											// A TranslateAnimation only moves the drawing. On end
											// the animation is cleared and a negative top margin
											// keeps the panel where it slid to; without this it
											// would snap back.
											padSettingLayout.clearAnimation();
											RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) padSettingLayout
													.getLayoutParams();

											p.topMargin = (int) (0 - foldDistance);
											padSettingLayout
													.setLayoutParams(padSettingLayout
															.getLayoutParams());
											foldExpandView
													.setBackgroundResource(R.drawable.keysetting_bg_bar2);
											isAnimating = false;
										}
									});
							padSettingLayout.startAnimation(animation);
							isExpanded = false;
						} else {
							// Unfolds by sliding back down the same distance, then restores a zero
							// top margin.
							TranslateAnimation animation = new TranslateAnimation(
									0, 0, 0, foldDistance);
							animation.setDuration(500);
							animation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											padSettingLayout.clearAnimation();
											RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) padSettingLayout
													.getLayoutParams();
											p.topMargin = 0;
											padSettingLayout
													.setLayoutParams(padSettingLayout
															.getLayoutParams());
											foldExpandView
													.setBackgroundResource(R.drawable.keysetting_bg_bar1);
											isAnimating = false;
										}
									});
							padSettingLayout.startAnimation(animation);
							isExpanded = true;
						}
					}

				});

		saveGameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the per-game file named with the edit_current string, then reloads the
				// live controller and hands the screen back to the touch pad.
				saveCurrentLayout();
				refreshController();
				setVisibility(View.GONE);
				if(EmuBaseActivity.getInstance()!=null){
					EmuBaseActivity.getInstance().getMask().showHolderView();
					EmuBaseActivity.getInstance().displayTouchPad();
				}
			}
		});

		savePlatformButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes this game's own .layout file and writes the platform-wide
				// platform_buttons.layout instead.
				saveLayoutFile();
				refreshController();
				setVisibility(View.GONE);
				if(EmuBaseActivity.getInstance()!=null){
					EmuBaseActivity.getInstance().getMask().showHolderView();
					EmuBaseActivity.getInstance().displayTouchPad();
				}
			}
		});
		deleteComboButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only combo buttons can be deleted; selectView(null) then clears the selection
				// and hides this button.
				if (currentView!=null
						&& currentView instanceof GameButton
						&& ((GameButton)currentView).isCombo()) {
					editableViews.remove(currentView);
					padLayout.removeView(currentView);
					selectView(null);
				}
			}
		});
		findViewById(R.id.btn_add_combo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isComboDialogOpen) {
							return;
						}
						isComboDialogOpen = true;
						ComboButtonDialog dialog = new ComboButtonDialog(
								getContext(), platformId, _buttonCount);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isComboDialogOpen = false;
								ComboButtonDialog dlg = (ComboButtonDialog) dialog;
								if (dlg.isOk()) {
									GameButton v = new GameButton(getContext());
									// A random id is set because the delete button is placed with
									// ABOVE and ALIGN_LEFT rules that refer to the selected
									// combo's id.
									v.setId((int) UUID.randomUUID().getLeastSignificantBits());

									// The second argument is half the screen width in dp, less 27;
									// e.g. 1080 px at density 2 gives 540 / 2 - 27 = 243.
									ButtonSetting s = new ButtonSetting(
											2,
											(int) ((getResources().getDisplayMetrics().widthPixels / 2)
													/ getResources()
													.getDisplayMetrics().density - 27),
											88, dlg.getKey(),
											dlg.getKeyCode(),
											ControlSettingConsts.SCALE_NORMAL,
											ControlSettingConsts.ALPHA_NORMAL);

									// Scale 1 is passed here, unlike generated views, which use
									// the layout's globalScale.
									LayoutParams lp = v.setSetting(s, 1);
									padLayout.addView(v, lp);
									editableViews.add(v);
									v.setOnTouchListener(ControllerEditor.this);
									// Selects the new combo so its delete button appears and the
									// seek bars show its scale and alpha.
									selectView(v);
								}

							}
						});
						dialog.show();
					}
				});

		findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling rebuilds the views from stored settings, dropping unsaved
						// moves, size changes, new combos and deletions.
						refresh(null);
						setVisibility(View.GONE);
						if(EmuBaseActivity.getInstance()!=null){
							EmuBaseActivity.getInstance().showMask();
						}

					}
				});

		directionThemeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Toggles the theme between 0 and 1 and labels the button with the other
					// choice; any other value is left as it is but still redrawn.
					switch ((directionView.getSetting().directionTheme)) {
						case 0:
							directionView.getSetting().directionTheme = 1;
							directionThemeButton.setText(R.string.use_cross);
							break;
						case 1:
							directionView.getSetting().directionTheme = 0;
							directionThemeButton.setText(R.string.use_joy_stick);
							break;
					}
				directionView.refresh();
			}
		});
	}
	/**
	 * Replaces all control views: it clears the selection, removes the old views, then builds new
	 * ones from the given setting or, when it is null, from the stored setting for this session.
	 * It reads editableViews.get(0) as the direction view because generateViews adds the direction
	 * first.
	 */
	public void refresh(PadLayoutSetting layoutSetting){

		// Deselecting first clears touchedView and currentView, so neither keeps pointing at views
		// about to be removed.
		selectView(null);

		for (int i = 0; i < editableViews.size(); i++) {
			padLayout.removeView(editableViews.get(i));
		}
		editableViews.clear();

		if (layoutSetting == null) {
			generateViews(getContext(), editableViews, padLayout,
					platformId, _buttonCount,gameId);
		} else {
			generateViews(getContext(), editableViews,
					padLayout, layoutSetting);
		}

		directionView = (GameDirection) editableViews.get(0);

		// The button label names the theme a tap would switch to.
		switch ((directionView.getSetting().directionTheme)) {
			case 0:
				directionThemeButton.setText(R.string.use_joy_stick);
				break;
			case 1:
				directionThemeButton.setText(R.string.use_cross);
				break;
		}

		for (EditableView v : editableViews) {
			v.setOnTouchListener(this);
		}
	}
	/**
	 * Asks the live game controller, if there is one, to reload layouts for this session.
	 */
	private void refreshController(){
		if(gameController!=null){
			gameController.refresh(platformId,_buttonCount,gameId);
		}
	}

	/**
	 * Adds the direction control, scaled by the layout's globalScale, to both the list and the
	 * layout.
	 */
	public static void addDirection(Context context, ArrayList<EditableView> views,
									RelativeLayout layout,PadLayoutSetting setting) {
		GameDirection direction = new GameDirection(context);
		views.add(direction);
		LayoutParams lp = direction.setSetting(setting.directionSetting,setting.globalScale);
		layout.addView(direction, lp);
	}
	/**
	 * Only combo buttons get random ids here, so the delete button can anchor to them.
	 */
	public static void addButtons(Context context, ArrayList<EditableView> views, RelativeLayout layout,
								  PadLayoutSetting layoutSetting){
		for (ButtonSetting buttonSetting : layoutSetting.buttonSettings) {
			GameButton button = new GameButton(context);
			LayoutParams lp = button.setSetting(buttonSetting,layoutSetting.globalScale);
			layout.addView(button, lp);
			views.add(button);
			if(button.isCombo()){
				button.setId((int) UUID.randomUUID().getLeastSignificantBits());
			}
		}
	}
	/**
	 * Each function button gets a reference width: the screen width when the layout matches its
	 * parent, otherwise the layout's width divided by globalScale; e.g. width 800 at scale 0.5
	 * gives 1600.
	 */
	public static void addFunctionButtons(Context context, ArrayList<EditableView> views, RelativeLayout layout,
									PadLayoutSetting layoutSetting){
		for (FunctionButtonSetting buttonSetting : layoutSetting.functionButtonSetting) {
			FunctionButton button = new FunctionButton(context);
			int width;
			if(layout.getLayoutParams().width == LayoutParams.MATCH_PARENT){
				width = context.getResources().getDisplayMetrics().widthPixels;
			}else{
				width=(int) (layout.getLayoutParams().width / layoutSetting.globalScale);
			}
			LayoutParams lp = button.setSetting(width, buttonSetting, layoutSetting.globalScale);
			layout.addView(button, lp);
			views.add(button);
		}
	}
	private static void addVoiceButton(Context context, ArrayList<EditableView> views, RelativeLayout layout,
							   PadLayoutSetting layoutSetting){
		VoiceButton button = new VoiceButton(context);
		LayoutParams lp = button.setSetting(layoutSetting.voiceButtonSetting, layoutSetting.globalScale);
		layout.addView(button, lp);
		views.add(button);
	}
	/**
	 * Adds controls in a fixed order: direction, buttons, voice button, then function buttons. A
	 * null setting adds nothing.
	 */
	public static void generateViews(Context context, ArrayList<EditableView> views,
									 RelativeLayout layout, PadLayoutSetting layoutSetting) {
		if (layoutSetting == null) {
			return;
		}

		addDirection(context, views, layout, layoutSetting);
		addButtons(context, views, layout, layoutSetting);
		addVoiceButton(context, views, layout, layoutSetting);
		addFunctionButtons(context, views, layout, layoutSetting);
	}

	/**
	 * Looks up the stored setting for this platform, button count and game, then delegates;
	 * nothing is added when none is found.
	 */
	public static void generateViews(Context context, ArrayList<EditableView> views,
									 RelativeLayout layout, int platformId, int buttonCount,int gameId) {

		PadLayoutSetting layoutSetting = PadLayoutSettings.getCurrentSetting(
				platformId, buttonCount,gameId);
		if (layoutSetting == null) {
			return;
		}
		generateViews(context,views, layout, layoutSetting);
	}
	/**
	 * Sorts each view's setting by view type into a fresh PadLayoutSetting; buttons and function
	 * buttons keep the list's order.
	 */
	private void saveLayoutFile() {
		PadLayoutSetting setting = new PadLayoutSetting();

		for (View v : editableViews) {
			if (v instanceof GameDirection) {
				GameDirection d = (GameDirection) v;
				setting.directionSetting = d.getSetting();
			} else if (v instanceof GameButton) {
				GameButton b = (GameButton) v;
				setting.buttonSettings.add(b.getSetting());
			} else if (v instanceof VoiceButton) {
				VoiceButton b = (VoiceButton) v;
				setting.voiceButtonSetting = b.getSetting();
			}else if (v instanceof FunctionButton) {
				FunctionButton b = (FunctionButton) v;
				setting.functionButtonSetting.add(b.getSetting());
			}
		}
		//若文件已存在则删除
		File file = new File(TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()+"/" + String.format("%d_%d_%d.layout", platformId, _buttonCount, gameId));
		if(file.exists()){
			file.delete();
		}

		TiFileUtils.saveObjectToFile(
				setting,
				TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()
						+ "/"
						+ String.format("%d_%d.layout", platformId,
								_buttonCount));
	}
	/**
	 * Collects the settings the same way as saveLayoutFile, but names them with edit_current and
	 * writes the per-game file; no file is deleted here.
	 */
	private void saveCurrentLayout() {
		PadLayoutSetting setting = new PadLayoutSetting();

		setting.layoutName = getContext().getString(
				R.string.edit_current);
		for (View v : editableViews) {
			if (v instanceof GameDirection) {
				GameDirection d = (GameDirection) v;
				setting.directionSetting = d.getSetting();
			} else if (v instanceof GameButton) {
				GameButton b = (GameButton) v;
				setting.buttonSettings.add(b.getSetting());
			} else if (v instanceof VoiceButton) {
				VoiceButton b = (VoiceButton) v;
				setting.voiceButtonSetting = b.getSetting();
			}else if (v instanceof FunctionButton) {
				FunctionButton b = (FunctionButton) v;
				setting.functionButtonSetting.add(b.getSetting());
			}
		}

		TiFileUtils.saveObjectToFile(
				setting,
				TiEmuApplication.getInstance().getFilesDir().getAbsolutePath()
						+ "/"
						+ String.format("%d_%d_%d.layout", platformId,
								_buttonCount,gameId));
	}

	/**
	 * Drag snapping step in px; margins are rounded down to a multiple of it.
	 */
	private int moveStepPx;

	/**
	 * Selects the control on ACTION_DOWN and, while it stays pressed, turns each event into new
	 * margins from its anchored edges. Coordinates become parent-relative by adding the view's
	 * left and top. x is then mirrored to count from the right edge for right-anchored views, and
	 * y always counts from the bottom. The ACTION_DOWN offset is subtracted, and the result is
	 * clamped to the parent and snapped down to moveStepPx. Returning true claims the whole
	 * gesture, so MOVE and UP events keep arriving.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			selectView((EditableView) v);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Clearing touchedView on release stops margin updates until the next press.
			touchedView = null;
		}
		if (touchedView != null) {
			int direction = touchedView.getSetting().direction;

			int x = (int) event.getX() + v.getLeft();
			int y = (int) event.getY() + v.getTop();
			// Right-anchored controls measure x from the parent's right edge, to match
			// rightMargin.
			if (direction == 2) {
				x = ((View) touchedView.getParent()).getWidth() - x;
			}
			// y is mirrored because every control is anchored to the parent's bottom.
			y = ((View) touchedView.getParent()).getHeight() - y;
			LayoutParams params = (LayoutParams) touchedView.getLayoutParams();
			// The pointer's distance from the anchored edges is kept, so the control does not jump
			// under the finger.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (direction == 1) {
					dragOffsetX = x - params.leftMargin;
				} else {
					dragOffsetX = x - params.rightMargin;
				}

				dragOffsetY = y - params.bottomMargin;
			}
			if (direction == 1) {
				// Past the far edge the margin is pinned so the control stays fully inside the
				// parent; below zero it is pinned to 0.
				if (x - dragOffsetX
						+ touchedView.getWidth() > ((View) touchedView
								.getParent()).getWidth()) {
					params.leftMargin = ((View) touchedView.getParent())
							.getWidth() - touchedView.getWidth();

					// From API 17 the start margin is set as well, matching the start alignment
					// the params carry.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginStart(((View) touchedView.getParent())
								.getWidth() - touchedView.getWidth());
					}
				} else if (x - dragOffsetX < 0) {
					params.leftMargin =0;
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginStart(0);
					}
				} else {
					// Snap example: with moveStepPx 10 and x - dragOffsetX of 137, the margin
					// becomes 137 - 7 = 130.
					params.leftMargin = x
							- dragOffsetX - (x-dragOffsetX)%moveStepPx;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginStart(x
								- dragOffsetX - (x-dragOffsetX)%moveStepPx);
					}
				}
			} else {
				if (x - dragOffsetX
						+ touchedView.getWidth() > ((View) touchedView
								.getParent()).getWidth()) {
					params.rightMargin = ((View) touchedView.getParent())
							.getWidth() - touchedView.getWidth();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginEnd(((View) touchedView.getParent())
								.getWidth() - touchedView.getWidth());
					}
				} else if (x - dragOffsetX < 0) {
					params.rightMargin = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginEnd(0);
					}
				} else {
					params.rightMargin = x
							- dragOffsetX - (x-dragOffsetX)%moveStepPx;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.setMarginEnd(x
								- dragOffsetX - (x-dragOffsetX)%moveStepPx);
					}
				}
			}

			// currentView is the same view as touchedView here, since selectView sets both.
			int parentHeight = ((View) currentView.getParent()).getHeight();
			if (y - dragOffsetY
					+ touchedView.getHeight() > parentHeight) {
				params.bottomMargin = parentHeight - touchedView.getHeight();

			} else if (y - dragOffsetY < 0) {
				params.bottomMargin = 0;

			} else {
				params.bottomMargin = y - dragOffsetY - (y-dragOffsetY)%moveStepPx;

			}

			// Margins are stored back into the setting in dp by dividing px by density; e.g. 130
			// px at density 2 saves 65.
			if (direction == 1) {
				touchedView.getSetting().xMargin = (int) (params.leftMargin / getResources()
						.getDisplayMetrics().density);
			} else {
				touchedView.getSetting().xMargin = (int) (params.rightMargin / getResources()
						.getDisplayMetrics().density);
			}

			touchedView.getSetting().yMargin = (int) (params.bottomMargin / getResources()
					.getDisplayMetrics().density);

			touchedView.setLayoutParams(params);

		}
		return true;
	}

	// ==========================================================
	// 收缩动画

	private void computeFoldDistance() {
		// Computed only while still 0, so just once: padButtonLayout's top minus 4 dp, e.g. top
		// 200 px at density 2 gives 192 px.
		if (foldDistance == 0) {
			foldDistance = padButtonLayout.getTop()
					- 4 * getResources().getDisplayMetrics().density;
		}
	}

	private int dragOffsetX;
	private int dragOffsetY;
	private EditableView touchedView;

	/**
	 * Set when a fold or unfold slide starts and cleared in that slide's onAnimationEnd.
	 */
	private boolean isAnimating;

	/**
	 * Makes v the selected control, or clears the selection for null. It removes the old highlight
	 * and points the seek bars at the table entries equal to v's scale and alpha. It then
	 * highlights v, brings it to the front so it draws above overlapping controls, and moves it to
	 * the end of editableViews. A scale or alpha not found in its table leaves that seek bar where
	 * it was.
	 */
	private void selectView(EditableView v) {
		touchedView = v;
		if (currentView != null) {
			currentView.setBackgroundResource(0);
		}
		currentView = v;
		if (currentView != null) {
			for (int i = 0; i < ControlSettingConsts.SCALE.length; i++) {
				if (currentView.getSetting().scale == ControlSettingConsts.SCALE[i]) {
					sizeSeekBar.setProgress(i);
					break;
				}
			}
			for (int i = 0; i < ControlSettingConsts.ALPHA.length; i++) {
				if (currentView.getSetting().alpha == ControlSettingConsts.ALPHA[i]) {
					alphaSeekBar.setProgress(i);
					break;
				}
			}
			touchedView.setBackgroundResource(R.drawable.button_selected_bg);
			touchedView.bringToFront();
			editableViews.remove(currentView);
			editableViews.add(currentView);
		}

		// For a selected combo, the delete button is sized to the combo's width and placed
		// directly above it, aligned to its left or start edge; otherwise it is hidden.
		if (currentView!=null
				&& currentView instanceof GameButton
				&& ((GameButton)currentView).isCombo()) {

			LayoutParams layoutParams = (LayoutParams) deleteComboButton.getLayoutParams();
			layoutParams.width = currentView.getSetting().getWidth(getContext());
			layoutParams.addRule(RelativeLayout.ABOVE, currentView.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, currentView.getId());
			if(Build.VERSION.SDK_INT>=17){
				layoutParams.addRule(RelativeLayout.ALIGN_START, currentView.getId());
			}
			deleteComboButton.setLayoutParams(layoutParams);
			deleteComboButton.setVisibility(View.VISIBLE);
		}else {
			deleteComboButton.setVisibility(View.GONE);

		}

	}



}
