/*
 * Names the header type bytes used in messages. The static block builds a 256-entry name table
 * once, by reflection over the public byte constants, so get can map any byte to a name for
 * logging.
 */
package com.brilerix.ticommon.timessage;

import java.lang.reflect.Field;

public class TiHeaderType {
    public final static byte From = 0x01;
    public final static byte To = 0x02;
    public final static byte CallId = 0x03;

    public final static byte FPID = 0x05;
    public final static byte TPID = 0x06;
    public final static byte Key = 0x07;

    public final static byte Time = 0x08;
    public final static byte Index = 0x09;

    public final static byte Description = 0x0a;
    public final static byte Type = 0x0b;
    public final static byte At = 0x0d;

    public final static byte Credential = 0x0c;

    public final static byte Event = 0x0010;

    private static String[] names;

    static {
        Field[] fs = null;
        try {
            fs = Class.forName(TiHeaderType.class.getCanonicalName()).getFields();
            names = new String[256];
            for (int i = 0; i < 256; ++i) {
                names[i] = "H-" + i;
            }

            // Every public field here is a byte constant, so getByte is valid. The value, masked
            // to 0..255, picks the slot: Time (0x08) fills slot 8, while unlisted bytes keep names
            // like "H-4".
            for (int i = 0; i < fs.length; ++i) {
                if (fs[i] != null) {
                    int index = fs[i].getByte(null) & 0xff;
                    names[index] = fs[i].getName();
                }
            }

            // These slots match type -2, which TiMessage uses for the sequence header, and type
            // -1, which TiBody uses.
            names[0xFE] = "Cseq";
            names[0xFF] = "Body";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(byte type) {
        return names[(type & 0xff)];
    }
}
