/*
 * Row for a finished download. setDownloadInfo keeps the record, rebuilds its GameInfo from the
 * serialized bytes in column 3, and fills in the picture, name, type, platform, language and
 * formatted file size. Both constructors inflate the same layout and look up the same views, so
 * the row works whether it is created in code or from XML.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

public class Item_Downloaded extends Item_Download {
	private ImageView gamePicView;
	private TextView gameNameView;
	private TextView gameTypeView;
	private TextView platformView;
	private TextView fileSizeView;
	private TextView languageView;
	
	private GameInfo gameInfo;

	public Item_Downloaded(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_downloaded, this);
		
		gamePicView = (ImageView) findViewById(R.id.downloaded_img_gamepic);
		gameNameView = (TextView) findViewById(R.id.downloaded_txt_gamename);
		gameTypeView = (TextView) findViewById(R.id.downloaded_txt_gametype);
		platformView = (TextView) findViewById(R.id.downloaded_txt_platform);
		languageView = (TextView) findViewById(R.id.downloaded_txt_language);
		fileSizeView = (TextView) findViewById(R.id.downloaded_txt_filesize);
		
	}
	
	public Item_Downloaded(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_downloaded, this);
		
		gamePicView = (ImageView) findViewById(R.id.downloaded_img_gamepic);
		gameNameView = (TextView) findViewById(R.id.downloaded_txt_gamename);
		gameTypeView = (TextView) findViewById(R.id.downloaded_txt_gametype);
		platformView = (TextView) findViewById(R.id.downloaded_txt_platform);
		languageView = (TextView) findViewById(R.id.downloaded_txt_language);
		fileSizeView = (TextView) findViewById(R.id.downloaded_txt_filesize);
	}
	
	@Override
	public void setDownloadInfo(TiDataRecord downloadInfo) {
		this._downloadInfo = downloadInfo;
		// The lines below read fields of the result without a null check, so column 3 must convert
		// to a GameInfo.
		this.gameInfo = TiObjectConverter.getObject(GameInfo.class, _downloadInfo.getByteArray(3));
		// Any pending load is cancelled first, so a reused row does not later receive the picture
		// of an earlier record.
		ImageLoader.getInstance().cancelDisplayTask(gamePicView);
		ImageLoader.getInstance().displayImage(gameInfo.gamepic, gamePicView, Consts.IMGOPTION);
		gameNameView.setText(gameInfo.name);
		gameTypeView.setText(gameInfo.typename);
		platformView.setText(gameInfo.platformname);
		languageView.setText(gameInfo.languagename);
		// Downloader.getStringSize turns the raw filesize into display text.
		fileSizeView.setText(Downloader.getStringSize(gameInfo.filesize));
	}
	
}
