/*
 * Header view for a table list: inflates dialog_table_list_header into itself and exposes its
 * create-local button, whose click handler the owner supplies through setLocalNetPlayListener
 * after construction.
 */
package com.symera.tiemu.activity.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.symera.tiemu.R;

public class CreateLocalGame extends RelativeLayout {

	private View view;
	private Button localButton;

	public CreateLocalGame(Context context) {
		super(context);
		initialize();
	}

	public CreateLocalGame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * Both constructors run this, so localButton exists before any listener can be attached.
	 */
	private void initialize() {
		view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_table_list_header, this);
		localButton = (Button) view.findViewById(R.id.gamelist_create_local);
	}

	public void setLocalNetPlayListener(View.OnClickListener listener) {
		localButton.setOnClickListener(listener);
	}
}
