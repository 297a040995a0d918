/*
 * Feeds download records into a ListView, one row per record, built as Item_Downloaded or
 * Item_Downloading according to the DownloadType given to setType, which must be set before the
 * first row is drawn. setData only swaps the backing list, so the caller then calls
 * notifyDataSetChanged, as GameListDialog does.
 */
package com.symera.tiemu.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symera.tiemu.db.DownloadType;
import com.symera.tiemu.item.Item_Download;
import com.symera.tiemu.item.Item_Downloaded;
import com.symera.tiemu.item.Item_Downloading;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {

	private ArrayList<TiDataRecord> records;
	private Context _context;
	private DownloadType type;
	
	public DownloadAdapter(Context context, ArrayList<TiDataRecord> records) {
		_context = context;
		this.records = records;
	}
	
	public void setData(ArrayList<TiDataRecord> records) {
		this.records = records;
	}
	
	public void setType(DownloadType type) {
		this.type = type;
	}
	
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row kind is chosen only when a new view is built; a recycled view keeps the kind it
		// was created with.
		if(convertView == null) {
			switch (type) {
			case Downloaded:
				convertView = new Item_Downloaded(_context);
				break;
			case Downloading:
				convertView = new Item_Downloading(_context);
				break;
			}
		}
		TiDataRecord record = records.get(position);
		Item_Download downloadItem = (Item_Download)convertView;
		// Rebinding happens only when the row has no record yet or holds one with a different id,
		// e.g. a recycled row already showing record 7 is left alone for record 7.
		if(downloadItem.getDownloadInfo() == null || record.getId() != downloadItem.getDownloadInfo().getId()){
			downloadItem.setDownloadInfo(record);
		}
		return convertView;
	}
}
