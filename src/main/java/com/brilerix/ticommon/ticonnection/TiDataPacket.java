/*
 * Holds one outgoing payload with a success callback, a failure callback and a tag. For TLS,
 * process encrypts the payload into a network buffer for sending. Before the first process call,
 * targetBuffer is the plain payload. That call moves it to sourceBuffer and takes netOutBuffer as
 * the target. isFinished then needs both buffers drained.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class TiDataPacket {
	
	ByteBuffer sourceBuffer;
	ByteBuffer targetBuffer;
	Runnable onSent;
	Runnable onFailed;
	String tag;
	
	public static TiDataPacket create(ByteBuffer buffer, Runnable onConnSuccess, Runnable onConnFailed, String tag){
		return new TiDataPacket(buffer, onConnSuccess, onConnFailed, tag);
	}
	
	private TiDataPacket(ByteBuffer buffer, Runnable onConnSuccess, Runnable onConnFailed, String tag){
		this.targetBuffer = buffer;
		this.onSent = onConnSuccess;
		this.onFailed = onConnFailed;
		this.tag = tag;
	}
	
	public boolean isFinished(){
		if (sourceBuffer == null){
			// Without TLS, the payload buffer is sent as is, so only its remaining bytes count.
			return !targetBuffer.hasRemaining();
		} else {
			return !(targetBuffer.hasRemaining() || sourceBuffer.hasRemaining());
		}
	}
	
	public boolean isEmpty(){
		return (targetBuffer == null && sourceBuffer ==null );
	}
	
	public void clear(){
		this.targetBuffer = null;
		sourceBuffer = null;
	}
	
	/**
	 * Each call shifts unsent encrypted bytes to the front, opens the buffer up to capacity and
	 * wraps more payload after them.
	 */
	public void process(SSLEngine sslEngine, ByteBuffer netOutBuffer) throws SSLException{
		
		if (sourceBuffer == null){
			sourceBuffer = targetBuffer;
			targetBuffer = netOutBuffer;
			((Buffer) targetBuffer).limit(targetBuffer.position());
		}

		// This holds the count of unsent bytes, which becomes the new position. For example,
		// position 10 and limit 30 copies 20 bytes to index 0 and sets the position to 20.
		int position = targetBuffer.remaining();
		if (targetBuffer.position()>0 && targetBuffer.hasRemaining()){
			// array() requires a heap buffer with an accessible array; a direct buffer throws
			// UnsupportedOperationException here.
			System.arraycopy(targetBuffer.array(), targetBuffer.position(), targetBuffer.array(), 0, position);
		}
		
		((Buffer) targetBuffer).position(position);
		((Buffer) targetBuffer).limit(targetBuffer.capacity());
		
		SSLEngineResult sslEngineResult = sslEngine.wrap(sourceBuffer, targetBuffer);
		// OK and overflow flip the buffer for draining; on underflow it stays in fill mode.
		switch (sslEngineResult.getStatus()){
		case BUFFER_UNDERFLOW:
			break;
		case BUFFER_OVERFLOW:
			((Buffer) targetBuffer).flip();
			break;
		case OK:
			((Buffer) targetBuffer).flip();
			break;
		}
		
	}
	
	
}
