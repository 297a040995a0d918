/*
 * Holds the state of one outgoing connection attempt: its channel, remote address, event listener
 * and an absolute deadline. The key and connection fields are not set by the constructor and start
 * as null.
 */
package com.brilerix.ticommon.ticonnection;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class PendingConnect {
	SelectionKey key;
	TiConnection connection;
	SocketChannel channel;
	TiEventSocket eventListener;
	InetSocketAddress remoteAddress;
	long deadline;

	PendingConnect(SocketChannel channel, InetSocketAddress remoteAddress,
			TiEventSocket eventListener, int timeout) {
		super();
		this.channel = channel;
		this.eventListener = eventListener;
		this.remoteAddress = remoteAddress;
		// The deadline is absolute wall-clock milliseconds. For example, a timeout of 5000 at time
		// T gives T + 5000.
		deadline = System.currentTimeMillis() + timeout;
	}

}
