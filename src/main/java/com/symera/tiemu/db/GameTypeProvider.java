/*
 * Caches the server's game type list in gametype.tdb under the app files directory, one serialized
 * GameType per row. init fetches the list from GameHall. On success it deletes the old table,
 * writes the new rows, broadcasts ACTION_GAME_TYPE_UPDATED and calls ModelVersionChecker.updateOK.
 * On failure the old cache and the pending count stay as they were. getGameTypes decodes whatever
 * rows are stored.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.GameType;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class GameTypeProvider {

    /**
     * Unlike DownloadProvider.openDB, this does not catch exceptions, so a failed open reaches the
     * caller.
     */
    private static TiDataBase openDB(){
        TiDataField[] schema=new TiDataField[]{
              TiDataField.createByteArrayField("GAMETYPE", 1000)
        };
        
        return TiDataBase.open(TiEmuApplication.getInstance().getFilesDir()+"/gametype/", "gametype.tdb", schema);
    }
    
    /**
     * Adds whatever getObject returns for each row, in readAll order, without the null check
     * DownloadProvider makes.
     */
    public static ArrayList<GameType> getGameTypes(){
        TiDataBase tdb=openDB();
        ArrayList<TiDataRecord> records=tdb.readAll();
        ArrayList<GameType> gametypes = new ArrayList<GameType>();
        for (TiDataRecord tdr : records) {
            // Column 0 is GAMETYPE, the only field in the schema.
            gametypes.add((GameType)TiObjectConverter.getObject(GameType.class, tdr.getByteArray(0)));
        }
        tdb.close();
        return gametypes;
    }
    
    public static void init(){
        GameHall.getGameTypes(new GetDataCallBack<GameType>() {
            
            @Override
            public void onResultOK() {
                // The whole file is dropped so no row from the previous list survives. This
                // happens only after a successful fetch, so a network failure leaves the old cache
                // readable.
                TiDataBase.deleteDB(TiEmuApplication.getInstance().getFilesDir()+"/gametype/", "gametype.tdb");
                TiDataBase tdb = openDB();
                for (GameType gametype : ret) {
                    tdb.insert(new Object[]{TiObjectConverter.getBytes(gametype)});
                }
                tdb.close();
                Intent intent=new Intent("ACTION_GAME_TYPE_UPDATED");
                LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
                ModelVersionChecker.updateOK();
            }
            
            @Override
            public void onFailed() {
            }
        });
    }
}
