/*
 * Shows GameSession objects as Item_Dialog_Table rows in a ListView, building a row only when none
 * is offered for reuse and binding the session at that position. setData replaces the list without
 * notifying the view.
 */
package com.symera.tiemu.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.item.Item_Dialog_Table;

import java.util.ArrayList;

public class SessionAdapter extends BaseAdapter {
	private ArrayList<GameSession> sessions;
	private Context _context;

	public SessionAdapter(Context context, ArrayList<GameSession> sessions) {
		_context = context;
		this.sessions = sessions;
	}

	public void setData(ArrayList<GameSession> sessions) {
		this.sessions = sessions;
	}

	@Override
	public int getCount() {
		return sessions.size();
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new Item_Dialog_Table(_context);
		}
		GameSession session = sessions.get(position);
		Item_Dialog_Table item = (Item_Dialog_Table) convertView;
		// Compared by reference, so an equal but distinct session object still triggers
		// setSession.
		if (session != item.getSession()) {
			item.setSession(session);
		}
		return convertView;
	}
}
