/*
 * Caches the subject list in subject.tdb and chains the per-subject download. On a successful
 * GameHall reply init replaces the table, broadcasts ACTION_SUBJECT_UPDATED and then starts
 * SubjectDataProvider.init, which reads this table; getSubjects returns the cached subjects as
 * Subject objects.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.Subject;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class SubjectProvider {

	private static TiDataBase openDB(){
		
		TiDataField[] fields = new TiDataField[1];
		fields[0] = TiDataField.createByteArrayField("SUBJECTDATA", 1000);
		TiDataBase db = TiDataBase.open(
				TiEmuApplication.getInstance().getFilesDir() + "/subject/", 
				"subject.tdb", fields);
		return db;
	}
	
	public static ArrayList<Subject> getSubjects(){
		TiDataBase db = openDB();
		ArrayList<TiDataRecord> results = db.readAll();
		ArrayList<Subject> ret = new ArrayList<>();
		for(TiDataRecord result:results){
			byte[] data = result.getByteArray(0);
			Subject subject = (Subject) TiObjectConverter.getObject(Subject.class, data);
			ret.add(subject);
		}
		db.close();
		return ret;
	}
	
	public static void init(){
		GameHall.getSubjects(new GetDataCallBack<Subject>() {
			@Override
			public void onResultOK() {
				// Deleting before reopening makes the table contain only the subjects from this
				// reply.
				TiDataBase.deleteDB(
						TiEmuApplication.getInstance().getFilesDir() + "/subject/", 
						"subject.tdb");
				TiDataBase db = openDB();
				for(Subject subject:ret){
					db.insert(TiObjectConverter.getBytes(subject));
				}
				db.close();
				Intent intent = new Intent("ACTION_SUBJECT_UPDATED");
				LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
				// Runs after the new rows are written and the table closed, because
				// SubjectDataProvider.init builds its requests from getSubjects.
				SubjectDataProvider.init();
			}
			
			@Override
			public void onFailed() {
				
			}
		});
	}
}
