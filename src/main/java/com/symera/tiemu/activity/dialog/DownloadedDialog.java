/*
 * Detail popup for a finished download record. Column 3 of the record holds a serialized GameInfo,
 * decoded once in the constructor for the title and cover image, and column 0 holds the local file
 * path. Open, or a tap on the cover, passes those raw bytes to GameDetailActivity; delete removes
 * the file and its DownloadProvider entry; close only dismisses.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.GameDetailActivity;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;

public class DownloadedDialog extends Dialog {

	private Context _context;
	private ImageView coverImage;
	private TextView titleView;
	private Button openButton;
	private Button deleteButton;
	private Button closeButton;
	private TiDataRecord _downloadInfo;
	private GameInfo gameInfo;

	public DownloadedDialog(Context context, TiDataRecord downloadInfo) {
		super(context, R.style.Ti_dialog);
		_context = context;
		_downloadInfo = downloadInfo;
		// Decoded eagerly so onCreate can use gameInfo.name and gamepic directly.
		gameInfo = TiObjectConverter.getObject(GameInfo.class,
				_downloadInfo.getByteArray(3));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_downloaded);
		setCanceledOnTouchOutside(false);
		openButton = (Button) findViewById(R.id.downloaded_open);
		deleteButton = (Button) findViewById(R.id.downloaded_delete);
		closeButton = (Button) findViewById(R.id.downloaded_close);
		coverImage = (ImageView) findViewById(R.id.downloaded_img);
		titleView = (TextView) findViewById(R.id.dialog_title_text);
		titleView.setText(gameInfo.name);
		ImageLoader.getInstance().displayImage(gameInfo.gamepic, coverImage,
				Consts.IMGOPTION);
		View.OnClickListener openClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(_context,
						GameDetailActivity.class);
				// The undecoded bytes are sent, so GameDetailActivity decodes GameInfo itself from
				// the "gameinfo" extra.
				startIntent.putExtra("gameinfo",
						_downloadInfo.getByteArray(3));
				_context.startActivity(startIntent);
				dismiss();
			}
		};
		// The same listener on both makes the button and the cover behave identically.
		openButton.setOnClickListener(openClick);
		coverImage.setOnClickListener(openClick);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String localURL = _downloadInfo.getString(0);
				File deletefile = new File(localURL);
				// The existence check lets a record whose file is already gone still be removed
				// from the provider.
				if (deletefile.exists()) {
					deletefile.delete();
				}
				// Removal is keyed by the same local path used for the file.
				DownloadProvider.removeDownload(localURL);
				dismiss();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
