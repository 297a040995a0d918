/*
 * A message built from a response code, either directly or from a request.
 */
package com.brilerix.ticommon.timessage;

public class TiResponse extends TiMessage {

	public TiResponse(byte code) {
		super(code);
	}

	public TiResponse(TiRequest request) {
		this(request, TiResponseCode.OK);
	}

	/**
	 * Copies the request's From, To and CallId header objects and its sequence number, so getKey
	 * on the response equals the request's; absent headers are skipped by addHeader.
	 */
	public TiResponse(TiRequest request, byte code) {
		super(code);
		addHeader(request.getHeader(TiHeaderType.From));
		addHeader(request.getHeader(TiHeaderType.To));
		addHeader(request.getHeader(TiHeaderType.CallId));
		if (request.getCsquence() != null) {
			setCsquence(request.getCsquence().getInt());
		}
	}

	public byte getResponseCode() {
		return super.getId();
	}
}
