/*
 * Daemon thread that disposes TiCleanerObjects whose idle time exceeds expireTime. It sleeps until
 * the head of its list is due, capping each wait at expireTime, then disposes that head if it is
 * still expired. add, remove and alive synchronize on the thread itself, the same monitor it waits
 * on.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

public class TiCleanerThread extends Thread {
	private static final TiTracer tracer = TiTracer.create(TiCleanerThread.class);
	private TiLinkedList<TiCleanerObject> objects;
	private long expireTime = 60 * 1000;
	private long nextWait = 0;

	public TiCleanerThread(int expireInSeconds) {
		this.setDaemon(true);
		nextWait = 0;
		this.expireTime = expireInSeconds * 1000;
		objects = new TiLinkedList<TiCleanerObject>();
	}

	public synchronized void add(TiCleanerObject obj) {
		obj.setNode(objects.put(obj));
	}

	protected synchronized void remove(TiLinkedNode<TiCleanerObject> node) {
		objects.remove(node);
	}

	public synchronized void alive(TiCleanerObject obj) {
		obj.update();
		objects.kick(obj.getNode());
	}

	public void run() {
		while (true) {
			TiLinkedNode<TiCleanerObject> first = objects.getFirst();
			if (first != null) {
				nextWait = first.object().expiredRemain(expireTime);
				// A head whose lastUpdate lies in the future reports more than expireTime
				// remaining, so the wait is capped.
				if (nextWait > expireTime) {
					nextWait = expireTime;
				}

				if (nextWait > 0) {
					synchronized (this) {
						try {
							// The extra millisecond makes the head's elapsed time strictly exceed
							// expireTime on waking, which isExpired requires.
							this.wait(nextWait + 1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					TiLinkedNode<TiCleanerObject> fst;
					synchronized (this) {
						// Re-reads the head under the lock, since it may have been removed or
						// refreshed during the wait.
						fst = objects.getFirst();
					}
					// A head that is not yet expired is skipped, and the loop computes a fresh
					// wait.
					if (fst != null && fst.object().isExpired(expireTime)) {
						try {
							boolean expire = fst.object().dispose();
							if (tracer.DebugAvailable()) {
								if (expire) {
									tracer.Debug(fst.object().toString() + " is EXPIRED.[EXPIRED]");
								} else {
									tracer.Debug(fst.object().toString() + " is RELIVED.[RELIVED]");
								}
							}
						} catch (Exception e) {
							tracer.Warn(e);
						}
					}
				}

			} else {
				synchronized (this) {
					try {
						this.wait(expireTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The notify wakes the thread so that its current wait is recomputed with the new period.
	 */
	public void updateExpireDateTime(int expireInSeconds) {
		this.expireTime = expireInSeconds * 1000;
		synchronized (this) {
			notify();
		}
	}

	public String report() {
		return new StringBuffer().append("Cleanner Objects Count: ").append(objects.length()).toString();
	}

}
