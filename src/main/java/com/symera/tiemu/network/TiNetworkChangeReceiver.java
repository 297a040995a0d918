/*
 * Reacts to connectivity broadcasts by reconnecting or dropping the GameHall link, through one
 * lazily created shared instance. Gaining an active network sets the static connected flag and
 * schedules a reconnect two seconds later. Losing it clears the flag and calls GameHall.disconnect
 * at once.
 */
package com.symera.tiemu.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.symera.tiemu.entry.SymeraUser;

public class TiNetworkChangeReceiver extends BroadcastReceiver
{

	private static TiNetworkChangeReceiver instance;
	/**
	 * Static, so the delayed task reads the result of the latest broadcast when it finally runs.
	 */
	private static boolean connected = false;

	public static TiNetworkChangeReceiver getInstance()
	{
		if (instance == null)
		{
			instance = new TiNetworkChangeReceiver();
		}
		return instance;
	}

	private TiNetworkChangeReceiver()
	{
	}

	private Handler _handler = new Handler();
	private Runnable reconnectTask = new Runnable()
	{

		@Override
		public void run()
		{
			// Rechecked at run time, so a network lost during the delay, or a missing current
			// user, skips the reconnect.
			if (connected && SymeraUser.getInstance() != null)
				GameHall.work();
		}
	};

	public void connect()
	{
		// Removing the pending task first means a burst of broadcasts yields a single
		// GameHall.work call, 2000 ms after the last one.
		_handler.removeCallbacks(reconnectTask);
		_handler.postDelayed(reconnectTask, 2 * 1000);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null)
		{ // an active network is available
			connected = true;
			connect();
		}
		else
		{
			// no active network
			connected = false;
			GameHall.disconnect();
		}
	}
}
