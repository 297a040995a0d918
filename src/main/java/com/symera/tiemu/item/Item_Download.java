/*
 * Base class for list rows that show a download record. Subclasses inflate their own layout and
 * store the record in _downloadInfo inside setDownloadInfo; getDownloadInfo returns null until
 * that has happened.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brilerix.tidatabase.TiDataRecord;

public abstract class Item_Download extends RelativeLayout {
	protected RelativeLayout _itemLayout;
	protected TiDataRecord _downloadInfo;
	
	public Item_Download(Context context) {
		super(context);
	}
	
	public Item_Download(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TiDataRecord getDownloadInfo() {
		return _downloadInfo;
	}
	
	public abstract void setDownloadInfo(TiDataRecord info);
}
