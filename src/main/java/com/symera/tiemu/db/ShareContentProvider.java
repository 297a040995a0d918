/*
 * Caches share content in content.tdb, keyed by an integer content type. init downloads the share
 * content through GameHall and rewrites the table on success; getContents picks one stored entry
 * of the requested type at random, or returns null when none is stored.
 */
package com.symera.tiemu.db;

import com.symera.tiemu.datamodel.ShareContent;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;
import java.util.Random;

public class ShareContentProvider {

	/**
	 * Column 0 holds the type used for lookup and column 1 the serialized ShareContent.
	 */
	private static TiDataBase openDB() {

		TiDataField[] fields = new TiDataField[2];
		fields[0] = TiDataField.createIntField("CONTENTTYPE");
		fields[1] = TiDataField.createByteArrayField("CONTENTDATA", 1000);
		TiDataBase db = TiDataBase.open(TiEmuApplication.getInstance().getFilesDir() + "/content/", "content.tdb", fields);
		return db;
	}

	public static ShareContent getContents(int t) {
		TiDataBase db = openDB();
		// Looks up rows by column 0, the type, with value t; e.g. three stored entries of type t
		// give nextInt(3), so each comes back with equal chance.
		ArrayList<TiDataRecord> results = db.find(0, t);
		ArrayList<ShareContent> contents = new ArrayList<ShareContent>();
		for (TiDataRecord result : results) {
			byte[] b = result.getByteArray(1);
			ShareContent content = (ShareContent) TiObjectConverter.getObject(ShareContent.class, b);
			contents.add(content);
		}
		db.close();
		if(contents.size()>0){
			return contents.get(new Random().nextInt(contents.size()));
		}
		return null;
	}

	public static void init() {
		GameHall.getShareContentByType(new GetDataCallBack<ShareContent>() {
			@Override
			public void onResultOK() {
				TiDataBase.deleteDB(TiEmuApplication.getInstance().getFilesDir() + "/content/", "content.tdb");
				TiDataBase db = openDB();
				for (ShareContent content : ret) {
					// The type goes into its own column, besides inside the serialized object, so
					// getContents can search by it.
					db.insert(content.type, TiObjectConverter.getBytes(content));
				}
				db.close();
				ModelVersionChecker.updateOK();
			}

			@Override
			public void onFailed() {

			}
		});
	}

}
