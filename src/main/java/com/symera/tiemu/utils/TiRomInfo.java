/*
 * Holds one ROM's descriptive entry and opens the ROM info database that such entries come from.
 * openDB first copies the bundled data file and its index from the app assets into Consts.ROM_PATH
 * under dot-prefixed names, unless they are already there. It then opens the database with the
 * Fields schema. Each FIELD_ constant is the position of its column in Fields.
 */
package com.symera.tiemu.utils;

import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TiRomInfo {
	public static final int FIELD_TITLE  = 0;
	public static final int FIELD_NAME  = 1;
	public static final int FIELD_PARENT  = 2;
	public static final int FIELD_FILENAME  = 3;
	public static final int FIELD_MANUFACTURER  = 4;
	public static final int FIELD_SYSTEM  = 5;
	public static final int FIELD_YEAR = 6;
	public static final int FIELD_BUTTONS = 7;
	public static final int FIELD_ORIENTATION = 8;
	public static final int FIELD_WIDTH = 9;
	public static final int FIELD_HEIGHT = 10;

	/**
	 * The order must match the FIELD_ constants, which are used as indexes into this array.
	 */
	public static TiDataField Fields[] = {
		TiDataField.createStringField("title" , 128),
		TiDataField.createStringField("name" , 32),
		TiDataField.createStringField("parent" , 32),
		TiDataField.createStringField("filename" , 32),
		TiDataField.createStringField("manufacturer" , 64),
		TiDataField.createStringField("system" , 32),
		TiDataField.createStringField("year" , 128),
		TiDataField.createIntField("buttons"),
		TiDataField.createIntField("orientation"),
		TiDataField.createIntField("width"),
		TiDataField.createIntField("height"),
	};
	
	public static TiDataBase openDB()
	{
		// A failed copy leaves no file, and no database is opened in its place.
		if (!copyRomInfoAsset("rominfo.tdb") || !copyRomInfoAsset("rominfo.tdb.idx"))
			return null;
		return TiDataBase.open(Consts.ROM_PATH, ".rominfo.tdb", Fields);
	}
	
	/**
	 * Copies assets rominfo/<fileName> to ROM_PATH + "." + fileName in 4 KB chunks. An existing
	 * file counts as success without its content being checked. On IOException, the partial file
	 * is deleted and false is returned.
	 */
	private static boolean copyRomInfoAsset(String fileName)
	{
		File outputFile = new File(Consts.ROM_PATH + "." + fileName);
		if(!outputFile.exists())
		{
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				in = TiEmuApplication.getInstance()
						.getResources()
						.getAssets()
						.open("rominfo/" + fileName);
				fos = new FileOutputStream(outputFile.getAbsoluteFile());

				byte[] buf = new byte[4096];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop.
				while((len = in.read(buf)) > 0)
				{
					fos.write(buf, 0, len);
				}
				fos.flush();
				// Closed here on success; the finally block closes both again quietly, which also
				// covers the failure path.
				fos.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				TiFileUtils.closeQuietly(fos);
				outputFile.delete();
				return false;
			} finally {
				TiFileUtils.closeQuietly(fos);
				TiFileUtils.closeQuietly(in);
			}
		}
		return true;
	}
	
	private String title;
	private String name;
	private String parent;
	private String filename;
	private String manufacturer;
	private String system;
	private String year;
	private int buttons;
	/**
	 * Width, height and orientation taken from the database's int fields.
	 */
	private ScreenInfo screenInfo;
	
	public String getTitle(){return this.title;}
	public String getName(){return this.name;}
	public String getParent(){return this.parent;}
	public String getFilename(){return this.filename;}
	public String getManufacturer(){return this.manufacturer;}
	public String getSystem(){return this.system;}
	public String getYear(){return this.year;}
	public int getButtons(){return this.buttons;}
	public ScreenInfo getScreen(){ return this.screenInfo; }

	public TiRomInfo(String title, String name, String parent, String filename, String manufacturer, String system, String year, int buttons, ScreenInfo screenInfo)
	{
		this.title = title;
		this.name = name;
		this.parent = parent;
		this.filename = filename;
		this.manufacturer = manufacturer;
		this.system = system;
		this.year = year;
		this.buttons = buttons;
		this.screenInfo = screenInfo;
	};

	/**
	 * Inner, non-static class, so creating one needs an enclosing TiRomInfo instance.
	 */
	public class ScreenInfo
	{
		public ScreenInfo(int width, int height, int orientation){this.width = width; this.height = height; this.orientation = orientation;}
		int width = 320;
		int height = 240;
		int orientation = HORIZONTAL;
		public static final int HORIZONTAL = 0;
		public static final int VERTICAL = 1;

		public int GetWidth() { return this.width;}
		public int GetHeight() { return this.height; }
		public int GetOrientation() { return this.orientation;}
		/**
		 * Only VERTICAL (1) counts as vertical; any other orientation value reads as horizontal.
		 */
		public boolean isVertical() { return this.orientation == TiRomInfo.ScreenInfo.VERTICAL; }
	}
	
}
