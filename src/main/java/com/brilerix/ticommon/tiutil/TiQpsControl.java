/*
 * Rate gate that counts passing calls under a lock and rejects calls once the count exceeds the
 * limit.
 */
package com.brilerix.ticommon.tiutil;

import java.util.concurrent.TimeUnit;

public class TiQpsControl {
	private int count = 0;
	private final Object lock = new Object();
	private long lastResetTime = System.currentTimeMillis();
	private long period;
	private int limit;

	public TiQpsControl(int limit, int t, TimeUnit tu) {
		this.period = tu.toMillis(t);
		this.limit = limit;
	}

	public boolean isPass() {
		long now = System.currentTimeMillis();
		synchronized (lock) {
			// limit + 1 calls pass before blocking, e.g. limit 2 lets calls 1 to 3 through. Once
			// more than period ms have passed since the last reset, one call resets the count and
			// passes without being counted.
			if (count > limit) {
				if (now - lastResetTime > period) {
					lastResetTime = now;
					count = 0;
					return true;
				} else {
					return false;
				}
			}
			count++;
			return true;
		}
	}
}
