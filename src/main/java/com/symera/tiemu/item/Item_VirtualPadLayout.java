package com.symera.tiemu.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.controls.ControllerEditor;
import com.symera.tiemu.controls.EditableView;
import com.symera.tiemu.settings.PadLayoutSetting;

import java.util.ArrayList;

/**
 * Represent a virtual gamepad layout, which display the layout image and indicate whether is
 * selected.
 *
 */
public class Item_VirtualPadLayout extends RelativeLayout {
	private RelativeLayout container;
	private View selectedView;
	private TextView nameText;

	private PadLayoutSetting layout;
	private PadLayoutSetting setting;

	public Item_VirtualPadLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.virtual_layout, this);
		container = (RelativeLayout) this.findViewById(R.id.virtual_layout);
		selectedView = (View) this.findViewById(R.id.img_selected);
		nameText = (TextView) this.findViewById(R.id.txt_layout_name);
	}

	/**
	 * Initialize the view.
	 *
	 * @param layout
	 *            Input, the pad layout to be represented.
	 * @param selected
	 *            Input, indicate whether is selected.
	 */
	public void init(PadLayoutSetting layout, boolean selected) {
		// The copy is taken before globalScale is changed, so getSetting() returns the caller's
		// original scale. The object passed in is itself changed to 0.5.
		this.layout = layout;
		this.setting = (PadLayoutSetting) layout.clone();
		this.layout.globalScale = 0.5f;
		nameText.setText(layout.layoutName);
		selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LayoutParams parent = (LayoutParams) container.getLayoutParams();
		// The preview is half the root view's size, measured at attach time. Example: a 1920x1080
		// root gives a 960x540 container.
		parent.width = (int) (this.getRootView().getWidth() * layout.globalScale);
		parent.height = (int) (this.getRootView().getHeight() * layout.globalScale);
		container.setLayoutParams(parent);
		// A fresh list is passed, so the generated editable views are not kept by this item. Views
		// from an earlier attach are removed first.
		container.removeAllViews();
		ControllerEditor.generateViews(getContext(), new ArrayList<EditableView>(), container, layout);
	}

	/**
	 * A copy of the layout setting, taken before the preview scale is applied.
	 */
	public PadLayoutSetting getSetting() {
		return setting;
	}
}
