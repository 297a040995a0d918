package com.brilerix.ticommon.init;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;

/**
 * Start-up of the library: tracing to the console and the transaction cleaner of expire seconds.
 */
public class TiCommon {

	public static void initialize(TiTraceLevel level, int expire) {
		TiTracer.initialize(level);
		TiTransaction.initialize(expire);
	}

}
