/*
 * Base view for an editable pad control. It holds a ControlSettingBase and turns it into
 * RelativeLayout params anchored to the parent's bottom and to its left or right edge. setSetting
 * must come first, since refresh and getSetting read the stored setting, and refresh also expects
 * the view to already have layout params.
 */
package com.symera.tiemu.controls;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symera.tiemu.settings.ControlSettingBase;

public class EditableView extends ImageView {
	protected ControlSettingBase _setting;

	public EditableView(Context context) {
		super(context);
	}

	public ControlSettingBase getSetting() {
		return _setting;
	}
	/**
	 * Re-applies width, height and alpha from the setting without any scale factor.
	 */
	public void refresh(){
		getLayoutParams().height = _setting.getHeight(getContext());
		getLayoutParams().width = _setting.getWidth(getContext());
		setLayoutParams(getLayoutParams());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setAlpha(_setting.getAlpha());
		}
	}

	/**
	 * Read only for centred controls; as an int field it is 0 unless assigned.
	 */
	protected int _parentWidth;

	/**
	 * Width and height are the setting's values times scaleSize, and margins are dp values times
	 * scaleSize times density; e.g. xMargin 10 at scale 1.5 and density 2 gives 30 px.
	 */
	public RelativeLayout.LayoutParams setSetting(ControlSettingBase setting,float scaleSize) {
		_setting = setting;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (_setting.getWidth(getContext()) * scaleSize),
				(int) (_setting.getHeight(getContext()) * scaleSize));

		if (_setting.direction == 1) {

			params.leftMargin = (int) (_setting.xMargin * scaleSize * getResources()
					.getDisplayMetrics().density);

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.setMarginStart((int) (_setting.xMargin * scaleSize * getResources()
						.getDisplayMetrics().density));
				params.addRule(RelativeLayout.ALIGN_PARENT_START);
			}
		} else if (_setting.direction == 2) {
			params.rightMargin = (int) (_setting.xMargin * scaleSize * getResources()
					.getDisplayMetrics().density);

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.setMarginEnd((int) (_setting.xMargin * scaleSize * getResources()
						.getDisplayMetrics().density));
				params.addRule(RelativeLayout.ALIGN_PARENT_END);
			}
		} else {
			// Centred controls are converted to right-anchored ones
			int distanceToRight = (int) (((_parentWidth - _setting.getWidth(getContext())) / 2 + _setting.xMargin
					* getResources().getDisplayMetrics().density) * scaleSize);
			// The setting itself is rewritten, so saved layouts keep the right-anchored form; e.g.
			// parent 1000, width 200, xMargin 10, density 2 and scale 1 give 800 / 2 + 20 = 420 px
			// and an xMargin of 210.
			_setting.direction = 2;
			_setting.xMargin = (int) (distanceToRight / (getResources().getDisplayMetrics().density * scaleSize));

			params.rightMargin = distanceToRight;

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.setMarginEnd(distanceToRight);
				params.addRule(RelativeLayout.ALIGN_PARENT_END);
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setAlpha(_setting.getAlpha());
		}

		params.bottomMargin = (int) (_setting.yMargin * scaleSize * getResources()
				.getDisplayMetrics().density);

		return params;

	}

}
