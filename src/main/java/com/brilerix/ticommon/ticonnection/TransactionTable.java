/*
 * Maps transaction keys to TiTransaction objects for one TiConnection; transactions bind back to
 * this table so they can reach the connection.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiRequest;

import java.util.concurrent.ConcurrentHashMap;

class TransactionTable {

	private ConcurrentHashMap<String, TiTransaction> transactions;
	private TiConnection connection;

	TransactionTable(TiConnection conn) {
		connection = conn;
		transactions = new ConcurrentHashMap<String, TiTransaction>();
	}

	/**
	 * Creating a transaction does not store it; a caller must call addTransaction to make it
	 * findable by key.
	 */
	TiTransaction createTransaction(TiRequest req) {
		TiTransaction tran = new TiTransaction(req);
		tran.setBinding(this);
		return tran;
	}

	void removeTransaction(TiTransaction tran) {
		transactions.remove(tran.getKey());
	}

	/**
	 * Disposes each stored transaction but leaves the entries in the map.
	 */
	void dispose() {
		for (TiTransaction tran : transactions.values())
			tran.dispose();
	}

	TiConnection getConnection() {
		return connection;
	}

	TiTransaction getTransaction(String key) {

		return transactions.get(key);
	}

	void addTransaction(TiTransaction tran) {
		transactions.put(tran.getKey(), tran);
	}

}
