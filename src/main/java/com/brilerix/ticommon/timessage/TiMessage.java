/*
 * Models one message as an id byte, an ordered header list, an optional sequence header and an
 * optional body. Ids below 0xF0 make a request and the rest a response. addHeader(TiHeader) routes
 * by type, so type -2 lands only in the sequence slot and an Event header is both remembered and
 * listed. toBytes writes headers, then sequence, then body behind a one- or two-byte length, the
 * inverse of what TiMessageParser reads. getKey derives a text key from From, To, CallId and the
 * sequence.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Iterator;

public class TiMessage {
    protected static final String LR = "\r\n";
    private TiMessageType messageType;
    private byte id;
    private TiHeader csequence;
    private ArrayList<TiHeader> headers;
    private TiBody body;
    /**
     * Length as read from the wire by the parser; toBytes recomputes its own and does not use this
     * field.
     */
    private int length;
    /**
     * Same object as the Event entry in headers, kept so getEvent need not search the list.
     */
    private TiHeader event;

    public TiMessage(byte id) {
        this.id = id;
        if (isRequest()) {
            messageType = TiMessageType.Request;
        } else {
            messageType = TiMessageType.Response;
        }
        headers = new ArrayList<TiHeader>();
    }


    /*
     * Request message IDs are below 0xF0; IDs from 0xF0 up are responses.
	 */
    public boolean isRequest() {
        return (((int) id & 0xFF) < 0xF0);
    }

    public byte getId() {
        return id;
    }

    public TiMessageType getMessageType() {
        return messageType;
    }

    public String getMessageName() {
        if (messageType == TiMessageType.Request) {
            return TiRequestMethod.get(id);
        } else {
            return TiResponseCode.get(id);
        }
    }

    /**
     * Stored as a four-byte big-endian header of type -2, outside the header list, so it is
     * written after all other headers.
     */
    public void setCsquence(int csquence) {
        this.csequence = new TiHeader((byte) -2, csquence);
    }

    public TiHeader getCsquence() {
        return csequence;
    }

    public void setEvent(int event) {
        this.event = new TiHeader(TiHeaderType.Event, event);
        this.headers.add(this.event);
    }

    public int getEvent() {
        return this.event == null ? -1 : this.event.getInt();
    }

    /**
     * Null is ignored, which lets TiResponse pass request headers that may be absent. A type -2
     * header replaces the sequence instead of being listed. A later Event header replaces the
     * remembered one, while the earlier one stays in the list.
     */
    public void addHeader(TiHeader header) {
        if (header != null) {
            if (header.getType() == (byte) -2) {
                this.csequence = header;
            } else if (header.getType() == TiHeaderType.Event) {
                this.event = header;
                this.headers.add(header);
            } else {
                this.headers.add(header);
            }
        }
    }

    public void addHeaders(ArrayList<TiHeader> headers) {
        for (TiHeader header : headers) {
            addHeader(header);
        }
    }

    /**
     * Unlike addHeader(TiHeader), the typed overloads append without routing on type, so a
     * sequence or Event header added through them stays only in the list. The byte value widens to
     * the int constructor, giving a four-byte value.
     */
    public TiHeader addHeader(byte type, byte value) {
        TiHeader header = new TiHeader(type, value);
        this.headers.add(header);
        return header;
    }

    public TiHeader addHeader(byte type, byte[] values) {
        TiHeader header = new TiHeader(type, values);
        this.headers.add(header);
        return header;
    }

    public TiHeader addHeader(Object obj, byte type) {
        TiHeader header = new TiHeader(type, TiObjectConverter.getBytes(obj));
        this.headers.add(header);
        return header;
    }

    public TiHeader addHeader(byte type, int value) {
        TiHeader header = new TiHeader(type, value);
        this.headers.add(header);
        return header;
    }

    public TiHeader addHeader(byte type, long value) {
        TiHeader header = new TiHeader(type, value);
        this.headers.add(header);
        return header;
    }

    public TiHeader addHeader(byte type, String value) {
        TiHeader header = new TiHeader(type, value);
        this.headers.add(header);
        return header;
    }

    public ArrayList<TiHeader> getHeaders() {
        return headers;
    }

    /**
     * Returns the first header of that type in insertion order, or null.
     */
    public TiHeader getHeader(byte type) {
        for (TiHeader header : headers) {
            if (header.getType() == type) {
                return header;
            }
        }
        return null;
    }

    public ArrayList<TiHeader> getHeaders(byte type) {
        ArrayList<TiHeader> rets = new ArrayList<TiHeader>();
        for (TiHeader header : headers) {
            if (header.getType() == type) {
                rets.add(header);
            }
        }
        return rets;
    }

    public TiBody getBody() {
        return body;
    }

    public void setBody(TiBody body) {
        this.body = body;
    }

    /**
     * A null argument leaves any existing body in place.
     */
    public void setBody(byte[] bytes) {
        if (bytes != null) {
            this.body = new TiBody(bytes);
        }
    }

    public void setBody(String string) {
        if (string != null) {
            this.body = new TiBody(string);
        }
    }

    /**
     * Each item costs its value length plus 2, or plus 3 when the value exceeds 127 bytes.
     * Example: one Time header holding an 8-byte long gives length 10, one length byte, and 12
     * bytes in all: id, 0x0A, 0x08, 0x08 and the eight value bytes. A total above 0x7FFF cannot be
     * encoded, so null is returned.
     */
    public byte[] toBytes() {
        int length = 0;
        Iterator<TiHeader> iterator = headers.iterator();
        while (iterator.hasNext()) {
            TiHeader header = iterator.next();
            length += header.getValue().length + ((header.getValue().length > 127) ? 3 : 2);
        }
        if (csequence != null) {
            length += csequence.getValue().length + ((csequence.getValue().length > 127) ? 3 : 2);
        }
        if (body != null) {
            length += body.getValue().length + ((body.getValue().length > 127) ? 3 : 2);
        }
        if (length > 0x7FFF) {
            return null;
        }

        int index = (length > 127) ? 3 : 2;
        byte[] bytes = new byte[length + index];
        bytes[0] = id;

        // Same two-byte form as TiHeader.toBytes: 300 becomes 0x81 0x2C.
        if (length > 127) {
            bytes[1] = (byte) (((byte) (length >> 8)) | 0x80);
            bytes[2] = (byte) (length & 0xFF);
        } else {
            bytes[1] = (byte) (byte) (length);
        }

        for (TiHeader header : headers) {
            byte[] buffer = header.toBytes();
            System.arraycopy(buffer, 0, bytes, index, buffer.length);
            index += buffer.length;
        }
        if (csequence != null) {
            byte[] buffer = csequence.toBytes();
            System.arraycopy(buffer, 0, bytes, index, buffer.length);
            index += buffer.length;
        }
        if (body != null) {
            byte[] buffer = body.toBytes();
            System.arraycopy(buffer, 0, bytes, index, buffer.length);
            index += buffer.length;
        }

        return bytes;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * Builds "F:<hex>-T:<hex>-C:<hex>-Q:<int>", leaving a part empty when its header is missing; a
     * response built by TiResponse from a request gives the same key.
     */
    public String getKey() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("F:");
        TiHeader from = getHeader(TiHeaderType.From);
        if (from != null) {
            buffer.append(from.getHexString());
        }
        buffer.append("-T:");
        TiHeader to = getHeader(TiHeaderType.To);
        if (to != null) {
            buffer.append(to.getHexString());
        }
        buffer.append("-C:");
        TiHeader callId = getHeader(TiHeaderType.CallId);
        if (callId != null) {
            buffer.append(callId.getHexString());
        }
        buffer.append("-Q:");

        if (csequence != null) {
            buffer.append(csequence.getInt());
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Ti");
        buffer.append(getMessageType());
        buffer.append(":");
        buffer.append(LR);
        if (TiMessageType.Request.getValue() == messageType.getValue()) {
            buffer.append("Method: ");
            buffer.append(TiRequestMethod.get(id));
            buffer.append(LR);
        } else {
            buffer.append("ResponseCode : ");
            buffer.append(TiResponseCode.get(id));
            buffer.append(LR);
        }
        for (TiHeader header : getHeaders()) {
            buffer.append(header.toString());
        }

        if (csequence != null) {
            buffer.append(csequence.toString());
        }
        if (body != null) {
            buffer.append(body.toString());
        }
        return buffer.toString();
    }
}
