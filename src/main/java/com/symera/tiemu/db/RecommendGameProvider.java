/*
 * Caches the server's recommended-game list in a local one-column table under the app's files
 * directory. init fetches the list through GameHall and, on success, replaces the whole table,
 * broadcasts ACTION_RECOMMENDGAME_UPDATED and signals ModelVersionChecker; getRecommendGames reads
 * the cached rows back as GameInfo objects.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class RecommendGameProvider {

	/**
	 * Opens recommend.tdb with one byte-array column of size 1000; reads and writes both go
	 * through this, so they share the same schema.
	 */
	private static TiDataBase openDB(){

		TiDataField[] fields = new TiDataField[1];
		fields[0] = TiDataField.createByteArrayField("GAMEINFO", 1000);
		TiDataBase db = TiDataBase.open(
				TiEmuApplication.getInstance().getFilesDir() + "/recommend/",
				"recommend.tdb", fields);
		return db;
	}
	
	public static ArrayList<GameInfo> getRecommendGames(){
		TiDataBase db = openDB();
		// Each row's only column holds one GameInfo serialized with TiObjectConverter by init, and
		// the list keeps the rows' order.
		ArrayList<TiDataRecord> results = db.readAll();
		ArrayList<GameInfo> recommendGames = new ArrayList<>();
		for(TiDataRecord result:results){
			byte[] data = result.getByteArray(0);
			GameInfo info = (GameInfo) TiObjectConverter.getObject(GameInfo.class, data);
			recommendGames.add(info);
		}
		db.close();
		return recommendGames;
	}
	
	public static void init(){
		GameHall.getRecommendGames(new GetDataCallBack<GameInfo>() {
			@Override
			public void onResultOK() {
				// The old file is deleted first so the table holds only the latest list rather
				// than appending to older rows; onFailed touches nothing, so the previous cache
				// stays.
				TiDataBase.deleteDB( 
						TiEmuApplication.getInstance().getFilesDir() + "/recommend/",
						"recommend.tdb"); 
				TiDataBase db = openDB();
				for(GameInfo info:ret){
					db.insert(TiObjectConverter.getBytes(info));
				}
				db.close();
				Intent intent = new Intent("ACTION_RECOMMENDGAME_UPDATED");
				LocalBroadcastManager.getInstance(TiEmuApplication.getInstance())
				.sendBroadcast(intent);
				ModelVersionChecker.updateOK();
			}
			
			@Override
			public void onFailed() {
				
			}
		});
	}

}
