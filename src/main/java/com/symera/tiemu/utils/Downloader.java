/*
 * Resumable HTTP downloads, one per target file path, kept in a static registry that getDownloader
 * fills and that finished or cancelled downloads leave. download() starts a single worker thread
 * that learns the file size, measures the ".dl" partial on disk, requests only the missing byte
 * range, appends it, and posts progress to an optional Handler. Callers steer the worker only
 * through the volatile state field; pause and cancel are requests that the worker acts on between
 * chunks. On completion the partial is renamed to the final path, and every outcome is written
 * back through DownloadProvider.
 */
package com.symera.tiemu.utils;

import android.os.Handler;
import android.os.Message;

import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader {
    /**
     * Message.what tag for every progress message; arg1 carries bytes written so far and arg2 the
     * total size.
     */
    public static final int DOWNLOADER = 2015;

    public static final int MB = 1024 * 1024;
    /**
     * State is INIT until download(); the worker then leaves it at COMPLETED, PAUSE or CANCELED.
     */
    public static final int INIT = 1;
    public static final int DOWNLOADING = 2;
    public static final int PAUSE = 3;
    public static final int COMPLETED = 4;
    public static final int CANCELED = 5;
    /**
     * Keyed by target path. Code that checks or changes both files and registry entries also locks
     * on this map object, so a lookup-and-create cannot interleave with a completion or cancel.
     */
    private static ConcurrentHashMap<String, Downloader> downloaders = new ConcurrentHashMap<>();

    static {
        // Rebuilds the registry from stored downloads: column 0 is the target path, 2 the bytes
        // saved and 3 the serialized GameInfo. A database that cannot be opened gives none.
        ArrayList<TiDataRecord> stored = DownloadProvider.getDownloadings();
        Iterator<TiDataRecord> it = stored == null ? Collections.<TiDataRecord>emptyIterator() : stored.iterator();
        while (it.hasNext()) {
            TiDataRecord record = it.next();
            // The stored GameInfo supplies the URL and size, while column 2 seeds the progress
            // that init() later rechecks against the file on disk.
            GameInfo gameinfo = TiObjectConverter.getObject(GameInfo.class, record.getByteArray(3));
            String path = record.getString(0);
            Downloader downloader = new Downloader(path, gameinfo.fileurl, gameinfo.filesize, record.getInteger(2));
            downloaders.put(path, downloader);
        }
    }

    private int fileSize;
    private int downloadedBytes;
    private String encodedUrl;
    private String filePath;
    private Handler handler;
    /**
     * Volatile because the worker thread reads it while callers of pause() and cancel() write it.
     */
    private volatile int state = INIT;
    /**
     * Non-null while a worker runs; the worker clears it in its finally block so download() can
     * start again.
     */
    Thread downloadThread ;

    private Downloader(String file, String url, int size, int downloaded) {
        try {
            // Only the last path segment is encoded, e.g. ".../files/My Game.zip" becomes
            // ".../files/My+Game.zip", and the next line turns it into "My%20Game.zip". Every Java
            // platform must support UTF-8.
            encodedUrl = url.substring(0, url.lastIndexOf('/') + 1) + URLEncoder.encode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
            encodedUrl = encodedUrl.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.fileSize = size;
        this.filePath = file;
        this.downloadedBytes = downloaded;
    }

    /**
     * Size 0 makes init() ask the server for the content length.
     */
    public Downloader(String file, String url) {
        this(file, url, 0, 0);
    }

    private void init() {
        try {
            // getContentLength() returns -1 when the server gives no length, and the transfer loop
            // treats a negative size as unknown.
            if (fileSize == 0) {
                URL url = new URL(encodedUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                this.fileSize = conn.getContentLength();
                conn.disconnect();
            }
            File file = new File(filePath + ".dl");
            if (!file.exists()) {
                String ph = file.getAbsolutePath();
                // Only the last directory level is created, since mkdir() does not create missing
                // parents.
                String p = ph.substring(0, ph.lastIndexOf('/'));
                File path = new File(p);
                if (!path.exists()) {
                    path.mkdir();
                }
                file.createNewFile();
            }
            // The bytes already on disk, not the stored count, decide where the transfer resumes.
            this.downloadedBytes = (int) file.length();
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = DOWNLOADER;
                msg.arg1 = downloadedBytes;
                msg.arg2 = fileSize;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no worker running, the files are deleted at once; otherwise only the state is set.
     */
    public void cancel() {
        if (state != DOWNLOADING) {
            synchronized (downloaders) {
                deleteFiles();
                state = CANCELED;
                DownloadProvider.updateDownload(filePath, state, downloadedBytes);
            }
        } else {
            // the running download thread cleans up when it sees the state
            state = CANCELED;
        }
    }

    /**
     * Removes both the final and partial files and the registry entry; both callers hold the
     * registry lock.
     */
    private void deleteFiles() {
        File file = new File(filePath);
        if (file.exists())
            file.delete();

        file = new File(filePath + ".dl");
        if (file.exists()) {
            file.delete();
        }
        downloaders.remove(filePath);
    }

    /**
     * Synchronized so that two callers cannot both see no thread and start two workers; returns
     * false when one already runs.
     */
    public synchronized boolean download() {
        if (downloadThread!=null) {
            return false;
        }
        this.state = DOWNLOADING;

        // Recorded before the thread starts, so the stored row shows DOWNLOADING even while init()
        // is still probing.
        DownloadProvider.updateDownload(filePath, state, downloadedBytes);
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                init();
                URL url;
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // A partial that already holds every byte needs no request.
                    if (fileSize > 0 && fileSize == downloadedBytes) {
                        state = COMPLETED;
                        return;
                    }
                    url = new URL(encodedUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    // E.g. 1000 bytes on disk of 5000 gives "bytes=1000-5000".
                    conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-" + fileSize);
                    conn.connect();
                    // A server that ignores the Range header answers 200 with the whole file, which
                    // then replaces the partial instead of following it.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        downloadedBytes = 0;
                    }
                    // Appends when resuming and truncates when starting from zero, including after
                    // a 200 reply.
                    fos = new FileOutputStream(filePath + ".dl", downloadedBytes > 0);
                    is = conn.getInputStream();
                    // An unknown size (-1) is read until the stream ends.
                    while ((fileSize < 0 || fileSize > downloadedBytes) && !(state == CANCELED)) {
                        byte[] buffer = new byte[4096];
                        // read() returns -1 at end of stream; for an unknown size the bytes read
                        // so far then become the total.
                        int offset = is.read(buffer);
                        if (offset < 0) {
                            if (fileSize < 0) {
                                fileSize = downloadedBytes;
                            }
                            break;
                        }
                        fos.write(buffer, 0, offset);
                        downloadedBytes = downloadedBytes + offset;
                        // Locked on this downloader so setHandler() cannot swap the handler while
                        // a message is being sent.
                        synchronized (Downloader.this) {
                            if (handler != null) {
                                Message msg = Message.obtain();
                                msg.what = DOWNLOADER;
                                msg.arg1 = downloadedBytes;
                                msg.arg2 = fileSize;
                                handler.sendMessage(msg);
                            }
                        }
                        // Pause is checked only after a chunk is written, so one more buffer can
                        // land after pause().
                        if (state == PAUSE) {
                            break;
                        }
                        // Setting COMPLETED needs no break: equal sizes already fail the loop
                        // condition.
                        if (fileSize == downloadedBytes) {
                            state = COMPLETED;
                        }
                    }
                    // Reached when the loop ended while still DOWNLOADING, e.g. size 5000 but the
                    // stream ended at 4000, giving PAUSE so a later download() resumes from 4000.
                    if (state == DOWNLOADING) {
                        state = fileSize > 0 && fileSize == downloadedBytes ? COMPLETED : PAUSE;
                    }
                } catch (Exception e) {
                    // Any failure, timeouts included, keeps the partial so it can be resumed.
                    state = PAUSE;
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (state == COMPLETED) {
                        // Rename, record, final progress message and registry removal all happen
                        // under the registry lock so getDownloader never sees a half-finished
                        // completion.
                        synchronized (downloaders) {
                            new File(filePath + ".dl").renameTo(new File(filePath));
                            DownloadProvider.updateDownload(filePath, state, downloadedBytes);
                            synchronized (Downloader.this) {
                                if (handler != null) {
                                    Message msg = Message.obtain();
                                    msg.what = DOWNLOADER;
                                    msg.arg1 = downloadedBytes;
                                    msg.arg2 = fileSize;
                                    handler.sendMessage(msg);
                                }
                            }
                            downloaders.remove(filePath);
                        }
                    } else if (state == CANCELED) {
                        synchronized (downloaders) {
                            deleteFiles();
                        }
                    }
                    // Runs for every outcome, so a completed download is written twice.
                    DownloadProvider.updateDownload(filePath, state, downloadedBytes);
                    downloadThread = null;
                }
            }
        });
        downloadThread.start() ;
        return true;
    }

    /**
     * Only a request; the worker stops after its current chunk, and other states are left
     * unchanged.
     */
    public void pause() {
        if (state == DOWNLOADING) {
            state = PAUSE;
        }
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Drops pending progress messages from the old handler, detaches the new one from any other
     * downloader, then sends current progress at once if the size is known.
     */
    public void setHandler(Handler handler) {
        synchronized (this) {
            if (null != this.handler)
                this.handler.removeMessages(DOWNLOADER);
            this.handler = handler;
            if (null == this.handler)
                return;
            // a handler only follows one downloader at a time
            Iterator<Downloader> it = downloaders.values().iterator();
            while (it.hasNext()) {
                Downloader downloader = it.next();
                if (downloader != this && downloader.handler == this.handler) {
                    // The recursive call with null only clears the handler and returns early, so
                    // it cannot loop.
                    downloader.setHandler(null);
                }
            }
            if (fileSize > 0) {
                Message msg = Message.obtain();
                msg.what = DOWNLOADER;
                msg.arg1 = downloadedBytes;
                msg.arg2 = fileSize;
                this.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Sizes below 1 MB show in KB, others (negatives included) in MB, e.g. 1536 gives "1.50KB" and
     * 3145728 gives "3.00MB", with the decimal sign of the default locale.
     */
    public static String getStringSize(int size) {
        String ret = "";
        if (size >= 0 && size < MB) {
            ret = String.format(Locale.getDefault(), "%1$.2fKB", (float) size / 1024);
        } else {
            ret = String.format(Locale.getDefault(), "%1$.2fMB", (float) size / MB);
        }
        return ret;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the registered downloader for the path if one exists. Otherwise any finished file is
     * deleted, progress starts from the partial's length, and a DOWNLOADING row is inserted even
     * though the new instance is still INIT until download() is called.
     */
    public static Downloader getDownloader(String file, GameInfo gameinfo) {
        synchronized (downloaders) {
            Downloader downloader = downloaders.get(file);
            if (downloader != null) {
                return downloader;
            }
            File result = new File(file);
            if (result.exists())
                result.delete();
            result = new File(file + ".dl");
            if (!result.exists()) {
                downloader = new Downloader(file, gameinfo.fileurl, gameinfo.filesize, 0);
                DownloadProvider.insertDownload(file, DOWNLOADING, 0, gameinfo);
            } else {
                downloader = new Downloader(file, gameinfo.fileurl, gameinfo.filesize, (int) result.length());
                DownloadProvider.insertDownload(file, DOWNLOADING, (int) result.length(), gameinfo);
            }
            downloaders.put(file, downloader);
            return downloader;
        }
    }
}
