package com.symera.tiemu.utils;

import android.os.Environment;

import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper class to discover sd card path.
 * 
 *
 */
public class StorageUtils {

	// This reads the mount points from the vold file stored in the system directory
	private static ArrayList<String> listMountPoints(){
		// Read mount points to an array after spliting the result by ' ' (whitspace)
		String [] mountPoints = TiFileUtils.readFile("/etc/vold.fstab").split(" "); 
		ArrayList<String> mountPointsList = new ArrayList<String>(); // The list of mount points
		
		// this for loop will add the mount points in the result of the vold.fstab file starting
		// with keyword of dev_mount
		for (int i=0;i<mountPoints.length;i++)
		{
			
			// The file is split on single spaces, so the mount point is the second token after
			// dev_mount.
			if (mountPoints[i].contains("dev_mount"))
			{
				// The directory structure for the mount point is as follow:
				//    dev_mount <name> <mount point> ..
				File mountPoint = new File(mountPoints[i + 2]);
				// add the mount point only if it exists
				if (mountPoint.exists())mountPointsList.add(mountPoints[i+2]);
			}
		}
		return mountPointsList;
	}
	// Get the sd card path using the listMountPoints
	public static String getExternalSdCardPath(){
		// When primary external storage is mounted, the vold mount points are never scanned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		String path = null;

		// check the writeable of each mount point
		for(String po:listMountPoints()){
			File dir = new File(po);
			if (dir.isDirectory()&&dir.canWrite()) {
				path = dir.getAbsolutePath();
				// The timestamp makes the probe name new, since mkdirs returns false for an
				// existing directory and would wrongly reject the mount point.
				String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
				File file = new File(path, "test_" + timeStamp);
				if (file.mkdirs()) {
					file.delete();
					break;
				} else {
					// a directory could not be created here, so forget this mount point
					path = null;
				}
			}
		}
		if(path != null) return new File(path).getAbsolutePath();
		return null;
	}

	static String getRomDir()
	{
		String sddir = getExternalSdCardPath();
		if(sddir != null)
		{
			return sddir +"/SymeraRoms/";
		}
		else 
		{
			// This uses the primary storage path even when that storage is not mounted.
			return Environment.getExternalStorageDirectory().getPath() +"/SymeraRoms/";
		}
	}

	static String getCrashLogDir()
	{
		String sddir = getExternalSdCardPath();
		if(sddir != null)
		{
			return sddir +"/SymeraRoms/crashlog/";
		}
		else 
		{
			return Environment.getExternalStorageDirectory().getPath() +"/SymeraRoms/crashlog/";
		}
	}
}
