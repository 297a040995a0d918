/*
 * Tags a message as request or response. Each constant's value is its index in valuesByCode, so
 * get(0) and get(1) map back, and any other value throws ArrayIndexOutOfBoundsException.
 */
package com.brilerix.ticommon.timessage;

public enum TiMessageType {
    Request(0), Response(1);

    private static TiMessageType[] valuesByCode = new TiMessageType[TiMessageType.values().length];
    static {
        for (TiMessageType t : TiMessageType.values()) {
            valuesByCode[t.getValue()] = t;
        }
    }

    private TiMessageType(int value) {
        setValue(value);
    }

    private int value;

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static TiMessageType get(int value) {
        return valuesByCode[value];
    }
}
