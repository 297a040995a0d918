/*
 * Lets the user choose one play server from a list and hands back the choice through getSelected
 * after the dialog closes. One row per server is built and appended when the dialog attaches to a
 * window. Each row is enabled only when its state is above zero and is coloured by state. Tapping
 * a row stores the server read from the row's tag and dismisses. Closing with the close button
 * leaves the selection unchanged, which is null if none was made.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.item.Item_Server;

import java.util.ArrayList;

public class ServerListDialog extends Dialog {

	private Button closeButton;
	private TextView titleText;
	private ArrayList<PlayServerInfo> servers;
	private LinearLayout listContainer;
	private PlayServerInfo selected;

	public ServerListDialog(Context context, ArrayList<PlayServerInfo> items) {
		super(context, R.style.Ti_dialog);
		servers = items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_state_list);
		this.setCanceledOnTouchOutside(false);

		titleText = (TextView) findViewById(R.id.dialog_title_text);
		titleText.setText(R.string.please_select_server);
		closeButton = (Button) findViewById(R.id.state_close);
		listContainer = (LinearLayout) findViewById(R.id.state_list);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		populateServers();
	}

	/**
	 * servers is iterated directly, so the list given to the constructor must be non-null; rows
	 * are appended after any already in the container.
	 */
	private void populateServers() {
		for (PlayServerInfo server : servers) {
			Item_Server item = new Item_Server(getContext());
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayServerInfo info = (PlayServerInfo) v.getTag();
					setSelected(info);
					dismiss();
				}
			});
			// The click listener reads the server back from this tag.
			item.setTag(server);
			item.getImageView().setVisibility(View.GONE);
			// States 0 and below disable the row; 0 is gray, 1 green, 2 red, and any other state
			// keeps the default text color, e.g. state 3 gives an enabled row in the default
			// color.
			item.setEnabled(server.state > 0);
			switch (server.state) {
			case 0:
				item.setTextColor(Color.GRAY);
				break;
			case 1:
				item.setTextColor(Color.GREEN);
				break;
			case 2:
				item.setTextColor(Color.RED);
				break;
			}
			item.setTitle(server.servername);

			listContainer.addView(item);
		}
	}

	public PlayServerInfo getSelected() {
		return selected;
	}

	public void setSelected(PlayServerInfo selected) {
		this.selected = selected;
	}
}
