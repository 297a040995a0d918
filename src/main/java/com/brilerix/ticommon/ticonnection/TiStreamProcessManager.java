/*
 * Pools TiStreamProcesser instances. get reuses one returned through put, or builds a new one when
 * the pool is empty. put accepts only TiStreamProcesser, and any other type fails the cast.
 */
package com.brilerix.ticommon.ticonnection;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiStreamProcessManager implements iSocketProcessManager
{
	private ConcurrentLinkedQueue<TiStreamProcesser> pool = new ConcurrentLinkedQueue<TiStreamProcesser>();

	@Override
	public TiStreamProcesser get(TiConnection connection)
	{
		TiStreamProcesser t = pool.poll();
		return t == null ? new TiStreamProcesser(this, connection) : t;
	}

	@Override
	public void put(iSocketProcesser socketProcesser)
	{
		pool.add((TiStreamProcesser) socketProcesser);
	}
}
