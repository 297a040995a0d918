/*
 * Row for a download in progress. setDownloadInfo shows the game picture and name from the
 * GameInfo in column 3. It then registers this row's Handler with the Downloader found for the
 * record's column 0 string and that GameInfo. Progress messages then arrive on _handler and move
 * the progress bar.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

public class Item_Downloading extends Item_Download {
	private ImageView gamePicView;
	private TextView gameNameView;
	private ProgressBar progressBar;
	
	private GameInfo gameInfo;
	
	public Item_Downloading(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_downloading, this);
		
		gamePicView = (ImageView) findViewById(R.id.downloading_img_gamepic);
		gameNameView = (TextView) findViewById(R.id.downloading_txt_gamename);
		progressBar = (ProgressBar) findViewById(R.id.downloading_progress);
	}
	
	public Item_Downloading(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_downloading, this);
		
		gamePicView = (ImageView) findViewById(R.id.downloading_img_gamepic);
		gameNameView = (TextView) findViewById(R.id.downloading_txt_gamename);
		progressBar = (ProgressBar) findViewById(R.id.downloading_progress);
	}
	
	@Override
	public void setDownloadInfo(TiDataRecord downloadInfo) {
		this._downloadInfo = downloadInfo;
		this.gameInfo = TiObjectConverter.getObject(GameInfo.class, _downloadInfo.getByteArray(3));		
		
		ImageLoader.getInstance().cancelDisplayTask(gamePicView);
		ImageLoader.getInstance().displayImage(gameInfo.gamepic, gamePicView, Consts.IMGOPTION);
		gameNameView.setText(gameInfo.name);
		
		// Registration comes last, after gameInfo is ready. _handler is a field initializer, so it
		// already exists when any constructor body or later call runs.
		Downloader.getDownloader(_downloadInfo.getString(0), gameInfo).setHandler(_handler);
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the row, so progress messages are handled
	 * on that thread.
	 */
	Handler _handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 is the downloaded amount, arg2 the total; equal means finished
			if (msg.arg2 == msg.arg1) {
				// When both values match, including 0 of 0, the bar keeps its last value and
				// setMax(0) is never called.
				return true;
			}
			if (progressBar != null) {
				// Max is set before progress, so the progress value is checked against the current
				// total; for example, 512 of 2048 gives a quarter-full bar.
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
			}
			return true;
		}
	});

	/**
	 * Overrides View.getHandler, which would return the attached window's handler, so that it
	 * returns the progress handler instead.
	 */
	@Override
	public Handler getHandler() {
		return this._handler;
	}
}
