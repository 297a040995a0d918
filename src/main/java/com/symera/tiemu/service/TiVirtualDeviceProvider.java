/*
 * Stores TiVirtualInputDevice objects in a one-column TiDataBase under the app's files directory,
 * with each record holding one device serialized by TiObjectConverter. Every public method opens
 * the database through openDB and closes it before returning, so no handle is shared between
 * calls. init deletes the whole database file instead of clearing records.
 */
package com.symera.tiemu.service;

import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class TiVirtualDeviceProvider {
	/**
	 * Builds the single byte-array column, declared with size 255, and opens
	 * virtualdevice/device.tdb inside the app files directory.
	 */
	private static TiDataBase openDB() {
		TiDataField[] dataFields = new TiDataField[1];
		dataFields[0] = TiDataField.createByteArrayField("DEVICEINFO", 255);
		return TiDataBase.open(TiEmuApplication.getInstance().getFilesDir()+"/virtualdevice/", "device.tdb",
				dataFields);
	}

	public static ArrayList<TiVirtualInputDevice> getVirtualDevices() {
		TiDataBase db = openDB();
		ArrayList<TiDataRecord> records = db.readAll();
		ArrayList<TiVirtualInputDevice> devices = new ArrayList<TiVirtualInputDevice>();
		for (TiDataRecord dataRecord : records) {
			devices.add(TiObjectConverter.getObject(TiVirtualInputDevice.class,
					dataRecord.getByteArray(0)));
		}
		db.close();
		return devices;
	}

	public static void insert(TiVirtualInputDevice device) {
		TiDataBase db = openDB();
		db.insert(new Object[]{TiObjectConverter.getBytes(device)});
		db.close();
	}
	public static void delete(TiVirtualInputDevice device){
		TiDataBase db = openDB();
		ArrayList<TiDataRecord> records= db.readAll();
		// Each stored record is deserialized and compared by id, so every record sharing the
		// device's id is deleted, not just the first match.
		for (TiDataRecord rec : records) {
			TiVirtualInputDevice temp=TiObjectConverter.getObject(TiVirtualInputDevice.class,rec.getByteArray(0));
			if (device.id==temp.id) {
				db.delete(rec);
			}
		}		
		db.close();
	}

	public static void init() {
		TiDataBase.deleteDB(TiEmuApplication.getInstance().getFilesDir()+"/virtualdevice/","device.tdb");
	}
}
