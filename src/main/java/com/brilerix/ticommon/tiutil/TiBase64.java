/*
 * Thin static wrappers over java.util.Base64: the basic codec works on unbroken text, the MIME
 * codec breaks encoded output into lines, and encoded bytes become a String through
 * TiUtil.getString.
 */
package com.brilerix.ticommon.tiutil;

import java.util.Base64;

/**
 * Base64
 * 使用java.util.Base64
 */
@SuppressWarnings("Since15")
public class TiBase64 {

    public static byte[] decode(String src) {
        return Base64.getDecoder().decode(src);
    }

    public static String encode(byte[] src) {
        byte[] bytes = Base64.getEncoder().encode(src);
        return TiUtil.getString(bytes);
    }
    /**
     * MIME格式，编码时按固定长度用\r\n分行，解码时忽略分行符
     */
    public static byte[] mimeDecode(String src) {
        return Base64.getMimeDecoder().decode(src);
    }

    public static String mimeEncode(byte[] src) {
        byte[] bytes = Base64.getMimeEncoder().encode(src);
        return TiUtil.getString(bytes);
    }


}
