/*
 * Lists nine save-state slots for one ROM and lets the user pick one to load or save.
 * populateStates builds one row per slot file each time the dialog is attached to a window.
 * Tapping a usable slot stores its index and opens a TiAlertDialog. Confirming that dialog closes
 * this one, so the caller reads getSelected after dismissal. setActionType and initClick must be
 * called before show, because rows and confirmation text are built from those values.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.item.Item_State;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiDateFormatter;

import java.io.File;

public class StateDialog extends Dialog {
	private LinearLayout stateList;

	private Button closeButton;
	private GameInfo gameInfo;

	private String dialogMessage;
	private String dialogTitle;
	/**
	 * Keeps 0 until a slot is tapped or close is pressed, so a back-key cancel before any tap
	 * reports 0.
	 */
	private int selectedIndex;
	/**
	 * Read while the rows are built, so a type set after the dialog is shown only takes effect
	 * when the rows are rebuilt.
	 */
	private int actionType;

	private String statePath;

	public static final int LOAD = 0;
	public static final int SAVE = 1;

	private String _romId;

	public StateDialog(Context context, GameInfo gameInfo, String romid) {
		super(context, R.style.Ti_dialog);
		this.gameInfo = gameInfo;
		this._romId = romid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_state_list);
		this.setCanceledOnTouchOutside(false);
		closeButton = (Button) findViewById(R.id.state_close);
		stateList = (LinearLayout) findViewById(R.id.state_list);
		TextView titleText = (TextView) findViewById(R.id.dialog_title_text);
		titleText.setText(gameInfo.name);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 marks "no slot", so close is told apart from slots 1–9.
				selectedIndex = -1;
				dismiss();
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rows are rebuilt on every attach, so a save made while the dialog was gone shows its new
		// time and thumbnail.
		populateStates();
	}

	/**
	 * If this is never called, the confirmation dialog gets null values and falls back to its
	 * default title and an empty message.
	 */
	public void initClick(String title, String message) {
		this.dialogTitle = title;
		this.dialogMessage = message;

	}

	private void showDialog() {
		Context context = getContext();
		final TiAlertDialog dialog = new TiAlertDialog(context, dialogTitle,
				dialogMessage, context.getString(R.string.alertdialog_ok),
				context.getString(R.string.alertdialog_cancel));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				// isOk is null when the confirmation is cancelled and false when it is refused; in
				// both cases this dialog stays open with the tapped index already stored.
				if (dialog.isOk != null && dialog.isOk) {
					StateDialog.this.dismiss();
				}

			}
		});
		dialog.show();
	}

	private void populateStates() {
		stateList.removeAllViews();
		// For example, platformid 2 and ROM id "abc" give ROM_PATH + "states2/abc.003" for slot 3,
		// while platform 5 uses the plain "states/" folder.
		statePath = Consts.ROM_PATH;
		if (gameInfo.platformid == 5) {
			statePath += "states/";
		} else {
			statePath += "states" + gameInfo.platformid + "/";
		}
		// Slots run from 1 to 9. The ".00" prefix gives three-digit extensions only because i
		// never reaches 10.
		for (int i = 1; i < 10; i++) {
			File f = new File(statePath + _romId + ".00" + i);
			addStateItem(f, i);
		}
	}

	private void addStateItem(final File f, final int index) {
		Item_State i = new Item_State(getContext());

		// an empty slot is only selectable when saving
		if (f.exists() || actionType == SAVE) {
			i.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedIndex = index;
					showDialog();
				}
			});
		}
		File imgFile = null;
		// The thumbnail sits next to the state file with an added extension, ".bmp" for platform 5
		// and ".png" otherwise.
		if (gameInfo.platformid == 5) {
			imgFile = new File(f.getAbsolutePath() + ".bmp");
		} else {
			imgFile = new File(f.getAbsolutePath() + ".png");
		}
		boolean isGameImg = false;
		// A thumbnail file wins. Without one, a slot that has a state falls back to the game's
		// cover picture, and an empty slot shows the default background.
		if (imgFile.exists()) {
			i.getImageView().setImageURI(Uri.fromFile(imgFile));
		} else if (f.exists()) {
			isGameImg = true;
		} else {
			i.getImageView().setImageResource(R.drawable.symera_bg);
		}

		if (isGameImg) {
			ImageLoader.getInstance().displayImage(gameInfo.gamepic,
					i.getImageView(), Consts.IMGOPTION);
		}

		if (f.exists()) {
			// Occupied slots show the state file's last-modified time, and empty ones show the
			// "empty" string.
			i.setText(TiDateFormatter.format(f.lastModified()));
		} else {
			i.setText(getContext().getString(R.string.empty));
		}
		stateList.addView(i);
	}

	public int getSelected() {
		return selectedIndex;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
