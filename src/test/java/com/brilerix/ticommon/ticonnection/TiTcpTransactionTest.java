/*
 * Starts one loopback listener and one client connection for all tests. The listener records each
 * request it receives in received, and it answers every method except 3 with a pending response
 * and then a final one. Each test sends through send(), which clears received and gives the
 * transaction a fresh Events, then waits on queues with 5 s timeouts.
 */
package com.brilerix.ticommon.ticonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A TiTcpSocket client talking to a TiTcpListener on loopback. */
public class TiTcpTransactionTest {
	static TiTcpListener listener;
	static TiTcpSocket client;
	static TiConnection conn;
	static LinkedBlockingQueue<TiRequest> received = new LinkedBlockingQueue<TiRequest>();

	@BeforeClass
	public static void start() throws Exception {
		TiCommon.initialize(TiTraceLevel.Warn, 1);
		// Binding port 0 lets the system pick a free port, which is closed again so the listener
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		listener = new TiTcpListener(2, 4096, 30);
		listener.setEvent(new Sockets() {
			public void connected(TiConnection c) {
				c.setEvent(new TiEventReceived() {
					public void transactionCreated(TiConnection c, TiTransaction trans) {
						received.add(trans.getRequest());
						// Method 3 (Notify) gets no answer; others get Pending with a header, then OK.
						if (trans.getRequest().getMethod() == 3)
							return;
						TiResponse pending = new TiResponse(trans.getRequest(), (byte) -13);
						pending.addHeader((byte) 10, "part");
						trans.sendResponse(pending);
						trans.sendResponse((byte) -16, "done");
					}

					public void disconnected(TiConnection c) {
					}
				});
			}
		});
		listener.listen("127.0.0.1", port, 10);
		// The connected callback runs on another thread; the queue hands the connection to this
		// thread, and poll gives null if none arrives within 5 s.
		final LinkedBlockingQueue<TiConnection> connected = new LinkedBlockingQueue<TiConnection>();
		client = new TiTcpSocket(2, 4096, 30);
		client.connect("127.0.0.1", port, new Sockets() {
			public void connected(TiConnection c) {
				connected.add(c);
			}
		}, 5);
		conn = connected.poll(5, TimeUnit.SECONDS);
		assertTrue(conn != null && conn.isTcpConnected());
	}

	@AfterClass
	public static void stop() {
		client.dispose();
		listener.dispose();
	}

	@Test
	public void requestArrivesParsedAndAnswersReachTheTransaction() throws Exception {
		TiRequest req = new TiRequest((byte) 1);
		// Header 1 carries a long and header 10 a string, so the test shows that both value types
		// survive the round trip.
		req.addHeader((byte) 1, 42L);
		req.addHeader((byte) 10, "hello");
		req.setBody("body text");
		Events events = send(req);

		TiRequest got = received.poll(5, TimeUnit.SECONDS);
		assertEquals(1, got.getMethod());
		assertEquals(42L, got.getHeader((byte) 1).getLong());
		assertEquals("hello", got.getHeader((byte) 10).getString());
		assertEquals("body text", got.getBody().getString());

		// Responses must arrive in the order they were sent, -13 first and then -16, and no
		// timeout may have fired by then.
		TiResponse first = events.responses.poll(5, TimeUnit.SECONDS);
		assertEquals(-13, first.getResponseCode());
		assertEquals("part", first.getHeader((byte) 10).getString());
		TiResponse last = events.responses.poll(5, TimeUnit.SECONDS);
		assertEquals(-16, last.getResponseCode());
		assertEquals("done", last.getBody().getString());
		assertEquals(0, events.timeouts.size());
	}

	@Test
	public void unansweredRequestTimesOut() throws Exception {
		// The listener does not answer method 3, so the transaction has to time out within 5 s
		// without getting any response.
		Events events = send(new TiRequest((byte) 3));
		assertEquals(3, received.poll(5, TimeUnit.SECONDS).getMethod());
		assertTrue(events.timeouts.poll(5, TimeUnit.SECONDS) != null);
		assertEquals(0, events.responses.size());
	}

	@Test
	public void emptyBufferDoesNotHoldUpTheSendsAfterIt() throws Exception {
		// A zero-length buffer goes out first; the request after it must still reach the listener.
		conn.sendBuffer(ByteBuffer.allocate(0));
		send(new TiRequest((byte) 3));
		assertEquals(3, received.poll(5, TimeUnit.SECONDS).getMethod());
	}

	private Events send(TiRequest req) {
		// Clearing received stops a request left over from an earlier test from satisfying this
		// test's poll.
		received.clear();
		Events events = new Events();
		TiTransaction trans = conn.createTransaction(req);
		// The handler is set before sendRequest so that any answer or timeout already finds it in
		// place.
		trans.setEvent(events);
		trans.sendRequest();
		return events;
	}

	/**
	 * Collects transaction callbacks in queues so the test thread can wait for them with a
	 * timeout.
	 */
	static class Events implements TiEventTransaction {
		LinkedBlockingQueue<TiResponse> responses = new LinkedBlockingQueue<TiResponse>();
		LinkedBlockingQueue<TiTransaction> timeouts = new LinkedBlockingQueue<TiTransaction>();

		public void timeOut(TiTransaction trans) {
			timeouts.add(trans);
		}

		public void responseReceived(TiTransaction trans, TiResponse response) {
			responses.add(response);
		}
	}

	/**
	 * Gives connectFailed an empty body so the anonymous handlers only need to provide connected.
	 */
	static abstract class Sockets implements TiEventSocket {
		public void connectFailed(TiConnection conn) {
		}
	}
}
