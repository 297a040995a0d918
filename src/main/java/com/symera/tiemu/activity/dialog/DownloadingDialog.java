/*
 * Detail popup for an unfinished download record. Like DownloadedDialog it decodes GameInfo from
 * column 3, and it uses column 0 as the Downloader key. Its main button pauses or resumes
 * depending on the downloader's state, handing the caller's Handler to the downloader on resume;
 * delete cancels the download. Every button dismisses the dialog.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

public class DownloadingDialog extends Dialog {

	private Context _context;
	private ImageView coverImage;
	private TextView titleView;
	private Button downloadButton;
	private Button deleteButton;
	private Button closeButton;
	private TiDataRecord _downloadInfo;
	private GameInfo gameInfo;
	private Downloader downloader;
	/**
	 * Supplied by the caller and passed to the downloader on resume, so progress messages go to
	 * the caller rather than to this dialog.
	 */
	private Handler _handler;

	public DownloadingDialog(Context context, TiDataRecord downloadInfo,
			Handler handler) {
		super(context, R.style.Ti_dialog);
		_context = context;
		_handler = handler;
		_downloadInfo = downloadInfo;
		gameInfo = TiObjectConverter.getObject(GameInfo.class,
				_downloadInfo.getByteArray(3));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_downloading);
		setCanceledOnTouchOutside(false);
		downloadButton = (Button) findViewById(R.id.downloading_download);
		deleteButton = (Button) findViewById(R.id.downloading_delete);
		closeButton = (Button) findViewById(R.id.downloading_close);
		coverImage = (ImageView) findViewById(R.id.downloading_img);
		titleView = (TextView) findViewById(R.id.dialog_title_text);
		titleView.setText(gameInfo.name);
		downloader = Downloader.getDownloader(_downloadInfo.getString(0),
				gameInfo);
		// State 2 shows pause; any other state shows continue. The label is set once here and
		// every click closes the dialog, so it never needs updating.
		if (downloader.getState() == 2) {
			downloadButton.setText(_context.getString(R.string.pause));
		} else {
			downloadButton.setText(_context.getString(R.string.continued));
		}
		ImageLoader.getInstance().displayImage(gameInfo.gamepic, coverImage,
				Consts.IMGOPTION);
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fetched again at click time so the branch reads the downloader's current state,
				// not the one seen when the dialog opened.
				downloader = Downloader.getDownloader(
						_downloadInfo.getString(0), gameInfo);
				if (downloader.getState() == 2) {
					downloader.pause();
				} else {
					downloader.setHandler(_handler);
					downloader.download();
				}
				dismiss();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looked up with the same key and GameInfo as the main button.
				Downloader delete = Downloader.getDownloader(
						_downloadInfo.getString(0), gameInfo);
				delete.cancel();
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
