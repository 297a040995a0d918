/*
 * Builds a TiRequest of code 127 tagged with the given event number.
 */
package com.brilerix.ticommon.tirpc;

import com.brilerix.ticommon.timessage.TiRequest;

public class TiRPC {
	public static TiRequest create(int event){
		TiRequest request = new TiRequest((byte)127);
		request.setEvent(event);
		return request;
	}
}
