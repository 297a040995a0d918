/*
 * Holds eight device name strings in a lazily created singleton, loaded once from a one-record
 * database file under the ROM path and written back after changes. The constructor reads that
 * record's byte array, parses it as a message, and copies each header's string into a slot chosen
 * by the header type. setDevice changes a slot and schedules a save that runs on its own thread
 * after a delay. Each new save cancels the one before it, so a burst of changes ends in a single
 * write.
 */
package com.symera.tiemu.emuhelper;

import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

/**
 * 设备设置
 */
class DeviceSettings {
	
	/**
	 * Index of the only column in the record layout.
	 */
	private static final int BYTES = 0;
	
	/**
	 * Set by the constructor and reused by SaveTask, so saves depend on the singleton having been
	 * built first.
	 */
	private static TiDataField[] dataFields;
	
	private String[] devices;
	
	private static DeviceSettings instance;
	private static SaveTask pendingSave;
	
	public static synchronized DeviceSettings getInstance(){
		if(instance==null){
			instance = new DeviceSettings();
		}
		return instance;
	}
	
	private DeviceSettings(){
		// Every slot starts as an empty string, so getDevice returns "" rather than null when the
		// file is missing or cannot be parsed.
		devices = new String[8];
		for(int i=0;i<devices.length;i++){
			devices[i] = "";
		}
		
		dataFields = new TiDataField[1];
		dataFields[BYTES] = TiDataField.createByteArrayField("Bytes", 32*1024);
		
		TiDataBase db = TiDataBase.open(Consts.ROM_PATH, ".padsettings.tdb", dataFields);
		if(db==null)
			return;
		
		TiMessageParser parser = TiMessageParser.create();
		ArrayList<TiDataRecord> dataRecords =  db.readAll();
		db.close();
		
		TiMessage msg = null;
		if(dataRecords.size()>0){
			try {
				// Only the first record and its first parsed message are used.
				ArrayList<TiMessage> msgs = parser.read(dataRecords.get(0).getByteArray(BYTES));
				if(msgs.size()>0)
					msg = msgs.get(0);
			} catch (TiMessageParseException e) {
				e.printStackTrace();
			}
		}
		if(msg!=null){
			ArrayList<TiHeader> headers = msg.getHeaders();
	        for(TiHeader header:headers){
	        	switch(header.getType()){
	        	case 1:
	        	case 2:
	        	case 3:
	        	case 4:
	        	case 5:
	        	case 6:
	        	case 7:
	        	case 8:
	        		// Header type n fills slot n-1; for example, type 3 goes to devices[2]. Any
	        		// other type is ignored.
	        		devices[header.getType()-1] = header.getString();
	        		break;
	        	default:
	        		break;
	        	}
	        }
		}
	}
	
	public void setDevice(int idx,String device){
		System.err.println("SaveDevice: "+idx+" dev: "+device);
		// idx must be 0 to 7; any other value throws here, before a save is scheduled.
		devices[idx]=device;
		scheduleSave();
	}
	
	public String getDevice(int idx){
		return devices[idx];
	}
	
	/**
	 * Locks the same object as SaveTask's cancel check, so a cancel cannot slip in between that
	 * check and the clearing of pendingSave.
	 */
	private synchronized void scheduleSave(){
		if(pendingSave!=null)
			pendingSave.cancel();
		pendingSave = new SaveTask();
		new Thread(pendingSave).start();
	}
	
	private byte[] buildMessage(){
		TiMessage msg = new TiMessage((byte)1);
		for(int i=0;i<devices.length;i++){
			msg.addHeader(new TiHeader((byte)(i+1), devices[i]));
		}
		return msg.toBytes();
	}

	class SaveTask implements Runnable{
		boolean cancelled = false;
		
		public void cancel(){
			this.cancelled = true;
		}

		@Override
		public void run() {
			try {
				// The two-second wait gives later setDevice calls time to cancel this task. An
				// interrupt is only logged, and the save goes ahead.
				Thread.sleep(2*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			synchronized(DeviceSettings.this){
				if(cancelled)
					return;
				
				// Once this is cleared, a later change starts a new task instead of cancelling
				// this one.
				pendingSave = null;
			}
			
			TiDataBase db = TiDataBase.open(Consts.ROM_PATH, ".padsettings.tdb", dataFields);
			if(db==null)
				return;
			
			ArrayList<TiDataRecord> dataRecords = db.readAll();
			if(dataRecords.size()>0){
				TiDataRecord dataRecord = dataRecords.get(0);
				// buildMessage reads devices at write time, so changes made during the delay are
				// included.
				dataRecord.setValue(BYTES, buildMessage());
				db.update(dataRecord);
			}else{
				db.insert(new Object[]{buildMessage()});
			}
			db.close();
		}
	}
}
