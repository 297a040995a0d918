/*
 * A header whose type byte is 0xFF, which the parser and TiHeaderType treat as the message body.
 */
package com.brilerix.ticommon.timessage;

public class TiBody extends TiHeader {

	public TiBody() {
		super((byte) -1);
	}

	public TiBody(String str) {
		super((byte) -1, str);
	}

	public TiBody(byte[] bytes) {
		super((byte) -1, bytes);
	}

}
