/*
 * Tracks one request and response exchange on a connection. An outgoing request is tracked only
 * once an event is set: setEvent stamps a sequence number, registers the transaction with its
 * processer under the request key and arms a cleaner expiry. The processer then routes a matching
 * response to receiveResponse, or the cleaner's onCleanUp fires the timeout. Both paths dispose
 * under the object lock, which unregisters the transaction and clears the event, so only the first
 * of a final response or a timeout reaches the event. Incoming requests use the same class to
 * build and send responses through the connection.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject{

	private static final TiTracer tracer = TiTracer.create(TiTransaction.class);
	private static final AtomicInteger sequence = new AtomicInteger(0);
	/**
	 * Static and shared: initialize changes the expiry for every transaction whose event is set
	 * afterwards, not for ones already armed.
	 */
	private static long timeoutMillis = 30000;
	
	public static void initialize(long timeoutMillis){
		TiTransaction.timeoutMillis = timeoutMillis;
	}
	private TiTransactionProcesser processer;
	private TiEventTransaction event;
	private TiConnection connection;
	private TiRequest request;
	
	private TiTransaction stateTransaction;
	private Object stateObject;
	
	TiTransaction(TiConnection connection, TiTransactionProcesser processer, TiRequest request){
		this.connection = connection;
		this.processer = processer;
		this.request = request;
	}
	
	public TiConnection getConnection() {
		return connection;
	}
	
	String getKey(){
		return request.getKey();
	}
	
	public TiRequest getRequest(){
		return request;
	}
	
	public TiResponse buildResponse(){
		return buildResponse((byte) -16);
	}
	
	public TiResponse buildResponse(byte result){
		return new TiResponse(request, result);
	}
	
	/**
	 * The event is set before sending so the transaction is already registered when a fast
	 * response arrives; otherwise that response would find no match.
	 */
	public void sendRequestOnEvent(TiEventTransaction event){
		setEvent(event);
		sendRequest(null, null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event, Runnable onSent){
		setEvent(event);
		sendRequest(onSent, null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event, Runnable onSent, Runnable onFailed){
		setEvent(event);
		sendRequest(onSent, onFailed);
	}
	
	public void sendRequest(){
		sendRequest(null, null);
	}
	
	public void sendRequest(Runnable onSent){
		sendRequest(onSent, null);
	}
	
	/**
	 * The log text is built only when info tracing is on. When the connection returns false,
	 * onFailed runs first and the transaction is then disposed, so a registered transaction is
	 * removed at once instead of waiting for its timeout.
	 */
	public void sendRequest(Runnable onSent, Runnable onFailed){
		boolean result;
		if(tracer.InfoAvailable()){
			String log = "send Ti" + request.getMessageType() + " " + connection.toString() + ". key: " + request.getMessageName() + "[" + request.getKey() + "]\r\n" + request;
			result = connection.sendRequest(this, request, onSent, onFailed, log);
		}else{
			result = connection.sendRequest(this, request, onSent, onFailed, null);
		}
		if(!result){
			if(tracer.InfoAvailable()) tracer.Info("sendRequest Failed, Conn: " + connection + " is not Connected. Request:\r\n" + request);
			if(onFailed != null){
				onFailed.run();
			}
			dispose();
		}
	}
	
	public void sendResponse(TiResponse response){
		sendResponse(response, null, null);
	}
	
	public void sendResponse(TiResponse response, Runnable onSent){
		sendResponse(response, onSent, null);
	}
	
	/**
	 * Unlike sendRequest, a failed response send only runs onFailed and leaves the transaction
	 * registered or not, as it was.
	 */
	public void sendResponse(TiResponse response, Runnable onSent, Runnable onFailed){
		boolean result;
		if(tracer.InfoAvailable()){
			String log = "send Ti" + response.getMessageType() + " " + connection.toString() + ". key: " + request.getMessageName()+ "." + response.getMessageName() + "[" + response.getKey() + "]\r\n" + response;
			result = connection.sendResponse(this, response, onSent, onFailed, log);
		}else{
			result = connection.sendResponse(this, response, onSent, onFailed, null);
		}
		if(!result){
			if(tracer.InfoAvailable()) tracer.Info("SendResponse Failed, Conn: " + connection + " is not Connected. Response:\r\n" + response);
			if(onFailed != null){
				onFailed.run();
			}
		}
	}

	public void sendResponse(byte result) {
		sendResponse(new TiResponse(request, result));
	}
	
	public void sendResponse(byte result, byte[] content) {
		TiResponse response = new TiResponse(request, result);
		response.setBody(new TiBody(content));
		sendResponse(response);
	}

	public void sendResponse(byte result, String content) {
		TiResponse response = new TiResponse(request, result);
		response.setBody(new TiBody(content));
		sendResponse(response);
	}

	public void sendResponse(byte result, TiBody body) {
		TiResponse response = new TiResponse(request, result);
		response.setBody(body);
		sendResponse(response);
	}

	public void sendResponse(byte result, Runnable onSent){
		sendResponse(new TiResponse(request, result), onSent);
	}
	
	public void sendResponse(byte result, Runnable onSent, Runnable onFailed){
		sendResponse(new TiResponse(request, result), onSent, onFailed);
	}

	public Object getStateObject() {
		return stateObject;
	}

	public void setStateObject(Object stateObject) {
		this.stateObject = stateObject;
	}

	public void setStateTransaction(TiTransaction stateTransaction) {
		this.stateTransaction = stateTransaction;
	}

	public TiTransaction getStateTransaction() {
		return stateTransaction;
	}

	public void setEvent(TiEventTransaction event) {
		// The counter is static and shared by every transaction, so each setEvent call, even a
		// repeated one on the same transaction, stamps a new number; getAndIncrement wraps to
		// negative after Integer.MAX_VALUE.
		request.setCsquence(sequence.getAndIncrement());
		this.event = event;
		// Registration is keyed by getKey, so a later transaction with the same key replaces this
		// one in the processer's map.
		processer.register(this);
		if(tracer.InfoAvailable()) tracer.Info("Transaction setEvent: " + this);
		setClearnerExpire(timeoutMillis);
	}
	
	public void receiveResponse(TiResponse response){
		TiEventTransaction event = null;
		// a response with id -13 is provisional: the transaction stays alive
		if(response.getId() != -13){
			synchronized (this) {
				event = this.event;
				dispose();
			}
		}else{
			// The provisional path reads the event without the lock and stays registered, so later
			// responses with the same key still reach this transaction.
			event = this.event;
			keepAlive();
		}
		if(event != null){
			event.responseReceived(this, response);
		}else{
			if(tracer.InfoAvailable()){
				tracer.Info("OOB RSP, Transaction Event is empty: " + connection.toString() + ". key: " + toString() + ". Event:" + event + "\r\n" + response);
			}
		}
	}
	
	/**
	 * Called by onCleanUp when the expiry passes and by the processer for every pending
	 * transaction when its connection is disposed.
	 */
	void fireTimeout(){
		TiEventTransaction event;
		synchronized (this) {
			event = this.event;
			dispose();
		}
		if(tracer.InfoAvailable()) tracer.Info("Transaction Timeout: " + connection.toString() + ". key: " + toString() + ". Event:" + event + "\r\n" + request);
		if(event != null){
			event.timeOut(this);
		}		
	}
	
	@Override
	public String toString() {
		return new StringBuffer().append("[Transaction: ").append(TiRequestMethod.get(request.getMethod())).append(" -> ").append(getKey()).append("]").toString();
	}
	
	private void dispose(){
		// After unregistering, a response with this key finds no transaction and the processer
		// logs it as out-of-band.
		processer.unregister(getKey());
		event = null;
		suicide();
		if(tracer.InfoAvailable()) tracer.Info("Dispose Transaction: " + toString());
	}
	
	@Override
	protected void onCleanUp(TiLinkedNode<TiCleanerObject> attachment) {
		fireTimeout();
	}

}
