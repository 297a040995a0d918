/*
 * Checks that the cleaner thread disposes of an object left idle, keeps one alive while keepAlive
 * keeps being called, and disposes of that one too once the calls stop.
 */
package com.brilerix.ticommon.ticleaner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;

import org.junit.Test;

public class TiCleanerThreadTest {

	static class Item extends TiCleanerObject {
		volatile boolean disposed;

		Item(TiCleanerThread cleaner) {
			super(cleaner);
		}

		protected boolean onDispose() {
			disposed = true;
			return true;
		}
	}

	@Test
	public void expiresIdleObjectAndKeepsKickedOne() throws Exception {
		TiTracer.initialize(TiTraceLevel.Warn);
		TiCleanerThread cleaner = new TiCleanerThread(1);
		cleaner.start();
		Item idle = new Item(cleaner);
		Item kicked = new Item(cleaner);
		// Six kicks 300 ms apart give 1.8 s, long enough for the idle item to expire, while the
		// kicked one never goes 300 ms without a kick.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(300);
			kicked.keepAlive();
		}
		assertTrue(idle.disposed);
		assertFalse(kicked.disposed);
		// A further 1.6 s with no kicks lets the kicked item expire too.
		Thread.sleep(1600);
		assertTrue(kicked.disposed);
	}
}
