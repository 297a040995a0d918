/*
 * Keeps one game-list file per subject, named by subject id, under the subjectdata directory. init
 * reads the subject list that SubjectProvider has cached, requests each subject's games through
 * GameHall, stores each reply in that subject's file and broadcasts ACTION_SUBJECT_INFO_UPDATED
 * with the subject id. Once every subject's reply is stored it signals ModelVersionChecker.
 * getSubjectData reads one subject's file back as GameInfo objects.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.Subject;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SubjectDataProvider {

	/**
	 * Each subject gets its own file with the same one-column GameInfo schema; e.g. subject 7 is
	 * stored in subjectdata/7.tdb.
	 */
	private static TiDataBase openDB(int subjectid){
		
		TiDataField[] fields = new TiDataField[1];
		fields[0] = TiDataField.createByteArrayField("GAMEINFO", 1000);
		TiDataBase db = TiDataBase.open(
				TiEmuApplication.getInstance().getFilesDir() + "/subjectdata/", 
				subjectid + ".tdb", fields);
		return db;
	}
	
	/**
	 * The subject id picks the file, so only games stored for that subject are returned, in row
	 * order.
	 */
	public static ArrayList<GameInfo> getSubjectData(int subjectid){
		TiDataBase db = openDB(subjectid);
		ArrayList<TiDataRecord> results = db.readAll();
		ArrayList<GameInfo> subjectData = new ArrayList<>();
		for(TiDataRecord result:results){
			byte[] data = result.getByteArray(0);
			GameInfo info = (GameInfo) TiObjectConverter.getObject(GameInfo.class, data);
			subjectData.add(info);
		}
		db.close();
		return subjectData;
	}
	
	public static void init(){
		ArrayList<Subject> subjects = SubjectProvider.getSubjects();
		// With no subjects there is nothing to store and updateOK runs at once. Each run counts its
		// own subjects whose data has not yet been stored; updateOK runs when it reaches zero.
		final AtomicInteger pendingCount = new AtomicInteger(subjects.size());
		if(subjects.isEmpty()){
			ModelVersionChecker.updateOK();
		}
		for(final Subject subject:subjects){
			String subjectDir = TiEmuApplication.getInstance().getFilesDir() + "/subjectdata/";
			TiFileUtils.deleteFile(new File(subjectDir));
			GameHall.getSubjectData(subject.subjectid, new GetDataCallBack<GameInfo>() {
				@Override
				public void onResultOK() {
					TiDataBase db = openDB(subject.subjectid);
					for(GameInfo info:ret){
						db.insert(TiObjectConverter.getBytes(info));
					}
					db.close();
					Intent intent = new Intent("ACTION_SUBJECT_INFO_UPDATED");
					intent.putExtra("subjectid", subject.subjectid);
					LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
					// Replies may arrive in any order; the atomic counter lets only the reply that
					// brings it to zero, e.g. the third of three, call updateOK.
					int count = pendingCount.decrementAndGet();
					if(count==0){
						ModelVersionChecker.updateOK();
					}
				}
				
				@Override
				public void onFailed() {
				}
			});
		}
		
		
	}
}
