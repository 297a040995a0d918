/*
 * One TCP or UDP connection driven by a selector host, which dispatches three agents that run
 * connect completion, reads and writes. Senders append packets to sendQueue and register write
 * interest once per burst, guarded by writePending, and processWrite drains the queue in order.
 * Inbound bytes go either to a stream listener untouched or through the parser. In the parser,
 * requests open transactions for the event listener, and responses are matched to open
 * transactions by key. As a cleaner object, an idle connection is disposed, which closes the
 * channel and reports disconnection.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TiConnection extends TiCleanerObject {
	private final static TiTracer log = TiTracer.create(TiConnection.class);
	private Object agent;
	boolean isUdp = false;
	/**
	 * Null until initQueues or setQueues has run, and every send method needs one of them first.
	 */
	private ConcurrentLinkedQueue<TiBufferPacket> sendQueue;

	/**
	 * Packet at the head of sendQueue that is currently being written. It stays queued until fully
	 * sent, so a partial TCP write resumes on the next write pass.
	 */
	private TiBufferPacket sendingPacket;
	private SocketAddress remoteAddress;
	private SocketAddress localAddress;
	private SelectorHost socket;
	private ByteChannel channel;
	private SelectionKey selectionKey;
	/**
	 * Filled by appendReadBuffer when the connection has no channel of its own. processRead drains
	 * it in order.
	 */
	private LinkedList<ByteBuffer> pendingBuffers = new LinkedList<ByteBuffer>();
	/**
	 * Reused for each channel read, up to 4096 bytes at a time. On the pendingBuffers path it is
	 * reassigned to each pending buffer.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(4096);
	private TransactionTable transactions = new TransactionTable(this);
	private TiMessageParser parser = TiMessageParser.create();

	private int lastWritten;
	private int lastRead;
	/**
	 * True while write interest is registered and not yet served. Its monitor also serializes the
	 * senders' check with the final check in processWrite.
	 */
	private AtomicBoolean writePending;
	private TiEventReceived eventListener;
	private TiEventStreamReceived streamListener;

	static TiConnection newConnection(SocketAddress local, SocketAddress remoteTo, int poolSize) {
		return new TiConnection(local, remoteTo, poolSize);
	}

	private TiConnection() {

	}

	private TiConnection(SocketAddress local, SocketAddress remoteTo, int poolSize) {
		this();

		this.remoteAddress = remoteTo;
		this.localAddress = local;
	}

	void setSocket(SelectorHost socket) {
		this.socket = socket;
	}

	void setChannel(ByteChannel channel) {
		this.channel = channel;
	}

	TiThreadAgent getNode() {
		return readAgent;
	}

	TiThreadAgent getWriteAgent() {
		return this.writeAgent;
	}

	TiThreadAgent getConnectAgent() {
		return this.connectAgent;
	}

	public void setEvent(TiEventReceived listen) {
		this.eventListener = listen;
	}

	public void setStreamEvent(TiEventStreamReceived listen) {
		this.streamListener = listen;
	}

	void initQueues() {
		this.sendQueue = new ConcurrentLinkedQueue<TiBufferPacket>();
		this.writePending = new AtomicBoolean(false);
	}

	void setQueues(ConcurrentLinkedQueue<TiBufferPacket> sendQueue, AtomicBoolean writePending) {
		this.sendQueue = sendQueue;
		this.writePending = writePending;
	}

	void setUdp(boolean isUdp) {
		this.isUdp = isUdp;
	}

	void setSelectionKey(SelectionKey key) {
		this.selectionKey = key;
	}

	/**
	 * Returns whether buffers were already pending before this one. processRead keeps each buffer
	 * in the list until it has been delivered.
	 */
	boolean appendReadBuffer(ByteBuffer buffer) {
		synchronized (pendingBuffers) {
			boolean needNotify = !pendingBuffers.isEmpty();
			pendingBuffers.add(buffer);

			return needNotify;
		}
	}

	/**
	 * Queues the packet first, then registers write interest only if none is pending, so a burst
	 * of sends adds the key once. With no channel, the send itself refreshes the idle timer;
	 * otherwise the refresh comes from a completed write.
	 */
	public void sendBuffer(ByteBuffer buffer, SendCallback callback) {
		TiBufferPacket bp = new TiBufferPacket(buffer, remoteAddress);
		bp.setCallback(callback);
		sendQueue.add(bp);

		synchronized (writePending) {
			if (!writePending.get()) {
				socket.addWriteKey(selectionKey);
				writePending.set(true);
			}
		}
		if (channel == null) {
			this.keepAlive();
		}
	}

	public void sendBuffer(ByteBuffer buffer) {
		sendQueue.add(new TiBufferPacket(buffer, remoteAddress));
		synchronized (writePending) {
			if (!writePending.get()) {
				socket.addWriteKey(selectionKey);
				writePending.set(true);
			}
		}
		if (channel == null) {
			this.keepAlive();
		}
	}

	/**
	 * The message stays unserialized here; processWrite turns it into bytes when it reaches the
	 * head. Unlike sendBuffer, this method does not refresh the idle timer.
	 */
	public void sendMessage(TiMessage message) {
		sendQueue.add(new TiBufferPacket(null, remoteAddress, message));
		synchronized (writePending) {
			if (!writePending.get()) {
				socket.addWriteKey(selectionKey);
				writePending.set(true);
			}
		}
	}

	public void sendMessage(TiMessage message, SendCallback callback) {
		TiBufferPacket bp = new TiBufferPacket(null, remoteAddress, message);
		bp.setCallback(callback);
		sendQueue.add(bp);

		synchronized (writePending) {
			if (!writePending.get()) {
				socket.addWriteKey(selectionKey);
				writePending.set(true);
			}
		}
	}

	public boolean isTcpConnected() {
		return (channel != null) && (channel instanceof SocketChannel) && (channel.isOpen());
	}

	public boolean isUdpOpen() {
		return (channel != null) && (channel instanceof DatagramChannel) && (channel.isOpen());
	}

	public TiTransaction createTransaction(TiRequest request) {
		TiTransaction trans = transactions.createTransaction(request);

		if (log.DebugAvailable()) {
			log.Debug("trans Create: " + trans + " @conn: " + toString());
		}

		return trans;
	}

	public void setAgent(Object obj) {
		this.agent = obj;
	}

	public Object getAgent() {
		return this.agent;
	}

	/**
	 * The selector host obtains these agents through getNode, getWriteAgent and getConnectAgent.
	 */
	private TiThreadAgent readAgent = new TiThreadAgent() {
		@Override
		public void process() {
			processRead();
		}
	};

	private TiThreadAgent writeAgent = new TiThreadAgent() {
		@Override
		public void process() {
			processWrite();
		}
	};

	private TiThreadAgent connectAgent = new TiThreadAgent() {
		@Override
		public void process() {
			processConnect();
		}
	};

	/**
	 * Runs when a pending TCP connect becomes ready. getAgent must already hold a PendingConnect,
	 * because every path casts it to find the listener to notify.
	 */
	private void processConnect() {
		SocketChannel tcpChannel = (SocketChannel) channel;
		try {
			// A connect that has not finished counts as failed: the connection is disposed, the
			// key cancelled and the failure reported.
			if (!tcpChannel.finishConnect() || !tcpChannel.socket().isConnected()) {
				TiTcpSocket socket = (TiTcpSocket) this.socket;
				this.dispose();
				this.selectionKey.cancel();

				if (log.InfoAvailable()) {
					log.Info("Connection: [" + this.toString() + "] connect failed. [FAILED]");
				}

				socket.notifyConnectFailed(this, ((PendingConnect) getAgent()).eventListener);
			} else {
				// Queues are created only when the connect succeeds.
				this.initQueues();
				this.localAddress = tcpChannel.socket().getLocalSocketAddress();
				this.remoteAddress = tcpChannel.socket().getRemoteSocketAddress();

				TiTcpSocket socket = (TiTcpSocket) this.socket;

				// Attaching the connection to the key lets later selector events find it. Read
				// interest is added only after the real addresses are recorded.
				this.selectionKey.attach(this);
				this.keepAlive();

				if (log.InfoAvailable()) {
					log.Info("Connection: [" + this.toString() + "] is Connected. [CONNECT]");
				}

				this.socket.addReadKey(selectionKey);
				socket.notifyConnected(this, ((PendingConnect) getAgent()).eventListener);
			}
		} catch (IOException e) {
			TiTcpSocket s = (TiTcpSocket) this.socket;
			s.notifyConnectFailed(this, ((PendingConnect) getAgent()).eventListener);

			this.dispose();
			if (log.InfoAvailable()) {
				log.Info("Connect to " + this.toString() + " Failed.", e);
			}

			this.close();
		}
	}

	/**
	 * Delivers inbound bytes and then re-registers read interest. The return paths after a close
	 * skip that re-registration.
	 */
	private void processRead() {
		if (channel == null) {
			// Without a channel, buffers from appendReadBuffer are handled in arrival order. Each
			// buffer is peeked, flipped and delivered, and only then polled under the lock.
			while (!pendingBuffers.isEmpty()) {
				readBuffer = pendingBuffers.peek();
				if (readBuffer == null)
					break;
				((Buffer) readBuffer).flip();
				if (streamListener != null) {
					try {
						streamListener.received(readBuffer, this);
					} catch (Throwable e) {
						if (log.ErrorAvailable()) {
							log.Error("ERROR on process stream.", e);
						}
					}
				} else {
					parseAndDispatch();
				}

				synchronized (pendingBuffers) {
					pendingBuffers.poll();
					if (pendingBuffers.isEmpty())
						break;
				}
			}
		} else {
			// Reads until the channel yields 0 bytes. Example: with 5000 bytes waiting, reads of
			// 4096 and 904 are each dispatched, then a read of 0 ends the loop. A read of -1 or an
			// exception closes the connection.
			do {
				((Buffer) readBuffer).clear();
				try {
					lastRead = -1;
					if (channel.isOpen())
						lastRead = channel.read(readBuffer);
				} catch (Exception e) {
					if (log.InfoAvailable()) {
						log.Info("conn: " + this.toString() + " Force Close. Disconnected[E]");
					}

					this.close();

					return;
				}

				if (lastRead > 0) {
					((Buffer) readBuffer).flip();
					if (streamListener != null) {
						try {
							streamListener.received(readBuffer, this);
						} catch (Throwable e) {
							if (log.ErrorAvailable()) {
								log.Error("ERROR on process stream.\r\n", e);
							}
						}
					} else {
						parseAndDispatch();
					}

				} else {
					if (lastRead < 0) {
						if (log.InfoAvailable()) {
							log.Info("conn: " + this.toString() + " Reset. Disconnected[B]");
						}

						this.close();

						return;
					}
				}

			} while (lastRead > 0);
		}

		socket.addReadKey(selectionKey);
	}

	/**
	 * Dispatches every message the parser returns from readBuffer. Each listener call is caught
	 * separately, so one failing handler does not stop later messages. A parse error closes the
	 * connection.
	 */
	private void parseAndDispatch() {
		try {
			for (TiMessage m : parser.read(readBuffer)) {
				if (m.isRequest()) {
					TiTransaction trans = transactions.createTransaction((TiRequest) m);

					if (log.DebugAvailable()) {
						String msgName = m.getMessageName();
						log.Debug("req recv conn: " + toString() + ". key: " + msgName + "[" + trans.getKey() + "].\r\n" + m);
					}

					try {
						eventListener.transactionCreated(this, trans);
					} catch (Throwable e) {
						if (log.ErrorAvailable()) {
							log.Error("ERROR on process req.\r\n" + m, e);
						}
					}
				} else {
					// Responses are matched to open transactions by key. A response with no match
					// is logged as out-of-band and dropped.
					TiTransaction trans = transactions.getTransaction(m.getKey());
					if (trans != null) {
						if (log.DebugAvailable()) {
							String msgName = trans.getRequest().getMessageName();
							log.Debug("rsp recv conn: " + toString() + ". key: " + msgName + "." + m.getMessageName() + "[" + trans.getKey() + "]. \r\n" + m);
						}

						try {
							trans.receiveResponse((TiResponse) m);
						} catch (Throwable e) {
							if (log.ErrorAvailable()) {
								log.Error("ERROR on process rsp.\r\n" + m, e);
							}
						}
					} else {
						if (log.DebugAvailable()) {
							log.Debug("oob rsp conn: " + toString() + ". key: " + m.getMessageName() + "[" + m.getKey() + "].\r\n" + m);
						}
					}
				}
			}
		} catch (TiMessageParseException e2) {
			this.close();

			if (log.InfoAvailable()) {
				log.Info("conn: " + this.toString() + " ParseException. Disconnected[C]");
			}
		}
	}

	/**
	 * Writes queued packets in order until the queue empties or the channel accepts nothing. It
	 * then either re-registers write interest or clears writePending.
	 */
	private void processWrite() {
		while (!this.sendQueue.isEmpty() || sendingPacket != null) {
			try {
				if (sendingPacket == null) {
					// The packet is peeked, not polled: it leaves the queue only once fully
					// written, so failQueuedSends still finds it.
					sendingPacket = sendQueue.peek();

					if (sendingPacket != null) {
						if (sendingPacket.message != null) {
							sendingPacket.buffer = ByteBuffer.wrap(sendingPacket.message.toBytes());
							if (log.DebugAvailable()) {
								String data = sendingPacket.message.getMessageType() + " @" + this.toString() + ". key: " + sendingPacket.message.getMessageName() + "[" + sendingPacket.message.getKey() + "]\r\n" + sendingPacket.message;
								log.Debug("send Ti" + data);
							}
						} else {
							if (log.DebugAvailable()) {
								log.Debug("send Bytes @" + this.toString() + " - size:" + sendingPacket.buffer.remaining());
							}
						}
					}
				}

				if (sendingPacket == null) {
					continue;
				}

				// A closed connection sends nothing more, so its queued packets fail.
				if (!channel.isOpen()) {
					failQueuedSends();
					return;
				}

				lastWritten = 0;

				if (sendingPacket.buffer.hasRemaining() && channel.isOpen())
					lastWritten = channel.write(sendingPacket.buffer);

				// A zero-byte write with bytes left breaks the loop, and the rest of the queue is
				// retried on the next write event.
				if (lastWritten > 0 || !sendingPacket.buffer.hasRemaining()) {
					if (!sendingPacket.buffer.hasRemaining()) {
						this.keepAlive();
						// The success callback runs on a worker from the socket when one is
						// available, otherwise inline on this thread.
						if (sendingPacket.getCallback() != null) {
							try {
								TiThreadWorker worker = socket.getWorker();
								if (worker != null) {
									final TiBufferPacket packet = sendingPacket;
									worker.setAgentAndWorkingOn(new TiThreadAgent() {
										@Override
										public void process() {
											packet.getCallback().sendOK();
										}
									});
								} else
									sendingPacket.getCallback().sendOK();
							} catch (Exception e) {
								if (log.WarnAvailable()) {
									log.Warn("_sendingPacket.Message.getCallback().sendOK();", e);
								}
							}
						}

						sendingPacket = null;
						sendQueue.poll();
					} else {
						// For UDP the packet is removed after any positive write even with bytes
						// left. TCP keeps it at the head so the write can resume.
						if (this.isUdp) {
							sendingPacket = null;
							sendQueue.poll();
						}
					}

				} else {
					break;
				}
			} catch (Exception e) {
				if (log.InfoAvailable()) {
					log.Info("conn: " + this.toString() + " ParseException. Disconnected[D]");
				}

				// Any exception while writing closes the connection and fails every send still
				// queued.
				this.close();
				failQueuedSends();

				return;
			}
		}

		// Decided under the same lock that senders take. If a packet is added after the queue was
		// seen empty, its sender finds the flag false and registers write interest itself.
		synchronized (writePending) {
			if (!sendQueue.isEmpty())
				socket.addWriteKey(selectionKey);
			else
				writePending.set(false);
		}
	}

	/**
	 * Calls sendFailed for every queued callback. Because the head packet was only peeked, the
	 * packet being written also gets its failure callback.
	 */
	private void failQueuedSends() {
		sendingPacket = null;
		TiBufferPacket p;
		while ((p = sendQueue.poll()) != null) {
			if (p.getCallback() != null) {
				try {
					p.getCallback().sendFailed();
				} catch (Exception e) {
					if (log.WarnAvailable()) {
						log.Warn("getCallback().sendFailed();", e);
					}
				}
			}
		}
	}

	/**
	 * Example: a TCP connection prints as 'tcp:L' followed by the local address, ' - R' and the
	 * remote address. A UDP connection uses the prefix 'udp:' instead.
	 */
	public String toString() {
		return (this.isUdp ? "udp:" : "tcp:L") + this.localAddress + " - R" + this.remoteAddress;
	}

	/**
	 * Closes an open channel and then disposes. onDispose then finds the channel closed and does
	 * not close it again.
	 */
	public synchronized void close() {
		try {
			if ((channel != null) && channel.isOpen()) {
				channel.close();
				if (log.InfoAvailable()) {
					log.Info("conn: " + this.toString() + " Close. Disconnected[O]");
				}
			}

			dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns true, so the first dispose marks the connection disposed. The listener is
	 * cleared before it is notified, so it receives disconnected at most once.
	 */
	@Override
	protected boolean onDispose() {
		if ((channel != null) && channel.isOpen()) {
			try {
				channel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (log.InfoAvailable()) {
				log.Info("conn: " + this.toString() + " Close. [Q]");
			}
		}

		// Unregister from the UDP socket.
		if (this.isUdp)
			((TiUdpSocket) this.socket).remove(this);

		transactions.dispose();

		if (log.InfoAvailable()) {
			log.Info("conn: " + this.toString() + " Dispose. onDispose();");
		}

		if (eventListener != null) {
			TiEventReceived listener = eventListener;
			eventListener = null;
			listener.disconnected(this);
		}

		return true;
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public interface SendCallback {
		public void sendOK();

		public void sendFailed();
	}

}
