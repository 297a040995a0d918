/*
 * Reports whether the Wi-Fi network is connected; a device that gives no Wi-Fi network info counts
 * as not connected.
 */
package com.symera.tiemu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfoWifi != null && networkInfoWifi.isConnected();
	}
}
