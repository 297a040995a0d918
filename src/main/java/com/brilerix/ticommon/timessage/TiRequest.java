/*
 * A message built from a method byte; getMethod returns that id.
 */
package com.brilerix.ticommon.timessage;

public class TiRequest extends TiMessage {
    public TiRequest(byte method) {
        super(method);
    }

    public byte getMethod() {
        return super.getId();
    }
}
