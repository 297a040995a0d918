/*
 * Callbacks for a transaction's timeout or for its matched response arriving.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiResponse;

public interface TiEventTransaction {
	public void timeOut(TiTransaction trans);

	public void responseReceived(TiTransaction trans, TiResponse response);
}
