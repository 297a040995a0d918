/*
 * Keeps a table of game downloads in ".download.tdb" under Consts.ROM_PATH, with one row per local
 * file path holding a state code, the bytes downloaded and the serialized GameInfo. Each method
 * opens the table, does its work and closes it before returning, so no handle is shared between
 * calls. The methods that write or delete rows broadcast ACTION_DOWNLOAD_CHANGED through
 * LocalBroadcastManager afterwards. State 4 marks a finished download and state 5 removes the row.
 * updateAll refreshes the stored GameInfo of every row from GameHall, one request at a time, and
 * then reports to ModelVersionChecker.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadProvider {
    /**
     * These are column indexes into the schema built in openDB, and must keep its field order.
     */
    public static final int LOCALURL = 0;
    public static final int DOWNLOADSTATE = 1;
    public static final int DOWNLOADEDSIZE = 2;
    public static final int GAMEINFO = 3;

    /**
     * Any exception from the open is swallowed and turned into null, so every caller checks for
     * null first.
     */
    private static TiDataBase openDB() {
        try {
            // The field order here also fixes the argument order for tdb.insert.
            TiDataField[] schema = new TiDataField[] {
                    TiDataField.createStringField("LOCALURL", 256),
                    TiDataField.createIntField("DOWNLOADSTATE"),
                    TiDataField.createIntField("DOWNLOADEDSIZE"),
                    TiDataField.createByteArrayField("GAMEINFO", 1024) };
            return TiDataBase.open(Consts.ROM_PATH, ".download.tdb", schema);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps one row per localurl by deleting any existing rows for that path before inserting. A
     * null gameinfo closes the table and returns without writing or broadcasting.
     */
    public static void insertDownload(String localurl, int downloadstate,
            int downloadedsize, GameInfo gameinfo) {
        TiDataBase tdb = openDB();
        if (tdb == null){
            return;
        }
        if (gameinfo==null){
            tdb.close();
            return;
        }
        ArrayList<TiDataRecord> tdrs = tdb.readAll();
        for (TiDataRecord tdr : tdrs) {
            if (tdr.getString(LOCALURL).equals(localurl)){
                tdb.delete(tdr);
            }
        }

        // The caller's GameInfo is shortened in place: a 150-character description is cut to its
        // first 100 characters before it is serialized.
        if (gameinfo.description!=null && gameinfo.description.length()>100){
            gameinfo.description=gameinfo.description.substring(0, 100);
        }
        tdb.insert(localurl, downloadstate, downloadedsize,
                TiObjectConverter.getBytes(gameinfo));
        tdb.close();
        
        Intent intent = new Intent("ACTION_DOWNLOAD_CHANGED");
        LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
    }

    public static void updateDownload(String localurl, int downloadstate,
            int downloadedsize) {
        // state 5 drops the entry
        if (downloadstate==5){
            removeDownload(localurl);
        }
        else{
            // Only rows that already exist for localurl change, and none is inserted. The
            // broadcast is still sent when no row matched.
            TiDataBase tdb = openDB();
            if (tdb == null){
                return;
            }
            ArrayList<TiDataRecord> tdrs = tdb.find(LOCALURL, localurl);
            for (TiDataRecord tdr : tdrs) {
                tdr.setValue(DOWNLOADSTATE, downloadstate);
                tdr.setValue(DOWNLOADEDSIZE, downloadedsize);
                tdb.update(tdr);
            }
            tdb.close();
            
            Intent intent = new Intent("ACTION_DOWNLOAD_CHANGED");
            LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Returns the rows not in state 4, in readAllDesc order. For example, rows in states 1, 4 and
     * 2 yield the rows in states 1 and 2. A row whose GameInfo bytes do not convert is deleted
     * from the table as well as dropped from the list. Returns null when the table cannot be
     * opened.
     */
    public static ArrayList<TiDataRecord> getDownloadings() {
        TiDataBase tdb = openDB();
        if (tdb == null){
            return null;
        }
        ArrayList<TiDataRecord> records = tdb.readAllDesc();
        for (Iterator<TiDataRecord> it = records.iterator(); it.hasNext();) {
            TiDataRecord record = it.next();
            int downloadstate=record.getInteger(DOWNLOADSTATE);
            GameInfo gameinfo = (GameInfo) TiObjectConverter.getObject(
                    GameInfo.class, record.getByteArray(GAMEINFO));
            if (gameinfo == null){
                tdb.delete(record);
            }
            // state 4 means finished
            if (downloadstate==4 || gameinfo==null){
                it.remove();
            }
        }
        tdb.close();
        return records;
    }
    
    /**
     * Keeps a row only if it is in state 4 and its file exists with exactly gameinfo.filesize
     * bytes. A finished row whose file is now shorter leaves the list but stays in the table,
     * since nothing is deleted here.
     */
    public static ArrayList<TiDataRecord> getDownloadeds() {
        TiDataBase tdb = openDB();
        if (tdb == null){
            return null;
        }
        ArrayList<TiDataRecord> records = tdb.readAllDesc();
        for (Iterator<TiDataRecord> it = records.iterator(); it.hasNext();) {
            TiDataRecord record = it.next();
            GameInfo gameinfo = (GameInfo) TiObjectConverter.getObject(
                    GameInfo.class, record.getByteArray(GAMEINFO));
            if (record.getInteger(DOWNLOADSTATE) == 4 && gameinfo != null) {
                File file = new File(record.getString(LOCALURL));
                if (!file.exists() || file.length() != gameinfo.filesize) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
        tdb.close();
        return records;
    }
    
    /**
     * Filters finished rows by gameinfo.platformtype. Unlike the overload above, it does not check
     * the file on disk.
     */
    public static ArrayList<TiDataRecord> getDownloadeds(int platformtype) {
        TiDataBase tdb = openDB();
        if (tdb == null){
            return null;
        }
        ArrayList<TiDataRecord> records = tdb.readAllDesc();
        for (Iterator<TiDataRecord> it = records.iterator(); it.hasNext();) {
            TiDataRecord record = it.next();
            GameInfo gameinfo = (GameInfo) TiObjectConverter.getObject(
                    GameInfo.class, record.getByteArray(GAMEINFO));
            // Matching rows fall through the empty branch and stay in the list; all other rows are
            // removed.
            if (gameinfo != null && record.getInteger(DOWNLOADSTATE) == 4
                    && gameinfo.platformtype == platformtype) {
            } else {
                it.remove();
            }
        }
        tdb.close();
        return records;
    }

    /**
     * Deletes every row for localurl and broadcasts even when none matched.
     */
    public static void removeDownload(String localurl) {
        TiDataBase tdb = openDB();
        if (tdb == null){
            return;
        }
        for (TiDataRecord tdr : tdb.find(LOCALURL, localurl)) {
            tdb.delete(tdr);
        }
        tdb.close();
        Intent intent = new Intent("ACTION_DOWNLOAD_CHANGED");
        LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
    }
    
    /**
     * Returns true when the file exists with gameinfo.filesize bytes, and adds a state-4 row for
     * it if none exists yet. A file of the wrong size is deleted and the method returns false.
     * gameinfo is read only after the file is found, and an unopenable table still gives true.
     */
    public static boolean checkData(String localurl,GameInfo gameinfo){
        File file = new File(localurl);
        if (file.exists()){
            if (file.length()==gameinfo.filesize){
                TiDataBase tdb = openDB();
                if (tdb == null){
                    return true;
                }
                ArrayList<TiDataRecord> tdrs = tdb.find(LOCALURL, localurl);
                if (tdrs.size()==0){
                    if (gameinfo.description!=null && gameinfo.description.length()>100){
                        gameinfo.description=gameinfo.description.substring(0, 100);
                    }
                    // The inserted row records the full filesize as its downloaded size.
                    tdb.insert(localurl, 4, gameinfo.filesize,
                            TiObjectConverter.getBytes(gameinfo));
                }
                tdb.close();
                return true;
            }
            else{
                file.delete();
                return false;
            }
        }
        return false;
    }
    
    /**
     * Runs on a new thread so the network requests and waits happen off the caller's thread. Rows
     * are refreshed strictly one after another.
     */
    public static void updateAll(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TiDataBase tdb = openDB();
                if (tdb == null){
                    return;
                }
                ArrayList<TiDataRecord> records = tdb.readAll();
                for (final TiDataRecord record : records) {
                    final GameInfo gameinfo = (GameInfo) TiObjectConverter.getObject(GameInfo.class, record.getByteArray(GAMEINFO));
                    if (gameinfo == null){
                        continue;
                    }
                    // The request is made while holding the class monitor, so a callback on
                    // another thread cannot enter its synchronized notify until wait() below
                    // releases the monitor, and the notify cannot arrive before the wait.
                    synchronized(DownloadProvider.class){
                        GameHall.getGameInfoByGameId(gameinfo.gameid, new GetDataCallBack<GameInfo>() {
                            
                            @Override
                            public void onResultOK() {
                                // Only the first returned GameInfo is stored; an empty result
                                // leaves the row unchanged. tdb is still open here because the
                                // loop is blocked in wait().
                                if (ret.size()>0){
                                    GameInfo g= ret.get(0);
                                    record.setValue(GAMEINFO, TiObjectConverter.getBytes(g));
                                    tdb.update(record);
                                }
                                synchronized(DownloadProvider.class){
                                    DownloadProvider.class.notify();
                                }
                            }
                            
                            @Override
                            public void onFailed() {
                                synchronized(DownloadProvider.class){
                                    DownloadProvider.class.notify();
                                }
                            }
                        });
                        try {
                            DownloadProvider.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                tdb.close();
                // This counts as one finished refresh toward ModelVersionChecker's pending count.
                ModelVersionChecker.updateOK();
            }
        }).start();
        
    }

}
