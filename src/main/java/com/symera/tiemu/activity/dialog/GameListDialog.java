/*
 * Lets the user pick one downloaded game for a platform. The constructor builds the whole view,
 * wires the buttons and fills the list from DownloadProvider.getDownloadeds through a
 * DownloadAdapter in Downloaded mode. Tapping a row decodes that record's GameInfo into
 * selectedInfo and closes; the owner reads it with getSelectInfo after dismissal and gets null if
 * the dialog was closed or the search path was taken.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameListActivity;
import com.symera.tiemu.activity.adapter.DownloadAdapter;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.db.DownloadType;
import com.symera.tiemu.item.Item_Download;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class GameListDialog extends Dialog {

	private Context _context;
	private int platformId;
	private GameInfo selectedInfo;
	private DownloadAdapter adapter;
	private ListView listView;
	private Button closeButton;
	private Button searchButton;
	private TextView titleView;

	public GameListDialog(Context context, int platformId) {
		super(context, R.style.Ti_dialog);
		// Content is set in the constructor rather than onCreate, so all views exist as soon as
		// the dialog is built.
		setContentView(R.layout.dialog_game_list);
		setCanceledOnTouchOutside(false);
		_context = context;
		this.platformId = platformId;
		listView = (ListView) findViewById(R.id.gamelist_list);
		closeButton = (Button) findViewById(R.id.gamelist_close);
		searchButton = (Button) findViewById(R.id.gamelist_search);
		titleView = (TextView) findViewById(R.id.dialog_title_text);
		titleView.setText(R.string.select_a_game);
		listView.setDividerHeight(0);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(_context, GameListActivity.class);
				startIntent.putExtra("platformid",
						(GameListDialog.this.platformId != 1 ? 5 : 1));
				_context.startActivity(startIntent);
				dismiss();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows come from DownloadAdapter, so each view is an Item_Download holding its
				// record, whose column 3 is the serialized GameInfo.
				Item_Download downloadItem = (Item_Download) view;
				selectedInfo = TiObjectConverter.getObject(GameInfo.class,
						downloadItem.getDownloadInfo().getByteArray(3));
				dismiss();
			}
		});
		loadDownloads();
	}

	private void loadDownloads() {
		ArrayList<TiDataRecord> downloaded = DownloadProvider
				.getDownloadeds(platformId);
		// With no downloads the adapter is never set and the list stays empty.
		if (downloaded != null && downloaded.size() > 0) {
			// The first call creates and attaches the adapter; later calls reuse it, swap the data
			// and notify the list.
			if (adapter == null) {
				adapter = new DownloadAdapter(_context, downloaded);
				adapter.setType(DownloadType.Downloaded);
				listView.setAdapter(adapter);
			} else {
				adapter.setData(downloaded);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public GameInfo getSelectInfo() {
		return selectedInfo;
	}
}
