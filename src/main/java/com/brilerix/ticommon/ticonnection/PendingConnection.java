/*
 * Groups a socket channel, its remote address and the socket event into one record, whose fields
 * are package-visible and set only by the constructor.
 */
package com.brilerix.ticommon.ticonnection;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

class PendingConnection
{
	SocketChannel channel;
	TiEventSocket event;
	InetSocketAddress remoteAddress;
	
	PendingConnection(SocketChannel channel, InetSocketAddress remote, TiEventSocket event)
	{
		this.channel = channel;
		this.event = event;
		this.remoteAddress = remote;
	}
}
