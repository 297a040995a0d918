/*
 * Handles one connection's incoming bytes. The parser turns them into messages. Each request
 * becomes a new transaction handed to the TiTransactionReceived listener, and each response is
 * matched by key against the transactions registered through setEvent. When the connection is
 * disposed, every pending transaction gets a timeout, all state is cleared, and a manager-owned
 * processer goes back to its manager for reuse.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class TiTransactionProcesser implements iSocketProcesser {

	private static final TiTracer tracer = TiTracer.create(TiTransactionProcesser.class);
	private TiTransactionProcessManager manager;
	private TiConnection connection;
	private TiMessageParser parser;
	private ConcurrentHashMap<String, TiTransaction> transactions;
	/**
	 * Listener for new incoming transactions and disconnects; while it is null, incoming requests
	 * still get a transaction that nothing receives.
	 */
	protected TiTransactionReceived _event;
	
	/**
	 * Built without a manager, so dispose returns this processer to no pool.
	 */
	public TiTransactionProcesser(TiConnection connection) {
		this.connection = connection;
		this.parser = TiMessageParser.create();
		transactions = new ConcurrentHashMap<String, TiTransaction>();
	}
	
	protected TiTransactionProcesser(TiTransactionProcessManager manager, TiConnection connection){
		this.manager = manager;
		this.connection = connection;
		this.parser = TiMessageParser.create();
		transactions = new ConcurrentHashMap<String, TiTransaction>();

	}
	/**
	 * Called by the manager before reuse; clearing the parser and the map keeps bytes or
	 * transactions left from the previous connection away from the new one.
	 */
	void reset(TiConnection connection){
		this.connection = connection;
		parser.clear();
		transactions.clear();
		
	}
	
	public TiTransaction createTransaction(TiRequest request){
		return new TiTransaction(this.connection, this, request);
	}
	
	private TiTransaction findTransaction(String key){
		return transactions.get(key);
	}
	
	void register(TiTransaction transaction){
		transactions.put(transaction.getKey(), transaction);
	}
	void unregister(String key){
		transactions.remove(key);
	}
	
	@Override
	public void setEvent(Object event){
		_event = (TiTransactionReceived)event;
	}
	
	@Override
	public void read(TiConnection connection, ByteBuffer in) {
		try {
			TiMessage[] messages = parser.read(in);
			for(TiMessage message : messages){

				if(message.isRequest()){
					if(tracer.InfoAvailable()){
						tracer.Info("req recv conn: " + this.connection.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "].\r\n" + message);
					}

					TiTransaction transaction = this.createTransaction((TiRequest)message);
					if(_event != null){
						_event.transactionCreated(this.connection, transaction);
					}
				}else{
					TiTransaction transaction = this.findTransaction(message.getKey());
					if(transaction != null){
						if(tracer.InfoAvailable()){
							tracer.Info("rsp recv conn: " + this.connection.toString() + ". key: " + transaction.getRequest().getMessageName() + "." + message.getMessageName() + "[" + transaction.getKey() + "]. \r\n" + message);
						}
						// Failures in a response callback are caught per message, so one failing
						// callback does not stop the remaining messages of this read.
						try{
							transaction.receiveResponse((TiResponse)message);
						}catch(Throwable e){
							if(tracer.ErrorAvailable()){
								tracer.Error("ERROR on process rsp.\r\n" + message, e);
							}
						}
					}else{
						if(tracer.WarnAvailable()){
							tracer.Warn("oob rsp conn: " + this.connection.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "].\r\n" + message);
						}
					}
				}
			}
		} catch (TiMessageParseException e) {
			if(tracer.InfoAvailable()){
				tracer.Info("Conn: " + this.connection.toString(), e);
			}
		}
	}

	@Override
	public void dispose(TiConnection connection) {
		// fireTimeout unregisters each entry while this loop iterates; ConcurrentHashMap's
		// iterators tolerate that without ConcurrentModificationException.
		Iterator<TiTransaction> it = transactions.values().iterator();
		while(it.hasNext()){
			TiTransaction t = it.next();
			if(tracer.DebugAvailable()) tracer.Debug("Connection " + this.connection.toString() + " Closed, TiMessageProcesser Dispose Transaction: "  + t.toString());
			t.fireTimeout();
		}
		transactions.clear();
		parser.clear();
		// The connection stays null until the manager's get calls reset with a new one.
		this.connection = null;
		if(manager != null){
			manager.put(this);
		}
	}
	@Override
	public void onDisconnected(TiConnection connection) {

		// Disconnects reach only the listener; pending transactions are ended in dispose, not
		// here.
		if(_event != null){
			_event.disconnected(connection);
		}
	}	
}
