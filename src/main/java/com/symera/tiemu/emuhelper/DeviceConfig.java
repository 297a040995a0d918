/*
 * Keeps eight device strings that are loaded once from a one-field byte-array database and saved
 * back after a delay. The singleton constructor parses the first record's bytes as a message and
 * copies headers of types 1 to 8 into slots 0 to 7. Each setDevice call cancels any pending save
 * and starts a thread that waits two seconds before writing. A saver that is replaced before its
 * wait ends does not write. The saver updates the first record, or inserts one if the database is
 * empty.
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

class DeviceConfig{
	private String[] devices;
	private static DeviceConfig instance;	
	private static TiDataField[] fields;
	private static int dataIndex = 0;
	private static DeviceSaver pendingSave;
	
	static synchronized DeviceConfig getInstance(){
		if(instance == null){ instance = new DeviceConfig(); }
		return instance;
	}
	
	private DeviceConfig(){
		devices = new String[8];
		for(int i=0; i < devices.length;i++) devices[i] = "";
		
		fields = new TiDataField[1];
		// dataIndex is 0, so the single field is column 0, which the saver writes directly.
		fields[dataIndex] = TiDataField.createByteArrayField("Bytes", 32768);
		
		TiDataBase tdb = TiDataBase.open(Consts.ROM_PATH, ".padsettings.tdb",fields);
		if(tdb != null){
			TiMessageParser parser = TiMessageParser.create();
			ArrayList<TiDataRecord> list = tdb.readAll();
			tdb.close();
			
			TiMessage msg = null;
			if(list.size() > 0){
				try {
					ArrayList<TiMessage> msgList = parser.read(list.get(0).getByteArray(dataIndex));
					if(msgList.size() > 0) msg = msgList.get(0);
				} catch (TiMessageParseException e) { e.printStackTrace(); }
			}
			
			if(msg != null){
				for(TiHeader h : msg.getHeaders()){
					switch(h.getType()){
						case 1: case 2: case 3: case 4:
						case 5: case 6: case 7: case 8:
							// Header type n fills slot n-1, so type 1 goes to devices[0]; other
							// types are ignored.
							devices[h.getType()-1] = h.getString(); break;
					}
				}
			}
		}
	} 
	
	public void setDevice(int id, String dev){	
		System.err.println("SaveDevice: " + id + " dev: " + dev);
		// The id must be 0 to 7; otherwise the array store throws before any save is scheduled.
		devices[id] = dev;
		scheduleSave();
	}
	
	public String getDevice(int id){ return devices[id]; } 
	
	private synchronized void scheduleSave(){
		if(pendingSave != null){ pendingSave.cancel(); }
		pendingSave = new DeviceSaver();
		new Thread(pendingSave).start();
	}
	
	private byte[] toMessageBytes(){
		TiMessage msg = new TiMessage((byte)1);
		for(int i=0; i < devices.length; i++) 
			msg.addHeader(new TiHeader((byte) (i + 1),devices[i]));
		return msg.toBytes();
	}
	
	class DeviceSaver implements Runnable{
		boolean cancelled = false;
		public void cancel(){ cancelled = true; }
		public void run(){
			try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
			boolean proceed;
			// This uses the same lock as scheduleSave, so a cancel cannot interleave with this
			// check; clearing pendingSave records that no save is pending.
			synchronized(DeviceConfig.this){
				proceed = !cancelled;
				if(proceed) pendingSave = null;
			}
			if(proceed){
				TiDataBase tdb = TiDataBase.open(Consts.ROM_PATH, ".padsettings.tdb",fields);
				if(tdb != null){				
					ArrayList<TiDataRecord> list = tdb.readAll();
					if(list.size() > 0){
						TiDataRecord record = list.get(0);
						record.setValue(0, toMessageBytes());
						tdb.update(record);
					}else{
						tdb.insert(new Object[]{toMessageBytes()});
					}
					tdb.close();
				}	
			}
		}
	}
}
