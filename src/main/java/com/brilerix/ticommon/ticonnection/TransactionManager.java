/*
 * Holds the transactions of one connection in a concurrent map keyed by each transaction's key.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiRequest;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

class TransactionManager
{
	private ConcurrentHashMap<String, TiTransaction> transactions;
	private TiConnection connection;

	TransactionManager(TiConnection conn)
	{
		connection = conn;
		transactions = new ConcurrentHashMap<String, TiTransaction>();
	}

	/**
	 * Links the new transaction to this manager but does not store it, so getTransaction misses it
	 * until addTransaction runs.
	 */
	TiTransaction createTransaction(TiRequest req)
	{
		TiTransaction trans = new TiTransaction(req);
		trans.setManager(this);
		return trans;
	}

	void removeTransaction(TiTransaction trans)
	{
		transactions.remove(trans.getKey());
	}
	
	/**
	 * The map is not cleared here; removals made during the loop do not break the concurrent map's
	 * iteration.
	 */
	void dispose()
	{
		Collection<TiTransaction> values = transactions.values();
		for(TiTransaction trans:values)
		{
			trans.dispose();
		}
	}

	TiConnection getConnection() { return connection; }

	TiTransaction getTransaction(String key)
	{
		return transactions.get(key);
	}

	/**
	 * A transaction with an existing key replaces the earlier one.
	 */
	void addTransaction(TiTransaction trans)
	{
		transactions.put(trans.getKey(), trans);
	}
}
