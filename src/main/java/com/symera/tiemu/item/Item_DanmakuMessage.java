/*
 * Inflates a one-line view that shows an Item_ChatMessage as name, colon and text, all tinted with
 * the message's color resource. The message is kept so callers can read it back with getMessage.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

public class Item_DanmakuMessage extends LinearLayout {
	private TextView nameView;
	private TextView messageView;
	private TextView colonView;
	private Item_ChatMessage message;
	
	public Item_DanmakuMessage(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_danmaku_message, this);
		
		nameView = ((TextView) findViewById(R.id.txt_name));
		messageView = (TextView) findViewById(R.id.txt_message);
		colonView = (TextView) findViewById(R.id.txt_colon);
	}
	
	public void setMessage(Item_ChatMessage message) {
		this.message = message;
		this.nameView.setText(message.name);
		// The user text is HTML-escaped first, so only the appended timestamp markup is parsed;
		// that span's own font color overrides the view color, and a null text shows as "null".
		this.messageView.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(message.message)) + message.time));
		// message.color is used as a color resource id, not as an ARGB value.
		this.colonView.setTextColor(this.getContext().getResources().getColor(message.color));
		this.messageView.setTextColor(this.getContext().getResources().getColor(message.color));
		this.nameView.setTextColor(this.getContext().getResources().getColor(message.color));
	}
	
	public Item_ChatMessage getMessage() {
		return message;
	}
}
