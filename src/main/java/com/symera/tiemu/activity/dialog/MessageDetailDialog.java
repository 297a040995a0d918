/*
 * Shows one game message read from a database record: a title, the text, an avatar and, for
 * product messages, a product panel with a collect button. onCreate looks up the views and wires
 * the buttons, then fillFromRecord fills them from the record. The user's answer is left in the
 * public isOk flag: collect sets it to true and close sets it to false, for the caller to read
 * after dismissal.
 */
package com.symera.tiemu.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameMessageDescription;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

public class MessageDetailDialog extends Dialog{

	private TextView contentView;
	private ImageView photoView;
	private TextView titleView;
	private Button collectButton;
	private Button closeButton;
	private LinearLayout productView;
	private TextView productTitleView;
	private ImageView productImageView;
	
	/**
	 * Public so the caller can read the choice after dismissal; cancelling with the back key
	 * leaves it at its previous value, which is false unless collect was pressed earlier.
	 */
	public Boolean isOk = false;

	private TiDataRecord record;
	/**
	 * Read only in onCreate, so setCancelable must be called before the dialog is first shown to
	 * hide the close button. A later call still changes back-key cancelling through the superclass
	 * but leaves the button as it is.
	 */
	private boolean cancelable = true;

	public MessageDetailDialog(Context context,TiDataRecord record) {
		super(context, R.style.Ti_dialog);
		this.record = record;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message_detail);
		setCanceledOnTouchOutside(false);
		
		photoView = (ImageView)findViewById(R.id.message_detail_photoimage);
		titleView = (TextView)findViewById(R.id.messages_detail_title);
		contentView = (TextView)findViewById(R.id.message_detail_content);
		productView = (LinearLayout)findViewById(R.id.message_detail_product_view);
		productImageView = (ImageView)findViewById(R.id.message_detail_product_image);
		productTitleView = (TextView)findViewById(R.id.messages_detail_product_title);
		collectButton = (Button)findViewById(R.id.alertdialog_ok_btn);
		collectButton.setText(R.string.message_deatil_collect);
		closeButton = (Button)findViewById(R.id.alertdialog_cancel_btn);
		closeButton.setText(R.string.close);
		if(!cancelable){
			
			closeButton.setVisibility(View.GONE);
		}else{
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isOk = false;
					dismiss();
					
				}
			});
		}
		collectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records the choice and closes; the caller collects the reward on dismiss.
				isOk = true;
				dismiss();
			}
		});
		// Runs last because it writes into the views looked up above and overrides the collect
		// button's visibility.
		fillFromRecord(record);
	}
	
	@Override
	public void setCancelable(boolean flag) {
		cancelable = flag;
		super.setCancelable(flag);
	}

	private void fillFromRecord(TiDataRecord record){
		
		// Column 0 holds the id used in the fallback title, column 2 the type byte and column 4
		// the serialized message body.
		long uid = record.getLong(0);
		byte type = record.getByte(2);
		// clear flag bit 0x10 to get the plain message type
		type &= ~0x10;
		GameMessageDescription gm = (GameMessageDescription)TiObjectConverter.getObject(GameMessageDescription.class,record.getByteArray(4));
		if(gm.nickname != null){
			titleView.setText(gm.nickname);
		}else{
			// Without a nickname the title is the default name with the id appended, for example
			// the default name followed by 1024.
			titleView.setText(getContext().getString(R.string.title_bar_defualt_name)+uid);
		}

		contentView.setText(gm.content);
		// type 2 carries a product to show and collect
		if(type == 2){
			productTitleView.setText(gm.nickname);
			
			// Cancelling first stops an earlier pending load for this view from overwriting the
			// new image.
			ImageLoader.getInstance().cancelDisplayTask(productImageView);
			ImageLoader.getInstance().displayImage(gm.headurl, productImageView,Consts.IMGOPTION);
			productView.setVisibility(View.VISIBLE);
			collectButton.setVisibility(View.VISIBLE);
		}else{
			productView.setVisibility(View.GONE);
			collectButton.setVisibility(View.GONE);
		}
		String photoAdress = gm.headurl;
		if(photoAdress != null){
			ImageLoader.getInstance().cancelDisplayTask(photoView);
			ImageLoader.getInstance().displayImage(photoAdress, photoView, Consts.PLAYERIMGOPTION);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(photoView);
			photoView.setImageResource(R.drawable.ic_launcher);
		}
	}
}
