/*
 * A panel that lets the player pick a virtual pad layout to edit and toggle vibration and raphe.
 * init stores the game type, button count and layout index; each time the view is attached,
 * refresh builds the selector items from PadLayoutSettings, fades the selector in and wires the
 * listeners. Clicking an item hides the activity's mask and opens the editor on a clone of that
 * item's setting, while the toggles write straight to SymeraUser.
 */
package com.symera.tiemu.emuhelper;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_VirtualPadLayout;
import com.symera.tiemu.settings.PadLayoutSetting;
import com.symera.tiemu.settings.PadLayoutSettings;
import com.symera.tiemu.utils.TiHorizontalView;

import java.util.ArrayList;

public class Contorl_VirtualPadLayoutSetter extends LinearLayout {

	private final TiHorizontalView layoutSelector;
	private final ToggleButton vibrationToggle;
	private final ToggleButton rapheToggle;
	private int gameType ;
	private int layoutIndex ;
	private int _buttonCount;
	public Contorl_VirtualPadLayoutSetter(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.virtual_layout_setter, this);
		layoutSelector = (TiHorizontalView)findViewById(R.id.virtual_layout_selector);

		vibrationToggle = (ToggleButton)findViewById(R.id.btn_toggle_vibration);

		rapheToggle = (ToggleButton)findViewById(R.id.btn_toggle_raphe);

		layoutSelector.setZoomValue(1f);
		layoutSelector.setAlphaValue(0.8f);
	}
	
	/**
	 * Must be called before the view is attached, because refresh reads these fields in
	 * onAttachedToWindow; otherwise all three are 0.
	 */
	public void init(int gameType,int buttonCount, int layoutIndex){
		this.gameType = gameType;
		_buttonCount = buttonCount;
		this.layoutIndex = layoutIndex;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}
	
	private void refresh(){
		PadLayoutSetting current = PadLayoutSettings.getCurrentSetting(gameType,_buttonCount, layoutIndex);
		ArrayList<PadLayoutSetting> initials = PadLayoutSettings.getInitialSettings(gameType,_buttonCount);
		ArrayList<View> views = new ArrayList<View>();
		// The current setting, when present, is relabelled with the edit_current string and put
		// first, so index 0 selected below is the current layout, or the first initial layout when
		// there is none.
		if(current!=null){
			current.layoutName = getResources().getString(R.string.edit_current);
			Item_VirtualPadLayout itemView = new Item_VirtualPadLayout(getContext());
			itemView.init(current,true);
			views.add(itemView);
		}

		for(int i =0;i<initials.size();i++){
			Item_VirtualPadLayout itemView = new Item_VirtualPadLayout(getContext());
			itemView.init(initials.get(i), false);
			views.add(itemView);
		}
		// The selector stays invisible while its new views are set. The two chained posts on this
		// thread's Handler first request a layout, then in a later message select item 0 and fade
		// it in over 300 ms; fillAfter keeps it fully opaque afterwards.
		layoutSelector.setVisibility(View.INVISIBLE);
		layoutSelector.setViews(views);
		final Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				layoutSelector.requestLayout();
				
				h.post(new Runnable() {
					@Override
					public void run() {
						layoutSelector.setSelected(0);
						layoutSelector.setVisibility(View.VISIBLE);
						AlphaAnimation am = new AlphaAnimation(0f, 1f);
						am.setDuration(300);
						am.setFillAfter(true);
						layoutSelector.startAnimation(am);
					}
				});
			}
		});
	
		layoutSelector.setOnItemClick(new TiHorizontalView.ItemClick() {
			@Override
			public void onClick(View view) {
				EmuBaseActivity.getInstance().getMask().hide();
				PadLayoutSetting selected = (PadLayoutSetting)((Item_VirtualPadLayout) view).getSetting();
				// The editor gets selected.clone() rather than the setting object shown in the
				// selector.
				EmuBaseActivity.getInstance().showEditor((PadLayoutSetting)selected.clone());
			}
		});

		// The checked state is set before the listener is added, so on the first refresh restoring
		// it does not write back to SymeraUser.
		vibrationToggle.setChecked(SymeraUser.getInstance().shouldVibrate());
		vibrationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				SymeraUser.getInstance().setShouldVibrate(isChecked);
			}
		}); 

		rapheToggle.setChecked(SymeraUser.getInstance().shouldRaphe());
		rapheToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				SymeraUser.getInstance().setShouldRaphe(isChecked);
			}
		}); 
		
		findViewById(R.id.loading_progress).setVisibility(View.GONE);
	}
}
