/*
 * Sends local player input to a netplay peer on a fixed 60 Hz schedule and accepts remote input in
 * strict sequence. Unless TCP mode is set, the constructor opens a UDP socket. Its connected
 * callback sends key requests, and the first reply with code -16 marks that connection as
 * readyConnection. Each tick, sendInput builds a 0x04 request with the inputs, a delay value, the
 * last accepted remote index and its own sequence number. It sends that request together with the
 * previous one over readyConnection, or else as a transaction on the connection given to setConn.
 * Incoming requests reach netCore only when their header-9 index is the next one expected.
 */
package com.symera.tiemu.sdl;

import android.util.SparseArray;

import com.symera.tiemu.emuhelper.IBaseNetCore;
import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.ticonnection.TiUdpSocket;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.nio.ByteBuffer;

public class SDLInputThread extends Thread {

	// Network
	private TiUdpSocket udpSocket;
	private TiConnection connection;
	private TiConnection readyConnection;
	
	private IBaseNetCore netCore;
	
	private SparseArray<String> controlSetting;
	

	private int timeoutCount = 0;
	// Thread
	private boolean _running;
	private final int maxPlayers;
	

	public static final int InputMAXSize = 10;
	private TiRequest pendingRequest;
	private long lastKeepAlive;
	/**
	 * sendIndex numbers outgoing requests from 0. recvIndex is the last remote index accepted and
	 * starts at -1, so the first accepted index is 0.
	 */
	private int sendIndex, recvIndex;
	
	private ByteBuffer inputBuffer;
	
	public static final int RESETCODE = 0x80000000;
	
