/*
 * Holds one type-length-value item of a message: a type byte and a raw value. The constructors
 * fill the value from strings, ints, longs or byte arrays, and the getters decode it back. toBytes
 * writes the wire form that TiMessage.toBytes concatenates and TiMessageParser reads back, and
 * toString uses TiHeaderType names for logging.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TiHeader {
    private byte type;
    private byte[] value;

    /**
     * Shared empty array used as the value whenever none or null is given, so getValue().length is
     * 0 rather than failing.
     */
    public static byte[] _defaultValue = new byte[0];

    public TiHeader(byte type) {
        this.type = type;
        setValue(_defaultValue);
    }

    public TiHeader(byte type, String strValue) {
        this(type);
        if (strValue != null) {
            setValue(strValue.getBytes(Charset.forName("UTF-8")));
        } else {
            setValue(_defaultValue);
        }
    }

    public TiHeader(byte type, byte[] bytes) {
        this(type);
        if (bytes != null) {
            setValue(bytes);
        } else {
            setValue(_defaultValue);
        }
    }

    public TiHeader(byte type, int value) {
        this(type);
        // Written big-endian, the ByteBuffer default, so 1 becomes 00 00 00 01, which getInt reads
        // back.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        setValue(buffer.array());
    }

    public TiHeader(byte type, long value) {
        this(type);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        setValue(buffer.array());
    }

    public byte getType() {
        return type;
    }

    public <E> E getObject(Class<E> clazz) {
        return value == null ? null : TiObjectConverter.getObject(clazz, value);
    }

    public void setValue(byte[] bytes) {
        this.value = bytes;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Decodes the value as UTF-8; an empty value gives the empty string.
     */
    public String getString() {
        if (value == null) {
            return null;
        }
        String v = "[Not Available]";
        try {
            v = new String(value, Charset.forName("UTF-8"));
        } catch (Exception e) {
            // ignored
        }

        return v;
    }

    /**
     * Reads the first eight bytes big-endian. A shorter value makes ByteBuffer throw, and -1 is
     * returned, so a failure cannot be told apart from a stored -1. The narrower getters below
     * follow the same rule with four, two and one bytes.
     */
    public long getLong() {
        if (value == null) {
            return -1;
        }
        try {
            return ByteBuffer.wrap(value).getLong();
        } catch (Exception e) {
            // ignored
        }
        return -1L;
    }

    public int getInt() {
        if (value == null) {
            return -1;
        }
        try {
            return ByteBuffer.wrap(value).getInt();
        } catch (Exception e) {
            // ignored
        }
        return -1;
    }

    public short getShort() {
        if (value == null) {
            return -1;
        }
        try {
            return ByteBuffer.wrap(value).getShort();
        } catch (Exception e) {
        }
        return -1;
    }

    public byte getByte() {
        if (value == null) {
            return -1;
        }
        try {
            return ByteBuffer.wrap(value).get();
        } catch (Exception e) {
        }
        return -1;

    }

    public String getHexString() {
        return TiHelperHex.getHexString(value);
    }

    /**
     * Writes type, length, then value. Lengths up to 127 take one byte; longer ones take two, with
     * the top bit of the first set, so a 300-byte value (0x012C) gets 0x81 0x2C. The parser undoes
     * this by masking 0x7F and shifting. The form covers lengths up to 0x7FFF, the same cap
     * TiMessage.toBytes applies to a whole message.
     */
    public byte[] toBytes() {
        int index = 2;
        if (value.length > 127) {
            index++;
        }
        byte[] bytes = new byte[index + value.length];
        bytes[0] = type;

        if (value.length > 127) {
            bytes[1] = (byte) ((value.length >> 8) | 0x80);
            bytes[2] = (byte) (value.length & 0xFF);
        } else {
            bytes[1] = (byte) value.length;
        }
        if (value != null) {
            System.arraycopy(value, 0, bytes, index, value.length);
            index += value.length;
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TiHeaderType.get(type));
        buffer.append("[");
        if (value != null) {
            buffer.append(value.length);
        } else {
            buffer.append(-1);
        }
        buffer.append("]: ");
        // Values over 256 bytes are shown as the hex of their first 256 bytes followed by dots;
        // shorter ones are shown in hex and also as UTF-8 text.
        if (value.length > 256) {
            byte[] buf = new byte[256];
            System.arraycopy(value, 0, buf, 0, buf.length);
            buffer.append(TiHelperHex.getHexString(buf));
            buffer.append("......");
        } else {
            buffer.append(TiHelperHex.getHexString(value));
            buffer.append(" | ");
            buffer.append("String: ");
            buffer.append(getString());
        }

        buffer.append("\r\n");
        return buffer.toString();
    }
}
