/*
 * Stores received TiMessage objects in message.tdb as rows of sender, receiver, type byte, time
 * and description bytes, each read from a numbered message header. Saving records the latest
 * message time on SymeraUser, sets its new-message flag and broadcasts ACTION_NEWMESSAGE. The
 * other methods read, update, delete or wipe rows without broadcasting. Each call opens and closes
 * the table itself.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class MessageProvider {

    /**
     * These are column indexes in the order openDB declares its fields.
     */
    public static final int FROM=0;
    public static final int TO=1;
    public static final int TYPE=2;
    public static final int TIME=3;
    public static final int DESC=4;
    
    /** 消息已阅读掩码 */
    public static final byte READMASK=0x10;

    private static TiDataBase openDB(){
        TiDataField[] fields=new TiDataField[]{
                TiDataField.createLongField("FROM"),
                TiDataField.createLongField("TO"),
                TiDataField.createByteField("TYPE"),
                TiDataField.createLongField("TIME"),
                TiDataField.createByteArrayField("DESC", 1024)
        };
        return TiDataBase.open(TiEmuApplication.getInstance().getFilesDir()+"/message/", "message.tdb", fields);
    }
    
    public static void saveMessage(TiMessage msg){
        TiDataBase tdb=openDB();
        // Headers 1, 2, 11, 8 and 10 give from, to, type, time and desc. The type int is narrowed
        // to a byte, so 300 would be stored as 44.
        long from=msg.getHeader((byte)1).getLong();
        long to=msg.getHeader((byte)2).getLong();
        byte type=(byte)msg.getHeader((byte)11).getInt();
        long time=msg.getHeader((byte)8).getLong();
        byte[] desc=msg.getHeader((byte)10).getValue();
        tdb.insert(from, to, type, time, desc);
        tdb.close();
        // The last message time is set to this message's time even when it is older than a time
        // stored before.
        SymeraUser.getInstance().setLastMsgTime(time);
        
        SymeraUser.getInstance().setHasNewMessage(true);
        Intent intent=new Intent("ACTION_NEWMESSAGE");
        LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
    }
    
    /**
     * Opens the table once for the whole list. An empty list inserts nothing and leaves the time,
     * flag and broadcast untouched.
     */
    public static void saveMessageArray(ArrayList<TiMessage> msgs){
        TiDataBase tdb=openDB();
        TiMessage lastMsg=null;
        long reallast=0;
        for (TiMessage msg : msgs) {
            lastMsg=msg;
            long from=msg.getHeader((byte)1).getLong();
            long to=msg.getHeader((byte)2).getLong();
            byte type=(byte)msg.getHeader((byte)11).getInt();
            long time=msg.getHeader((byte)8).getLong();
            byte[] desc=msg.getHeader((byte)10).getValue();
            tdb.insert(from, to, type, time, desc);
            // reallast ends as the time of the last message in list order, not the largest: times
            // 5, 9, 7 store 7.
            reallast=time;
        }
        tdb.close();
        
        if (lastMsg!=null){
            SymeraUser.getInstance().setLastMsgTime(reallast);
            SymeraUser.getInstance().setHasNewMessage(true);
            Intent intent=new Intent("ACTION_NEWMESSAGE");
            LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
        }
    }
    
    /**
     * Reads the stored row with the same id and copies only its TYPE byte from tdr; any other
     * column changed in tdr is not written.
     */
    public static void update(TiDataRecord tdr){
        TiDataBase tdb=openDB();
        TiDataRecord t=tdb.readRecord(tdr.getId());
        t.setValue(TYPE, tdr.getByte(TYPE));
        tdb.update(t);
        tdb.close();
    }
    
    public static void clearMessage(){
        // Deletes the whole file and sends no broadcast.
        TiDataBase.deleteDB(TiEmuApplication.getInstance().getFilesDir()+"/message/", "message.tdb");
    }
    
    /**
     * Deletes every row whose TIME equals time, so two messages with the same timestamp are
     * removed together.
     */
    public static void deleteMesssage(long time){
        TiDataBase tdb=openDB();
        ArrayList<TiDataRecord> records=tdb.find(TIME, time);
        for (TiDataRecord tdr : records) {
            tdb.delete(tdr);
        }
        tdb.close();
        
    }
    
    public static ArrayList<TiDataRecord> getAllMessages(){
        TiDataBase tdb=openDB();
        // The records are returned after the table is closed.
        ArrayList<TiDataRecord> records=tdb.readAllDesc();
        tdb.close();
        return records;
    }
}
