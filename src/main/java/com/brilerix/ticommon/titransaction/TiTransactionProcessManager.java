/*
 * Pools transaction processers. get reuses a pooled processer after resetting it to the new
 * connection, or creates one bound to this manager. put takes one back, which a manager-owned
 * processer does itself at the end of its dispose.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiTransactionProcessManager implements iSocketProcessManager{

	private final ConcurrentLinkedQueue<TiTransactionProcesser> processers = new ConcurrentLinkedQueue<TiTransactionProcesser>();
	@Override
	public TiTransactionProcesser get(TiConnection connection) {
		TiTransactionProcesser processer = processers.poll();
		if(processer == null){
			processer = new TiTransactionProcesser(this, connection);
		}else{
			processer.reset(connection);
		}
		return processer;
	}

	@Override
	public void put(iSocketProcesser processer) {
		// The cast throws ClassCastException for any other processer type.
		processers.add((TiTransactionProcesser)processer);
	}

}
