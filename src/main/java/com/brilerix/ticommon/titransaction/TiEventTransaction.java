/*
 * Callback for a sent request, told of its response or its timeout.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.timessage.TiResponse;

public interface  TiEventTransaction {

	void responseReceived(TiTransaction transaction, TiResponse response);
	void timeOut(TiTransaction transaction);
}