	public SDLInputThread(IBaseNetCore netcore) {
		setName("SDLInputThread");
		maxPlayers = netcore.getMaxPlayers();
		netCore = netcore;
		recvIndex = -1;
		sendIndex = 0;
		final TiEventReceived event = new TiEventReceived() {
			@Override
			public void transactionCreated(TiConnection connection,
					TiTransaction iTransaction) {
				// 获取远程输入序号
				int index = iTransaction.getRequest().getHeader((byte) 9).getInt();
				// Only the exact next index is taken. With recvIndex at 4, index 5 is processed,
				// while a repeated 5 or a jump to 7 is dropped.
				if (recvIndex + 1 == index) {
					recvIndex = index;
					netCore.processData(iTransaction.getRequest());
				}
			}
			@Override
			public void disconnected(TiConnection connection) {}
		};
		TiEventSocket evt = new TiEventSocket() {
			@Override
			public void connected(TiConnection connection) {
				connection.setEvent(event);
				// Three key requests are sent, the third after 16 ms. sendKeyRequest does nothing
				// once readyConnection is set.
				sendKeyRequest(connection);
				sendKeyRequest(connection);
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendKeyRequest(connection);
			}
			@Override
			public void connectFailed(TiConnection connection) {}
		};
		if (!SymeraUser.getInstance().isTcpConnection()) {
			udpSocket = new TiUdpSocket(5, 32768, 30);
			udpSocket.setEvent(evt);
			// The address must be in host:port form. A missing port fails inside the try, so the
			// error is printed and the socket stays unconnected.
			String[] host = netCore.getServerInfo().address.split(":");
			try {
				udpSocket.connect(host[0], Integer.valueOf(host[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendKeyRequest(TiConnection connection) {
		if (readyConnection == null) {
			TiRequest req = new TiRequest((byte)0x70);
			req.addHeader(new TiHeader((byte) 7, netCore.getKey()));
			TiTransaction trans = connection.createTransaction(req);
			trans.setEvent(new TiEventTransaction() {
				@Override
				public void timeOut(TiTransaction iTransaction) {
					// timeoutCount is shared by every key request, so at most five retries follow
					// timeouts in total.
					if (timeoutCount < 5) {
						timeoutCount++;
						sendKeyRequest(iTransaction.getConnection());
					}
				}
				@Override
				public void responseReceived(TiTransaction iTransaction, TiResponse iResponse) {
					// The first connection to answer -16 is kept, and later answers are ignored.
					if (readyConnection == null && iResponse.getResponseCode() == -16) {
						readyConnection = iTransaction.getConnection();
					}
				}
			});
			trans.sendRequest();
		}
	}
	
	public void setConn(TiConnection conn) {
		connection = conn;
	}
    
    public void setControlSetting(SparseArray<String> posMap) {
		controlSetting = posMap;
	}

	@Override
	public void run() {
		_running = true;
		
		long sleepTime;
		long nanoFrameDuration = (long)(1000000000 / 60.0f);
		long nanoLastPlayerFrame = System.nanoTime();
		int count = 0;
		
		while(_running) {
			/**
			 * Send input
			 */
			sendInput();
			
			/**
			 * sleep
			 */
			sleepTime = nanoFrameDuration - (System.nanoTime() - nanoLastPlayerFrame);
			// The next deadline advances by one period from the previous deadline, not from now,
			// so a late tick is followed by a shorter wait. Every third tick also pulls the
			// deadline 1 ns earlier.
			nanoLastPlayerFrame = nanoLastPlayerFrame + nanoFrameDuration;
			count ++;
			if(count>2){
	    		nanoLastPlayerFrame -=1;
	    		count = 0;
	    	}
			if(sleepTime > 0){
				try{
					synchronized (this) {
						// The wait splits the nanoseconds into milliseconds and a remainder.
						// Waiting on this monitor lets stopRunning's notify end it early.
						wait(sleepTime/1000000, (int)(sleepTime%1000000));
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}		
			}
			
			
		}
		if (udpSocket != null) {
			udpSocket.dispose();
		}
	}
	
	private void sendInput() {
		synchronized (this) {
		long curr = System.currentTimeMillis();
		// lastKeepAlive starts at 0, so the first call sends a keep-alive at once if connection is
		// set. After that one is sent at most every 10 s.
		if (curr - lastKeepAlive > 10000) {
			TiRequest keepAlive = new TiRequest((byte)0x70);
			if (connection != null) {
				connection.createTransaction(keepAlive).sendRequest();
				lastKeepAlive = System.currentTimeMillis();
			}
		}
		TiHeader header;
		TiRequest msg = null;
		// The previous tick's request is kept and sent again with the new one, so each packet
		// carries two ticks of input.
		if (pendingRequest != null) {
			msg = pendingRequest;
		}
		pendingRequest = new TiRequest((byte)0x04);
		for (byte p = 0; p < maxPlayers; ++p) {
			// setControlSetting must be called before the thread runs. Its keys are player
			// indices, and only mapped players contribute a header-7 entry.
			if (controlSetting.get(p) != null) {
				inputBuffer = ByteBuffer.allocate(8);
				inputBuffer.putInt(netCore.getPlayerInput(p));
				// The timestamp keeps only the low 28 bits of the millisecond clock.
				inputBuffer.putInt((int) (System.currentTimeMillis() & 0xfffffffL));
				pendingRequest.addHeader(new TiHeader((byte) 7, inputBuffer.array()));
			}
		}
		// If the remote input size is 5, this gives delay + 3*17 = delay + 51. If the size is 1,
		// size becomes -1 and only the delay is sent.
		int size = netCore.getRemoteInputSize()-2;
		if(size<0)
			size = netCore.getDelay();
		else
			size = netCore.getDelay()+size*17;
		header = new TiHeader((byte)8, size);
		pendingRequest.addHeader(header);
		// 添加远程输入序号
		header = new TiHeader((byte) 9, recvIndex);
		pendingRequest.addHeader(header);
		// 本地序号
		header = new TiHeader((byte) 11, sendIndex++);
		pendingRequest.addHeader(header);
		
		if (readyConnection != null) {
			// Both encoded requests must fit in 512 bytes, or put throws BufferOverflowException.
			ByteBuffer bf = ByteBuffer.allocate(512);
			if (msg != null) {
				bf.put(msg.toBytes());
			}
			bf.put(pendingRequest.toBytes());
			bf.flip();
			readyConnection.sendBuffer(bf);
		} else if (connection != null) {
			connection.createTransaction(pendingRequest).sendRequest();
		}
		}
	}
	
	public void stopRunning() {
		// The flag is cleared before notify, so the woken loop exits after at most one more
		// sendInput.
		_running = false;
		synchronized (this) {
			notify();
		}
	}

	public void setRecvIndex(int anInt) {
		recvIndex = anInt;
	}

}
