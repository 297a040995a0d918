/*
 * Caches the server's platform list in platform.tdb under the app files directory, one serialized
 * Platform per row. init fetches the list from GameHall. On success it deletes the old table,
 * writes the new rows, broadcasts ACTION_PLATFORM_UPDATED and calls ModelVersionChecker.updateOK.
 * On failure the old cache and the pending count stay as they were. getPlatforms decodes whatever
 * rows are stored.
 */
package com.symera.tiemu.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.datamodel.Platform;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataBase;
import com.brilerix.tidatabase.TiDataField;
import com.brilerix.tidatabase.TiDataRecord;

import java.util.ArrayList;

public class PlatformProvider {

    /**
     * Unlike DownloadProvider.openDB, this does not catch exceptions, so a failed open reaches the
     * caller.
     */
    private static TiDataBase openDB(){
        TiDataField[] schema=new TiDataField[]{
              TiDataField.createByteArrayField("PLATFORM", 1000)
        };
        
        return TiDataBase.open(TiEmuApplication.getInstance().getFilesDir()+"/platform/", "platform.tdb", schema);
    }
    
    /**
     * Adds whatever getObject returns for each row, in readAll order, without the null check
     * DownloadProvider makes.
     */
    public static ArrayList<Platform> getPlatforms(){
        TiDataBase tdb=openDB();
        ArrayList<TiDataRecord> records=tdb.readAll();
        ArrayList<Platform> platforms = new ArrayList<Platform>();
        for (TiDataRecord tdr : records) {
            // Column 0 is PLATFORM, the only field in the schema.
            platforms.add((Platform)TiObjectConverter.getObject(Platform.class, tdr.getByteArray(0)));
        }
        tdb.close();
        return platforms;
    }
    
    public static void init(){
        GameHall.getPlatforms(new GetDataCallBack<Platform>() {
            
            @Override
            public void onResultOK() {
                // The whole file is dropped so no row from the previous list survives. This
                // happens only after a successful fetch, so a network failure leaves the old cache
                // readable.
                TiDataBase.deleteDB(TiEmuApplication.getInstance().getFilesDir()+"/platform/", "platform.tdb");
                TiDataBase tdb = openDB();
                for (Platform platform : ret) {
                    tdb.insert(new Object[]{TiObjectConverter.getBytes(platform)});
                }
                tdb.close();
                Intent intent=new Intent("ACTION_PLATFORM_UPDATED");
                LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
                ModelVersionChecker.updateOK();
            }
            
            @Override
            public void onFailed() {
            }
        });
    }
}
