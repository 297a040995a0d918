/*
 * A host and port, kept along with their joined 'host:port' form. The string constructor splits at
 * ':' and parses the port as an integer.
 */
package com.brilerix.ticommon.ticonnection;

public class TiRouteAddress {
	String host;
	int port;
	String hostPort;

	public TiRouteAddress(String host, int port) {
		this.host = host;
		this.port = port;
		this.hostPort = this.host + ":" + this.port;
	}

	public TiRouteAddress(String hostPort) {
		String[] hps = hostPort.split(":");
		this.host = hps[0];
		this.port = Integer.valueOf(hps[1]);
		this.hostPort = hostPort;
	}
}
