/*
 * Converts between bytes and uppercase hex text: byte arrays, a ByteBuffer's position-to-limit
 * window or single bytes become two digits per byte through the HEX_DIGITS table, and hex strings
 * parse back into bytes or an int. The String overload for one byte delegates to the StringBuilder
 * one.
 */
package com.brilerix.ticommon.tiutil;

import java.nio.ByteBuffer;

/**
 * 16进制工具算法
 *
 */
public class TiHelperHex {

    /**
     * 用于建立十六进制字符的输出的大写字符数组
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * 获取输出16进制值的字符串
     * 
     * @param data
     *            byte数组
     * @return 16进制字符串
     */
    public static String getHexString(byte[] data) {
        if (null == data || data.length == 0) {
            return "";
        }

        // 创建一个可以容纳数据长度2倍的StringBuilder
        final StringBuilder buf = new StringBuilder(data.length * 2);

        for (int j = 0; j < data.length; j++) {
            // Masking after the shift discards sign extension: byte 0xAB is -85, -85 >> 4 is -6,
            // and -6 & 0x0f is 10, giving 'A'.
            buf.append(HEX_DIGITS[(data[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[data[j] & 0x0f]);
        }

        return buf.toString();
    }

    /**
     * 获取输出16进制值的字符串（position到limit之间的数据）
     * 
     * @param data
     *            ByteBuffer
     * @return 16进制字符串
     */
    public static String getHexString(ByteBuffer data) {
        byte[] array = data.array();
        if (null == array || array.length == 0) {
            return "";
        }
        
        // 创建一个可以容纳数组长度2倍的StringBuilder
        final StringBuilder buf = new StringBuilder(array.length * 2);

        // Indices are shifted by arrayOffset so a sliced buffer reads its own bytes, and the
        // buffer's position is not moved.
        for (int j = data.arrayOffset() + data.position(); j < data.arrayOffset() + data.limit(); j++) {
            buf.append(HEX_DIGITS[(array[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[array[j] & 0x0f]);
        }
        
        return buf.toString();
    }

    /**
     * 获取输出16进制值的字符串构造器
     * 
     * @param data
     *            一个字节
     * @return 一个字节的16进制字符串构造器
     */
    public static StringBuilder getHexStringBuilder(byte data) {
        // 一个字节对应两个16进制字符
        final StringBuilder buf = new StringBuilder(2);

        buf.append(HEX_DIGITS[(data >> 4) & 0x0f]);
        buf.append(HEX_DIGITS[data & 0x0f]);

        return buf;
    }

    /**
     * 获取输出16进制值的字符串
     * 
     * @param data
     *            一个字节
     * @return 16进制字符串
     */
    public static String getHexString(byte data) {
        return getHexStringBuilder(data).toString();
    }

    /**
     * 获取16进制值的bytes数据
     * 
     * @param data
     *            16进制字符串
     * @return bytes，长度为奇数时返回null
     */
    public static byte[] getBytes(String data) {
        // An empty string passes this check and yields an empty array.
        if (1 == data.length() % 2)
            return null;
        byte[] buffer = new byte[data.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            // Parsing "ff" gives 255, which byteValue narrows to -1; a pair that is not hex throws
            // NumberFormatException.
            buffer[i] = Integer.valueOf(
                    data.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return buffer;
    }

    /**
     * 获取16进制值的int数据
     * 
     * @param data
     *            16进制字符串
     * @return int值
     */
    public static int getInt(String data) {
        int a = 0;
        for (int i = 0, l = data.length(); i < l; i++) {
            // Each digit shifts the earlier ones up four bits: "1A" gives 1, then 16 | 10 = 26;
            // past eight digits the high digits fall off.
            a = a << 4 | Integer.valueOf(data.substring(i, i + 1), 16);
        }

        return a;
    }
}
