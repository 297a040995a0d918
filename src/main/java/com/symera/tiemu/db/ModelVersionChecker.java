/*
 * Compares a locally saved ModelVersion with the server's and re-fetches each cached data set
 * whose version number differs. Every refresh started increments pendingUpdateCount, and each
 * provider calls updateOK when it finishes. When the count falls back to zero, the remote version
 * is written to model.version, so the next check skips data sets that are current. check runs at
 * most once per process.
 */
package com.symera.tiemu.db;

import android.os.Handler;

import com.symera.tiemu.datamodel.ModelVersion;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.network.GameHall;
import com.symera.tiemu.network.GetDataCallBack;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ModelVersionChecker {

    /**
     * This is resolved when the class loads, so TiEmuApplication must already have its instance by
     * then.
     */
    private static final String versionFilePath = TiEmuApplication.getInstance().getFilesDir() + "/model.version";
    private static ModelVersion localVersion;
    private static ModelVersion remoteVersion;
    private static boolean initialized;
    /**
     * new Handler() binds to the Looper of the thread that loads this class, so that thread must
     * have a Looper, and updateOK's work runs on it.
     */
    private static Handler _handler=new Handler();
    private static AtomicInteger pendingUpdateCount;
    
    public static void check(){
        // initialized is set before the request is made, so later calls return at once even if the
        // first request failed.
        if (initialized){
            return;
        }
        pendingUpdateCount=new AtomicInteger(0);
        initialized=true;
        localVersion = TiFileUtils.loadObjectFromFile(ModelVersion.class, versionFilePath);
        // A missing or unreadable file gives a fresh ModelVersion, so any remote field that
        // differs from its default triggers that refresh.
        if (localVersion == null){
            localVersion=new ModelVersion();
        }
        GameHall.getModelVersion(new GetDataCallBack<ModelVersion>() {
            @Override
            public void onResultOK() {
                remoteVersion = ret.get(0);
                // A game version change starts three refreshes. If only gameversion differs, the
                // count reaches 3 and the file is saved after the third updateOK.
                if (localVersion.gameversion != remoteVersion.gameversion){
                    // Each increment comes before its init call, so an early updateOK cannot bring
                    // the count to zero while later refreshes are still uncounted.
                    pendingUpdateCount.incrementAndGet();
                    DownloadProvider.updateAll();
                    
                    pendingUpdateCount.incrementAndGet();
                    SubjectDataProvider.init();
                    
                    pendingUpdateCount.incrementAndGet();
                    RecommendGameProvider.init();
                }
                
                if (localVersion.subjectversion != remoteVersion.subjectversion){
                    pendingUpdateCount.incrementAndGet();
                    SubjectProvider.init();
                }
                
                if (localVersion.gametypeversion != remoteVersion.gametypeversion){
                    pendingUpdateCount.incrementAndGet();
                    GameTypeProvider.init();
                }
                
                if (localVersion.platformversion != remoteVersion.platformversion){
                    pendingUpdateCount.incrementAndGet();
                    PlatformProvider.init();
                }
                
                // The gameversion test avoids a second RecommendGameProvider.init: when both
                // versions differ, the game branch above has already started and counted it.
                if (localVersion.recommendversion != remoteVersion.recommendversion
                        && localVersion.gameversion==remoteVersion.gameversion){
                    pendingUpdateCount.incrementAndGet();
                    RecommendGameProvider.init();
                }
                
                if (localVersion.sharecontentversion != remoteVersion.sharecontentversion){
                    pendingUpdateCount.incrementAndGet();
                    ShareContentProvider.init();
                }
            }
            
            @Override
            public void onFailed() {
                TiEmuApplication.getInstance().toast("Version check failed, please check your network");
            }
        });
    }
    
    /**
     * The decrement runs one second later on _handler's thread. The remote version is saved only
     * when it brings the count to zero, so a refresh that never calls updateOK keeps model.version
     * unchanged and the next launch checks again.
     */
    public static void updateOK(){
        _handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (pendingUpdateCount.decrementAndGet()==0){
                    TiFileUtils.saveObjectToFile(remoteVersion, versionFilePath);
                }
            }
        }, 1000);
    }
}
