/*
 * Appends trace messages to one log file per day, stored in a year-month folder beneath TiTracer's
 * log root and service name. Each write compares the current date with the date of the open file;
 * on a change it closes the old channel and opens the new day's file in append mode. If that first
 * open fails, it creates the missing folders and file and tries once more. Messages are then
 * written as UTF-8 through the file channel.
 */
package com.brilerix.ticommon.titrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

class DailyFileTraceOutput implements TiTracerInterface {

    private FileOutputStream fos;
    private FileChannel fileChannel;

    /**
     * Both dates start empty, so the first write always opens a file.
     */
    String today = "";
    String fileDate = "";

    /**
     * Synchronized so the date check, the file swap and the write happen as one step across
     * threads.
     */
    @Override
    synchronized public void write(TiTraceLevel level, StringBuilder messages) {
        /* 1.현재 날짜 확인 */
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        /* 2.파일 이름 작업 */
        if(!fileDate.equals(today)) {
            // Set before the open is tried, so later writes on the same day skip reopening even if
            // this open fails.
            fileDate = today;
            /* 2-1. fos 닫기 */
            if (fileChannel != null && fileChannel.isOpen()) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            /* 2-2. 년-월 디렉터리 경로 */
            String logPath  = new SimpleDateFormat("yyyy-MM/").format(new Date());
            logPath = TiTracer._logFileURL + TiTracer._serviceName + "/" + logPath;
            /* 2-3. 일 파일 경로 */
            File logFile = new File(logPath + fileDate + ".log");
            File logDir = new File(logPath);
            /* 2-4. 파일 fos 초기화 */
            try {
                System.out.println(logFile);
                fos = new FileOutputStream(logFile, true);
                fileChannel = fos.getChannel();
            } catch (FileNotFoundException e1) {
                // mkdirs creates every missing parent, including the service folder.
                if (!logDir.exists() && !logDir.isDirectory()) {
                    try {
                        logDir.mkdirs();
                    } catch(Exception e2) {
                        if (logDir != null)
                            System.out.println(logDir.toString());
                        e2.printStackTrace();
                        return;
                    }
                }
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                        fos = new FileOutputStream(logFile, true);
                        fileChannel = fos.getChannel();
                    } catch (IOException e3) {
                        if (logFile != null)
                            System.out.println(logFile.toString());
                        e3.printStackTrace();
                        return;
                    }
                }
            }
        }

        try {
            // Null only when no file has been opened yet.
            if (fileChannel != null)
                fileChannel.write(ByteBuffer.wrap(messages.toString().getBytes("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
