/*
 * Runs a UDP endpoint on one selector thread in one of two modes. In listening mode one bound
 * channel serves every remote address, and each address gets a TiConnection that shares this
 * socket's outgoing queue. In connector mode each connect call opens its own channel under a
 * per-connection key. On readiness the selector thread clears that interest bit and hands the read
 * or write agent to a pooled worker. Workers re-arm interest through addReadKey/addWriteKey, and
 * the selector applies it on its next pass. listen or connect must start the thread; dispose stops
 * it and closes the channels.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <b>Udp SocketListener</b><br/>
 */
public class TiUdpSocket extends Thread implements SelectorHost {

	private static final TiTracer logger = TiTracer.create(TiUdpSocket.class);

	private TiCleanerThread _cleaner;
	private int connectionTimeout;

	private Selector selector;
	private DatagramChannel channel;

	private volatile boolean _running;
	/**
	 * Three states: null means neither listen nor connect has run, true means listening mode and
	 * false means connector mode; run() branches on it.
	 */
	private Boolean listening;

	/**
	 * Keys whose read or write interest must be switched back on. Other threads fill these queues
	 * and only the selector thread applies them, in registerPendingInterest.
	 */
	private ConcurrentLinkedQueue<SelectionKey> readKeys;
	private ConcurrentLinkedQueue<SelectionKey> writeKeys;
	/**
	 * Channels opened by connect agents and waiting for the selector thread to register them and
	 * wrap them in a TiConnection.
	 */
	private ConcurrentLinkedQueue<DatagramChannel> pendingChannels;

	/**
	 * Idle workers. getWorker takes one from this queue, and allWorkers keeps every worker so that
	 * dispose can stop all of them.
	 */
	private LinkedBlockingQueue<TiThreadWorker> workers;
	private TiThreadWorker[] allWorkers;
	private ConcurrentHashMap<String, TiConnection> connections;
	/**
	 * In listening mode every accepted connection gets this queue and writePending through
	 * setQueues, so sendLoop drains packets for all remote addresses through the one channel.
	 */
	private ConcurrentLinkedQueue<TiBufferPacket> outgoing;
	private AtomicBoolean writePending;

	private SelectionKey listenKey;
	private Iterator<SelectionKey> selectedKeyIterator;
	private SelectionKey currentKey;

	private InetSocketAddress localAddress;

	private TiEventSocket eventListener;
	/**
	 * The packet at the head of outgoing that is being sent; it is removed from the queue only
	 * once it is finished or abandoned.
	 */
	private TiBufferPacket sendingPacket;
	private int bytesSent;
	private int selectedCount;
	private TiThreadAgent readAgent;
	private TiThreadAgent writeAgent;
	private int bufferSize;
	private Random random;

