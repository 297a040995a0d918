/*
 * Runs every registered TiWorkSession on one daemon thread at about 30 ticks per second. addWork
 * needs initialize to have run first, and it queues items into pendingWorks from any thread. Each
 * tick moves the queued items into activeWorks and runs them. An item goes back into the queue for
 * the next tick unless it reports isStop; a stopped item gets onStopWork and is dropped.
 */
package com.symera.tiemu.emuhelper;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.LinkedList;

public class TiThreadSession extends Thread {
    private static final TiTracer tracer =
          TiTracer.create(TiThreadSession.class);
    private static TiThreadSession instance;
    private LinkedList<TiWorkSession> pendingWorks;
    private LinkedList<TiWorkSession> activeWorks;
    private int frameOffset;
    private long nextFrameTime;
    private long sleepMillis;
    private TiWorkSession currentWork;

    public static void initialize() {
        instance = new TiThreadSession(0);
        instance.setPriority(10);
        instance.setDaemon(true);
        instance.start();
    }

    public TiThreadSession(int id) {
        this.frameOffset = id;
        this.activeWorks = new LinkedList();
        this.pendingWorks = new LinkedList();
    }

    public static synchronized void addWork(TiWorkSession work) {
        instance.add(work);
    }

    public void add(TiWorkSession work) {
        synchronized (this.pendingWorks) {
            this.pendingWorks.add(work);
        }
    }

    public void run() {
        this.nextFrameTime = System.currentTimeMillis();
        // The first tick lands on the next whole second plus frameOffset sixtieths of a second;
        // with offset 0, a start at 12345 ms gives 13000.
        this.nextFrameTime =
              (this.nextFrameTime
                    - this.nextFrameTime % 1000L
                    + 1000L
                    + 1000 * this.frameOffset / 60);
        try {
            this.sleepMillis = (this.nextFrameTime - System.currentTimeMillis());
            if (this.sleepMillis > 0L) {
                Thread.sleep(this.sleepMillis);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int offsetCheckingCount = 0;
        for (; ; ) {
            // Ticks every 34 ms, pulled 2 ms earlier on every third tick.
            this.sleepMillis = (34L - (System.currentTimeMillis() - this.nextFrameTime));
            if (this.sleepMillis > 0L) {
                try {
                    Thread.sleep(this.sleepMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.nextFrameTime += 34L;
            offsetCheckingCount++;
            if (offsetCheckingCount > 2) {
                offsetCheckingCount = 0;
                this.nextFrameTime -= 2L;
            }
            try {
                this.currentWork = null;
                synchronized (this.pendingWorks) {
                    do {
                        this.currentWork = ((TiWorkSession) this.pendingWorks.poll());
                        if (this.currentWork != null) {
                            this.activeWorks.add(this.currentWork);
                        }
                    } while (this.currentWork != null);
                }
                // If a work item throws, the tick ends there: that item is not requeued, and the
                // items still in activeWorks run on the next tick, ahead of newly queued ones.
                while ((this.currentWork = this.activeWorks.poll()) != null) {
                    if (this.currentWork.isStop()) {
                        this.currentWork.onStopWork();
                    } else {
                        this.currentWork.work();

                        synchronized (this.pendingWorks) {
                            this.pendingWorks.add(this.currentWork);
                        }
                    }
                }
            } catch (Exception e) {
                if (tracer.InfoAvailable()) {
                    tracer.Info(e);
                }
            }
        }
    }
}
