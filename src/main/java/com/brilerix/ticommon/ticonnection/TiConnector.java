/*
 * Opens one non-blocking TCP connection and reports its outcome to a listener, with the cleaner
 * base enforcing a timeout. The caller passes a selector to connect, which registers the channel
 * for OP_CONNECT. The caller then ends it with finishConnect, cancelConnect or stopConnect, each
 * of which calls suicide on the base to drop the timeout. If the timeout fires first, onCleanUp
 * closes the channel, wakes the selector and runs connectFailed. Clearing connectListener after
 * use stops a later connected or connectFailed call from reaching it.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TiConnector extends TiCleanerObject {

	private static final TiTracer tracer = TiTracer.create(TiConnector.class);

	private SelectionKey selectionKey;
	private Selector selector;

	private SocketChannel socketChannel;
	private InetSocketAddress remoteAddress;

	/**
	 * Copies the listener to a local and nulls the field before calling it, so running this a
	 * second time does nothing.
	 */
	protected Runnable connectFailed = new Runnable() {
		@Override
		public void run() {
			TiEventSocketConnect _listener = connectListener;
			connectListener = null;
			if (_listener != null) {
				_listener.connectFailed();
			}
		}
	};

	private String host;
	private int port;
	private int bufferSize;

	private TiEventSocketConnect connectListener;

	TiConnector(String host, int port, int bufferSize, TiEventSocketConnect connectListener) {
		this.host = host;
		this.port = port;
		this.bufferSize = bufferSize;
		this.connectListener = connectListener;
	}

	/**
	 * The value is in milliseconds; TiSocketConnector passes seconds times 1000.
	 */
	protected void setTimeOut(int timeOutMillis) {
		super.setClearnerExpire(timeOutMillis);
	}

	/**
	 * The host is resolved here, and completion must come from the selector through the returned
	 * key, since the channel is non-blocking.
	 */
	protected SelectionKey connect(Selector selector) throws IOException {

		remoteAddress = new InetSocketAddress(host, port);

		this.selector = selector;
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.socket().setTcpNoDelay(true);
		socketChannel.socket().setReceiveBufferSize(bufferSize);
		socketChannel.socket().setSendBufferSize(bufferSize);
		socketChannel.connect(remoteAddress);
		selectionKey = socketChannel.register(this.selector, SelectionKey.OP_CONNECT);

		return selectionKey;
	}

	/**
	 * Nulls the listener before closing, so neither connected nor connectFailed is called
	 * afterwards. It wakes the selector so a blocked select sees the cancelled key.
	 */
	public void stopConnect() {

		super.suicide();

		connectListener = null;

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " stop Connect.");
		}

		closeResources();

		if (selector != null) {
			selector.wakeup();
		}

	}

	/**
	 * Only leaves the cleaner and logs; unlike cancelConnect, it does not close the channel.
	 */
	protected void finishConnect() {

		super.suicide();

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " finish Connect.");
		}

	}

	protected void cancelConnect(){

		super.suicide();

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " cancel Connect.");
		}

		closeResources();
	}

	protected void connected(TiConnection connection){
		TiEventSocketConnect originListener = connectListener;
		if (originListener != null) {
			originListener.connected(connection);
		}

		connectListener = null;
	}

	/**
	 * Cancels the key before closing, and each step first checks the current state.
	 */
	private void closeResources() {

		if (selectionKey != null && selectionKey.isValid()) {
			selectionKey.cancel();
		}

		if (socketChannel != null) {

			if (socketChannel.socket() != null && socketChannel.socket().isConnected()) {
				try {
					socketChannel.socket().close();

					if (tracer.DebugAvailable()) {
						tracer.Debug("Connector Close socket.");
					}

				} catch (IOException e) {

					if (tracer.WarnAvailable()) {
						tracer.Warn("Connector Close socket.", e);
					}

				}
			}

			if (socketChannel.isOpen()) {
				try {
					socketChannel.close();

					if (tracer.DebugAvailable()) {
						tracer.Debug("Connector Close Channel.");
					}

				} catch (IOException e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("Connector Close Channel.", e);
					}
				}
			}
		}

	}

	@Override
	public String toString() {
		try {
			// remoteAddress is null before connect and has a null address if the host did not
			// resolve. Either case throws and falls back to the raw host and port.
			return "TiConnector, connect to: @R/" + remoteAddress.getAddress().getHostAddress() + ":" + remoteAddress.getPort();
		} catch (Exception ex) {
			return "TiConnector, connect to: @R/" + host + ":" + port;
		}
	}

	@Override
	protected void onCleanUp(TiLinkedNode<TiCleanerObject> object) {

		if (tracer.InfoAvailable()) {
			tracer.Info("TiConnector Connect TimeOut[onCleanUp], " + this.toString());
		}
		
		this.closeResources();
		
		// Wakes a blocked select so it drops the cancelled key before failure is reported.
		selector.wakeup();
		connectFailed.run();
	}
}
