package com.symera.tiemu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.MessageDetailDialog;
import com.symera.tiemu.datamodel.GameMessageDescription;
import com.symera.tiemu.db.MessageProvider;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class MessageManagerActivity extends Activity {
	private ListView listView;
	private MessageAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.activity_messages);
		// init image loader
		Consts.initImageLoader(this);
		listView = (ListView) findViewById(R.id.messages_list);
		listView.setDividerHeight(0);
		listView.setEmptyView(findViewById(R.id.messages_txt_empty));
		adapter = new MessageAdapter(this, new ArrayList<TiDataRecord>());
		listView.setAdapter(adapter);
		loadMessages();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final TiDataRecord l = (TiDataRecord)adapter.getItem(position);
				MessageDetailDialog messageDetailDlg = new MessageDetailDialog(MessageManagerActivity.this,l);
				messageDetailDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (((MessageDetailDialog) dialog).isOk) {
							GameMessageDescription gm = TiObjectConverter.getObject(GameMessageDescription.class, l.getByteArray(4));
							GameHall.getReward(gm.reward.id, new GetDataCallBack<Object>() {
								@Override
								public void onResultOK() {
								}

								@Override
								public void onFailed() {
								}
							});
						}
					}
				});
				messageDetailDlg .show();
			    byte readMask=0x10;
			    byte readt = (byte) (l.getByte(2)& readMask);
			    boolean isRead;
			    isRead = readt == readMask;
				readMask = (byte) 0xEF;
				byte newflag = (byte) (l.getByte(2)& readMask);
				if(!isRead){
					// mark the message as read
				    l.setValue(2, (byte) (newflag | 0x10));
					MessageProvider.update(l);
				}
				MessageViewHolder holder = (MessageViewHolder)view.getTag();
				holder.bind(view, l);	
			}
			});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * load all messages
	 */
	private void loadMessages() {
		ArrayList<TiDataRecord> data = MessageProvider.getAllMessages();
		adapter.setData(data);
		adapter.notifyDataSetChanged();
	}
	
	private class MessageAdapter extends BaseAdapter {
		private ArrayList<TiDataRecord> records;//消息记录的list变量
		public MessageAdapter(Context context, ArrayList<TiDataRecord> data) {
			records = data;
		}
		public void setData(ArrayList<TiDataRecord> data)
		{
			records = data;
		}	
		@Override
		public int getCount() {
			return records.size();
		}
		@Override
		public Object getItem(int position) {
			return records.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageManagerActivity.this).inflate(R.layout.item_message, null);
				convertView.setTag(new MessageViewHolder(convertView));
			}			
			TiDataRecord record = records.get(position);			
			MessageViewHolder holder = (MessageViewHolder) convertView.getTag();			
			if (record != holder.boundRecord) {
				holder.bind(convertView, record);
			}			
			return convertView;
		}
	}
	private class MessageViewHolder {
		private TextView nameText;
		private TextView descriptionText;
		private TextView timeText;
		private ImageView headImage;
		TiDataRecord boundRecord;
		public MessageViewHolder(View view) {
			headImage = (ImageView)view.findViewById(R.id.message_image);
			nameText = (TextView)view.findViewById(R.id.message_txt_name);
			descriptionText = (TextView)view.findViewById(R.id.message_txt_description);
			timeText = (TextView)view.findViewById(R.id.message_time_text);
		}
		public void bind(View view, TiDataRecord record) {
			boundRecord = record;
			long cocavid = record.getLong(0);
			long receivedOn = record.getLong(3);
			// is read/unread
			byte isRead = record.getByte(2);
			isRead = (byte) (isRead & 0x10);
			boolean isReadb;
			isReadb = isRead == (byte)0x10;
			String timetext = TiDateFormatter.format(receivedOn, "yyyy-MM-dd");	
			// convert byte array to object 
			byte[] abuffer = record.getByteArray(4);
			GameMessageDescription gameDescription = 
				TiObjectConverter.getObject(GameMessageDescription.class, abuffer);
			// bind text
			if (gameDescription.nickname != null) {
				nameText.setText(gameDescription.nickname);
			}
			else {
				nameText.setText(getString(R.string.title_bar_defualt_name) + cocavid);
			}	
			descriptionText.setText(gameDescription.content);
			
			// read messages are shown in a different color
			timeText.setText(timetext);
			if (isReadb) {
				nameText.setTextColor(getResources()
						.getColor(R.color.gray_message));
				descriptionText.setTextColor(getResources().getColor(R.color.gray_message));
				timeText.setTextColor(getResources().getColor(R.color.gray_message));
			} else {
				nameText.setTextColor(getResources().getColor(R.color.ti_white));
				descriptionText.setTextColor(getResources().getColor(R.color.ti_white));
				timeText.setTextColor(getResources().getColor(R.color.ti_white));
			}
			// headurl ，头像
			String headurl = gameDescription.headurl;
			if (headurl != null) {
				ImageLoader.getInstance().cancelDisplayTask(headImage);
				ImageLoader.getInstance().displayImage(headurl, 
						headImage, Consts.PLAYERIMGOPTION);
			}			
			else {
				ImageLoader.getInstance().cancelDisplayTask(headImage);
				headImage.setImageResource(R.drawable.ic_launcher);
			}
			
		}
		
	}
}
