package com.symera.tiemu.utils;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.symera.tiemu.R;

import java.io.File;

public class Consts {
	private static final String TAG = "TiEmu";

	/**
	 * Roms, states and the local databases live here; it ends with "/".
	 */
	public static final String ROM_PATH = StorageUtils.getRomDir();

	/**
	 * Where LAN game and keypad announcements are broadcast to, and where LAN listeners bind: settings
	 * (system properties tiemu.broadcast and tiemu.listen) that runs and tests point at this machine.
	 */
	public static final String BROADCAST_ADDRESS = System.getProperty("tiemu.broadcast", "255.255.255.255");
	public static final String LISTEN_ADDRESS = System.getProperty("tiemu.listen", "0.0.0.0");

	/**
	 * Signature permission that senders of the app's own broadcasts hold, so receivers on systems
	 * before 33, which have no RECEIVER_NOT_EXPORTED, take no other app's broadcasts.
	 */
	public static final String INTERNAL_PERMISSION = "com.symera.tiemu.permission.INTERNAL";

	/**
	 * Native core library per platform id (1 fc, 2 md, 3 sfc, 4 gba, 5 arcade), loaded as
	 * "lib" + name + ".so".
	 */
	public static final String[] PLATFORMS = { null, "fceu", "md", "snes", "gba", "arcade" };

	/**
	 * Key bytes of one KeyMap record per key-map type: 4 directions, the buttons, select and start.
	 * Types 1 to 4 are fc, md, sfc and gba; type 5 + n is the arcade pad with n buttons.
	 */
	public static final int[] KEYNUM = { 0, 10, 12, 12, 10, 6, 7, 8, 9, 10, 11, 12 };

	/**
	 * Disk caching is needed: ShareDialog reads the shared picture back from the disk cache.
	 */
	public static final DisplayImageOptions IMGOPTION = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * Player heads fall back to the launcher icon, as Item_Player does without a url.
	 */
	public static final DisplayImageOptions PLAYERIMGOPTION = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true).cacheOnDisk(true).build();

	public static synchronized void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
	}

	public static void createDirectory(String path) {
		new File(path).mkdirs();
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean isLoggable(int level) {
		return Log.isLoggable(TAG, level);
	}
}
