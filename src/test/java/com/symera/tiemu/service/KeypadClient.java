package com.symera.tiemu.service;

import com.symera.tiemu.datamodel.VirtualPadModel;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone keypad program, the other end of TiVirtualKeypad, made of the project's own brilerix classes:
 * hears the announcement (a VirtualPadModel on UDP 64315), connects over TCP, registers (method 112, h7 device
 * key, h10 name; -16 accepted, -4 refused) and sends keys (method 4 down, 3 up, h16 Android key code).
 */
public class KeypadClient {
	private final TiTcpSocket socket = new TiTcpSocket(1, 32768, 30);
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private TiConnection conn;
	public volatile boolean closed;

	/** Waits for one announcement at the broadcast address the service sends to. */
	public static VirtualPadModel hear(int timeoutMs) throws Exception {
		DatagramSocket udp = new DatagramSocket(null);
		try {
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(InetAddress.getByName(Consts.BROADCAST_ADDRESS), 64315));
			udp.setSoTimeout(timeoutMs);
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			udp.receive(p);
			return TiObjectConverter.getObject(VirtualPadModel.class, Arrays.copyOf(p.getData(), p.getLength()));
		} finally {
			udp.close();
		}
	}

	public void connect(String address) throws Exception {
		socket.connect(address, new TiEventSocket() {
			public void connected(TiConnection c) {
				c.setEvent(new TiEventReceived() {
					public void transactionCreated(TiConnection c, TiTransaction t) {
						events.add(t.getRequest());
					}

					public void disconnected(TiConnection c) {
						closed = true;
					}
				});
				events.add(c);
			}

			public void connectFailed(TiConnection c) {
				events.add("failed");
			}
		});
		Object o = events.poll(10, TimeUnit.SECONDS);
		if (!(o instanceof TiConnection)) throw new IllegalStateException("connect " + address + ": " + o);
		conn = (TiConnection) o;
	}

	/** Sends the registration; the service answers once the user accepts it (or at once if known). */
	public void register(byte[] deviceKey, String name) {
		TiRequest req = new TiRequest((byte) 112);
		req.addHeader(new TiHeader((byte) 7, deviceKey));
		req.addHeader(new TiHeader((byte) 10, name));
		TiTransaction t = conn.createTransaction(req);
		t.setEvent(new TiEventTransaction() {
			public void timeOut(TiTransaction t) {
				events.add("timeout");
			}

			public void responseReceived(TiTransaction t, TiResponse r) {
				events.add(r);
			}
		});
		t.sendRequest();
	}

	/** The next message from the service: the registration reply (TiResponse) or a notice (TiRequest). */
	public Object next(int timeoutMs) throws InterruptedException {
		return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void key(int keyCode, boolean down) {
		TiRequest req = new TiRequest((byte) (down ? 4 : 3));
		req.addHeader(new TiHeader((byte) 16, keyCode));
		conn.createTransaction(req).sendRequest();
	}

	public void close() {
		if (conn != null) conn.close();
		socket.dispose();
	}
}
