/*
 * Shows two lists of download records from DownloadProvider, one for downloads in progress and one
 * for finished ones, and rebuilds both on creation and whenever a local "ACTION_DOWNLOAD_CHANGED"
 * broadcast arrives. Tapping a row opens a dialog for that record, and the shared dialogShowing
 * flag blocks a second dialog until the first is dismissed. The receiver is registered in onCreate
 * and unregistered in onDestroy, so refreshes only happen between those two calls.
 */
package com.symera.tiemu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.adapter.DownloadAdapter;
import com.symera.tiemu.activity.dialog.DownloadedDialog;
import com.symera.tiemu.activity.dialog.DownloadingDialog;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.db.DownloadType;
import com.symera.tiemu.item.Item_Downloaded;
import com.symera.tiemu.item.Item_Downloading;
import com.symera.tiemu.utils.Consts;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class DownloadManagerActivity extends Activity {
	private ListView downloadedList;
	private ListView downloadingList;
	private LinearLayout downloadingLayout;
	private DownloadAdapter downloadingAdapter;
	private DownloadAdapter downloadedAdapter;
	/**
	 * Set to true when either row dialog is shown and back to false by dialogDismissListener, so
	 * taps are ignored while a dialog is open.
	 */
	private boolean dialogShowing=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	Consts.initImageLoader(this);

        // Passing null means the base class restores no saved instance state.
        super.onCreate(null);
		this.getWindow().setFlags( 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
    	this.setContentView(R.layout.activity_download);
    	downloadedList=(ListView)findViewById(R.id.download_list_downloaded);
    	downloadingList=(ListView)findViewById(R.id.download_list_downloading);
    	downloadedList.setDividerHeight(0);
    	downloadingList.setDividerHeight(0);
    	// Only the finished list gets an empty view; the in-progress section is instead hidden as
    	// a whole by refreshDownloads.
    	downloadedList.setEmptyView(findViewById(R.id.downloaded_txt_empty));
    	downloadingLayout=(LinearLayout)findViewById(R.id.download_layout_downloading);
    	// The lists are filled once before the receiver is registered, so the first display does
    	// not wait for a broadcast.
    	refreshDownloads();
    	IntentFilter filter=new IntentFilter("ACTION_DOWNLOAD_CHANGED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);
    	
    	downloadedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View v, int position, long id) {
				if(dialogShowing)
					return;
				// The cast requires the clicked row view to be an Item_Downloaded; any other view
				// class would throw ClassCastException.
				TiDataRecord _downloadInfo = ((Item_Downloaded)v).getDownloadInfo();
				DownloadedDialog dd=new DownloadedDialog(DownloadManagerActivity.this,_downloadInfo);
				dd.setOnDismissListener(dialogDismissListener);
				dd.show();
				dialogShowing=true;
			}
    	});
    	
		downloadingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if(dialogShowing)
					return;

				Item_Downloading idv=(Item_Downloading)view;
				TiDataRecord fileinfo = idv.getDownloadInfo();
				// Besides the record, the dialog receives the Handler that belongs to the tapped
				// row view.
				DownloadingDialog dd=new DownloadingDialog(DownloadManagerActivity.this,fileinfo,((Item_Downloading)view).getHandler());
				dd.setOnDismissListener(dialogDismissListener);
				dd.show();
				dialogShowing=true;
			}
    	});
    }
    
    @Override
    protected void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    	super.onDestroy();
    }
    
    /**
     * Creates each adapter lazily on the first non-null result and afterwards swaps in the new
     * list with setData plus notifyDataSetChanged, so the ListView keeps the same adapter. A null
     * or empty in-progress list hides its whole layout. A null finished list leaves the previous
     * adapter data on screen.
     */
    private void refreshDownloads( ) { 
    	
    	ArrayList<TiDataRecord> list = DownloadProvider.getDownloadings();

    	if(list!=null&&list.size()>0){
    		downloadingLayout.setVisibility(View.VISIBLE);
    		if(downloadingAdapter==null){
    			downloadingAdapter=new DownloadAdapter(this,list);
    			downloadingAdapter.setType(DownloadType.Downloading);
    			downloadingList.setAdapter(downloadingAdapter);
    		}
    		else{
    			downloadingAdapter.setData(list);
    			downloadingAdapter.notifyDataSetChanged();
    		}
    	}
    	else{
    		downloadingLayout.setVisibility(View.GONE);
    	}
    	
    	list=DownloadProvider.getDownloadeds();
    	// Unlike the in-progress check, an empty finished list still reaches the adapter, so the
    	// empty view can appear.
    	if(list!=null){
    		if(downloadedAdapter==null){
    			downloadedAdapter=new DownloadAdapter(this,list);
    			downloadedAdapter.setType(DownloadType.Downloaded);
    			downloadedList.setAdapter(downloadedAdapter);
    		}
    		else{
    			downloadedAdapter.setData(list);
    			downloadedAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast re-reads both lists from DownloadProvider rather than applying a
			// change.
			refreshDownloads();
		}
	};
	
	private DialogInterface.OnDismissListener dialogDismissListener=new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogShowing=false;
		}
	};
}