	/**
	 * Starts the cleaner thread and workerCount worker threads right away. The selector thread
	 * itself waits for listen or connect.
	 */
	public TiUdpSocket(int workerCount, int bufsize,
			int connectionTimeout) {
		super();
		setPriority(Thread.MAX_PRIORITY);
		setName("TiUdpSocket");
		_cleaner = new TiCleanerThread(connectionTimeout);
		_cleaner.setName("TiUdpCleanerThread");
		_cleaner.start();

		this.connectionTimeout = connectionTimeout;
		this.writePending = new AtomicBoolean(false);
		this.random = new Random(System.currentTimeMillis());
		this.bufferSize = bufsize;
		this.pendingChannels = new ConcurrentLinkedQueue<DatagramChannel>();
		this.readKeys = new ConcurrentLinkedQueue<SelectionKey>();
		this.writeKeys = new ConcurrentLinkedQueue<SelectionKey>();
		this.workers = new LinkedBlockingQueue<TiThreadWorker>();
		this.connections = new ConcurrentHashMap<String, TiConnection>();
		this.outgoing = new ConcurrentLinkedQueue<TiBufferPacket>();
		// These agents run on workers, so receiveLoop and sendLoop execute off the selector
		// thread.
		this.readAgent = new TiThreadAgent() {

			@Override
			public void process() {
				receiveLoop();
			}
		};

		this.writeAgent = new TiThreadAgent() {

			@Override
			public void process() {
				sendLoop();
			}
		};

		allWorkers = new TiThreadWorker[workerCount];
		for (int index = 0; index < workerCount; index++) {
			TiThreadWorker worker = new TiThreadWorker(workers);
			allWorkers[index] = worker;
			worker.setName("TiUdpWorker-" + index);
			worker.start();
		}

		try {
			this.selector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds one non-blocking channel and registers it for reads with this socket as the
	 * attachment. It throws if listen or connect has already been called on this socket.
	 */
	public void listen(String bindingAddress, int port) throws Exception {
		if (listening != null)
			throw new Exception("Don't listen or connect twice on 1 socket.");

		channel = DatagramChannel.open();
		DatagramSocket socket = channel.socket();
		socket.setReceiveBufferSize(bufferSize);
		socket.setSendBufferSize(bufferSize);
		socket.setTrafficClass(0x14);
		channel.configureBlocking(false);
		socket.setReuseAddress(true);
		localAddress = new InetSocketAddress(bindingAddress, port);
		// If the bind fails, the channel is closed before the exception is rethrown, so the open
		// channel does not leak.
		try {
			socket.bind(localAddress);
		} catch (Exception e) {
			channel.close();
			throw e;
		}
		setName("TiUdpSocket@" + localAddress);

		if (logger.InfoAvailable())
			logger.Info("Udp Listener @ " + socket.getLocalSocketAddress());
		// listenKey is the single key used for every accepted connection's reads and writes.
		listenKey = channel.register(selector, SelectionKey.OP_READ, this);

		if (listening == null) {
			_running = true;
			listening = true;
			start();
		}
	}

	/**
	 * Connects to remoteAddress:port from a random local port (30000-59999) on localbind.
	 */
	public void connect(final String remoteAddress, final int port,
			final InetAddress localbind) throws Exception {
		if (listening != null && listening)
			throw new Exception("Don't connect on a listenning Socket.");

		// The channel is opened on a worker, or inline if no worker is free, then queued for the
		// selector thread. The wakeup makes a blocked select return so that
		// acceptPendingConnections picks the channel up.
		runAgent(new TiThreadAgent() {

			@Override
			public void process() {
				DatagramChannel channel = null;
				try {
					channel = DatagramChannel.open();
					DatagramSocket socket = channel.socket();
					socket.setReceiveBufferSize(bufferSize);
					socket.setSendBufferSize(bufferSize);
					channel.configureBlocking(false);
					socket.setTrafficClass(0x14);
					socket.setReuseAddress(true);

					InetSocketAddress rAddress = new InetSocketAddress(
							remoteAddress, port);
					// The local port is 30000 plus nextInt(30000), so it falls in 30000 to 59999;
					// for example, a draw of 1234 gives port 31234.
					socket.bind(new InetSocketAddress(localbind, random
							.nextInt(30000) + 30000));
					socket.connect(rAddress);
					pendingChannels.add(channel);
				} catch (Exception e) {
					e.printStackTrace();
					TiFileUtils.closeQuietly(channel);
				}
				selector.wakeup();
			}

		});

		// Only the first connect starts the thread. Later connects just queue more channels into
		// the running connector loop.
		if (listening == null) // matching the exist listen.
		{
			_running = true;
			listening = false;
			start();
		}
	}

	public void connect(final String remoteAddress, final int port)
			throws Exception {
		if (listening != null && listening)
			throw new Exception("Don't connect on a listenning Socket.");

		runAgent(new TiThreadAgent() {

			@Override
			public void process() {
				DatagramChannel channel = null;
				try {
					channel = DatagramChannel.open();
					DatagramSocket socket = channel.socket();
					socket.setReceiveBufferSize(bufferSize);
					socket.setSendBufferSize(bufferSize);
					channel.configureBlocking(false);
					socket.setTrafficClass(0x14);
					socket.setReuseAddress(true);

					InetSocketAddress rAddress = new InetSocketAddress(
							remoteAddress, port);
					// Same as the other overload, but binds the random port on the wildcard
					// address.
					socket.bind(new InetSocketAddress(random.nextInt(30000) + 30000));
					socket.connect(rAddress);
					pendingChannels.add(channel);
				} catch (Exception e) {
					e.printStackTrace();
					TiFileUtils.closeQuietly(channel);
				}
				selector.wakeup();
			}

		});

		if (listening == null) // matching the exist listen.
		{
			_running = true;
			listening = false;
			start();
		}
	}

	@Override
	public void run() {
		// In connector mode, new channels are registered before interest is re-armed and before
		// select, so a freshly connected channel can be selected in the same pass.
		if (listening)
			while (_running)
				try {
					registerPendingInterest();
					dispatchKeys();
				} catch (Exception e) {
					e.printStackTrace();
				}
		else
			// connector.
			while (_running)
				try {
					acceptPendingConnections();
					registerPendingInterest();
					dispatchConnectionKeys();
				} catch (Exception e) {
					e.printStackTrace();
				}
		// This is reached once dispose clears _running and wakes the selector.
		closeChannels();
	}

	/**
	 * Closes every channel still registered, then any channel a connect agent queued but the loop
	 * never registered, and finally the selector.
	 */
	private void closeChannels() {
		for (SelectionKey key : selector.keys())
			TiFileUtils.closeQuietly(key.channel());
		for (DatagramChannel dc : pendingChannels)
			TiFileUtils.closeQuietly(dc);
		TiFileUtils.closeQuietly(selector);
	}

	/**
	 * Used in listening mode, where the only key is listenKey, so readiness maps directly onto the
	 * shared readAgent or writeAgent.
	 */
	private void dispatchKeys() throws IOException {
		selectedCount = selector.select();

		if (selectedCount > 0) {
			selectedKeyIterator = selector.selectedKeys().iterator();

			while (selectedKeyIterator.hasNext()) {
				currentKey = selectedKeyIterator.next();

				if (currentKey.isValid()) {
					// Check what event is available and deal with it
					if (currentKey.isReadable()) {
						// Clearing OP_READ stops select from reporting the same readiness again
						// while a worker is still draining. receiveLoop turns it back on when it
						// finishes.
						currentKey.interestOps(currentKey.interestOps()
								& (~SelectionKey.OP_READ));
						runAgent(readAgent);
					}

					if (currentKey.isWritable()) {
						currentKey.interestOps(currentKey.interestOps()
								& (~SelectionKey.OP_WRITE));
						runAgent(writeAgent);
					}
				} else
					currentKey.cancel();

				// The key must be removed from the selected set by hand, or the next select would
				// report it again.
				selectedKeyIterator.remove();
			}
		}
	}

	/**
	 * Connector mode: each key's attachment is its own TiConnection, so read readiness runs that
	 * connection's node and write readiness runs its write agent.
	 */
	private void dispatchConnectionKeys() throws IOException {
		selectedCount = selector.select();

		if (selectedCount > 0) {
			selectedKeyIterator = selector.selectedKeys().iterator();

			while (selectedKeyIterator.hasNext()) {
				currentKey = selectedKeyIterator.next();

				if (currentKey.isValid()) {
					// Check what event is available and deal with it
					if (currentKey.isReadable()) {
						currentKey.interestOps(currentKey.interestOps()
								& (~SelectionKey.OP_READ));
						runAgent(((TiConnection) currentKey.attachment())
								.getNode());
					}

					if (currentKey.isWritable()) {
						currentKey.interestOps(currentKey.interestOps()
								& (~SelectionKey.OP_WRITE));
						runAgent(((TiConnection) currentKey.attachment()).getWriteAgent());
					}
				} else
					currentKey.cancel();

				selectedKeyIterator.remove();
			}
		}
	}

	/**
	 * Runs on the selector thread, because channel registration must happen there to avoid
	 * blocking against a thread that is inside select.
	 */
	private void acceptPendingConnections() throws ClosedChannelException {
		while (!pendingChannels.isEmpty()) {
			DatagramChannel dc = pendingChannels.poll();
			TiConnection conn = TiConnection.newConnection(dc.socket()
					.getLocalSocketAddress(), dc.socket().getRemoteSocketAddress(), connectionTimeout);
			conn.setUdp(true);
			conn.setSocket(this);
			SelectionKey key = dc.register(selector, SelectionKey.OP_READ,
					conn);
			conn.setSelectionKey(key);
			conn.setChannel(dc);
			conn.keepAlive();
			conn.setCleanner(_cleaner);
			// Unlike accepted connections, each connector-mode connection gets its own queues and
			// its own selection key.
			conn.initQueues();

			if (logger.InfoAvailable())
				logger.Info("Connection: [" + conn.toString() + "] is Connected. [CONNECT]");

			// The connected event is delivered on a worker, so listener code does not hold up the
			// selector thread.
			runAgent(new ConnectNotifier(conn));
		}
	}

	/**
	 * Re-arms interest only on the selector thread. Pairing the clear in the dispatch methods with
	 * this set keeps each key handled by at most one worker at a time.
	 */
	private void registerPendingInterest() {
		currentKey = null;
		while (!readKeys.isEmpty()) {
			currentKey = readKeys.poll();
			currentKey.interestOps(currentKey.interestOps()
					| SelectionKey.OP_READ);
		}

		while (!writeKeys.isEmpty()) {
			currentKey = writeKeys.poll();
			currentKey.interestOps(currentKey.interestOps()
					| SelectionKey.OP_WRITE);
		}
	}

	/**
	 * Waits briefly for an idle worker; if none arrives, the agent runs on the calling thread,
	 * which can be the selector thread itself.
	 */
	private void runAgent(TiThreadAgent agent) {
		TiThreadWorker worker = getWorker();
		if (worker != null)
			worker.setAgentAndWorkingOn(agent);
		else
			agent.process();
	}

	/**
	 * The wakeup makes a blocked select return, so the re-arm takes effect without waiting for
	 * other traffic.
	 */
	@Override
	public void addReadKey(SelectionKey key) {
		readKeys.add(key);
		selector.wakeup();
	}

	@Override
	public void addWriteKey(SelectionKey key) {
		writeKeys.add(key);
		selector.wakeup();
	}

	public void setEvent(TiEventSocket ev) {
		this.eventListener = ev;
	}

	/**
	 * Drains every pending datagram on the listening channel. A null result from receive means
	 * nothing is left to read, which ends the loop.
	 */
	private void receiveLoop() {

		while (_running) {
			TiConnection conn;
			// A fresh buffer is allocated for each datagram because it is handed on to the
			// connection and not reused.
			ByteBuffer buffer = ByteBuffer.allocate(1500);

			try {
				SocketAddress cli_addr = channel.receive(buffer);
				if (cli_addr != null) {
					// Connections are keyed by "udp:" plus the local address, " - " and the sender
					// address, so the first datagram from a new address creates the connection and
					// fires the connected event.
					conn = connections.get("udp:" + localAddress + " - " + cli_addr);
					if (conn == null) {
						conn = TiConnection.newConnection(localAddress, cli_addr, connectionTimeout);
						conn.setQueues(outgoing, writePending);
						conn.setUdp(true);
						conn.setSocket(this);
						conn.keepAlive();
						conn.setSelectionKey(listenKey);
						conn.setCleanner(_cleaner);
						connections.put("udp:" + localAddress + " - " + cli_addr, conn);
						if (logger.InfoAvailable())
							logger.Info("Connection: [" + conn.toString() + "] is Connected. [ACCEPT]");

						if (eventListener != null)
							eventListener.connected(conn);
					}

					// When appendReadBuffer returns false, the connection's node agent is run to
					// handle the data, on a worker if one is free.
					if (!conn.appendReadBuffer(buffer)) {
						TiThreadWorker worker = getWorker();
						if (worker != null)
							worker.setAgentAndWorkingOn(conn.getNode());
						else
							conn.getNode().process();
					}

				} else
					break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Re-enables read interest on listenKey, which dispatchKeys cleared before handing this
		// loop to a worker.
		addReadKey(listenKey);
	}

	/**
	 * Sends queued packets in order until the queue is empty or the channel cannot take more. A
	 * packet's bytes come from its message when it is first picked up.
	 */
	void sendLoop() {
		while (!outgoing.isEmpty() || sendingPacket != null) {
			try {
				if (sendingPacket == null) {

					sendingPacket = outgoing.peek();
					if (sendingPacket != null && sendingPacket.message != null) {
						sendingPacket.buffer = ByteBuffer.wrap(sendingPacket.message.toBytes());
						if (logger.DebugAvailable())
							logger.Debug("send Ti" + sendingPacket.message.getMessageType() + " @" + toString() + ". key: " + sendingPacket.message.getMessageName() + "[" + sendingPacket.message.getKey() + "]\r\n" + sendingPacket.message);
					}
				}

				if (sendingPacket != null) {
					bytesSent = 0;

					// A datagram send is all or nothing, so bytesSent is either the full remaining
					// length or 0 when the send buffer is full.
					if (sendingPacket.buffer.hasRemaining() && channel.isOpen()) {
						bytesSent = channel.send(sendingPacket.buffer, sendingPacket.address);
					}

					// Zero bytes with data still remaining means the channel is full. The loop
					// stops, and the check below re-arms write interest to resume later.
					if (bytesSent > 0 || !sendingPacket.buffer.hasRemaining()) {

						if (!sendingPacket.buffer.hasRemaining()) {
							if (sendingPacket.getCallback() != null) {
								try {
									// The sendOK callback runs on a worker when one is available,
									// so a slow callback does not delay the next send.
									TiThreadWorker worker = getWorker();
									if (worker != null) {
										final TiBufferPacket packet = sendingPacket;
										worker.setAgentAndWorkingOn(new TiThreadAgent() {

											@Override
											public void process() {
												packet.getCallback().sendOK();
											}

										});
									}

									else
										sendingPacket.getCallback().sendOK();
								} catch (Exception e) {
									if (logger.WarnAvailable())
										logger.Warn("_sendingPacket.Message.getCallback().sendOK();", e);
								}
							}

							// The packet is removed from the queue only after it is complete;
							// until then peek keeps returning it.
							sendingPacket = null;
							outgoing.poll();
						} else {
							if (channel instanceof DatagramChannel) {
								sendingPacket = null;
								outgoing.poll();
							}

						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				if (logger.ErrorAvailable())
					logger.Error("conn: " + toString() + " processWrite. Disconnected[D]", e);
				// On a send error the head packet is dropped and the loop stops. The check below
				// still re-arms writing if more packets are queued.
				sendingPacket = null;
				outgoing.poll();
				break;
			}

		}

		// The emptiness check and the clearing of writePending happen under the writePending
		// monitor, the flag shared with connections through setQueues.
		synchronized (writePending) {

			if (!outgoing.isEmpty())
				addWriteKey(listenKey);
			else
				writePending.set(false);
		}
	}

	/**
	 * Clearing _running and waking the selector lets run() leave its loop and close the channels.
	 * Each worker is told to exit.
	 */
	public void dispose() {
		_running = false;
		selector.wakeup();
		for (TiThreadWorker w : allWorkers)
			w.exit();
	}

	/**
	 * Removes by the connection's toString(), so it only affects the map when that string matches
	 * the key built in receiveLoop.
	 */
	public void remove(TiConnection client) {
		connections.remove(client.toString());
	}

	@Override
	public TiThreadWorker getWorker() {
		try {
			// The poll waits at most 4000 microseconds (4 ms) and returns null if no worker is
			// idle by then.
			return workers.poll(4000, TimeUnit.MICROSECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Wraps the connected event as an agent so that runAgent can run it on a worker.
	 */
	private class ConnectNotifier implements TiThreadAgent {

		private TiConnection conn;

		public ConnectNotifier(TiConnection conn) {
			this.conn = conn;
		}

		@Override
		public void process() {
			if (eventListener != null)
				eventListener.connected(conn);

		}

	}
}
