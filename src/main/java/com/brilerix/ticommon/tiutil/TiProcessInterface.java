/*
 * Callback run for one transaction on one connection; TiProcessMethod also calls it with a null
 * transaction on disconnect.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public interface TiProcessInterface{
	void process(TiConnection conn, TiTransaction ta);
}
