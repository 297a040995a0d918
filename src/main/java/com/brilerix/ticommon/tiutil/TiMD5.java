package com.brilerix.ticommon.tiutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5基类 MD5是由128位，分成16组，每组8位，故成为16字节
 */
public class TiMD5 {

    private final static ThreadLocal<TiMD5> threadLocal = new ThreadLocal<>();

    /**
     * 创建MD5算法实例
     * 
     * @return 新的MD5算法实例，失败时为null
     */
    public static TiMD5 getMessageDigest() {
        MessageDigest temp;
        if (null == threadLocal.get()) {
            try {
                temp = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                temp = null;
            }
        } else {
            temp = null;
        }

        // Returns null when MD5 is unavailable.
        return null == temp ? null : new TiMD5(temp);
    }

    /**
     * Wraps one MessageDigest, which is not thread-safe; use one instance per thread.
     */
    public TiMD5(MessageDigest md5) {
        messageDigest = md5;
    }

    /**
     * 获取特征数字
     * 
     * @return 数据摘要（特征）
     */
    public byte[] digest() {
        // MessageDigest.digest resets its state, so the instance can be reused for new data
        // afterwards.
        return messageDigest.digest();
    }

    /**
     * 获取特征数字
     * 
     * @param data
     *            数据
     * @return 数据摘要（特征）
     */
    public byte[] digest(byte[] data) {
        // A null array throws NullPointerException when its length is read.
        return digest(data, 0, data.length);
    }

    /**
     * 获取特征数字
     * 
     * @param data
     *            数据
     * @param offset
     *            偏移量
     * @param length
     *            数据长度
     * @return 数据摘要（特征）
     */
    public byte[] digest(byte[] data, int offset, int length) {
        // Bytes passed to earlier update calls are included in this digest too.
        messageDigest.update(data, offset, length);
        return messageDigest.digest();
    }

    /**
     * 更新状态
     * 
     * @param data
     *            数据
     */
    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    /**
     * 更新状态
     * 
     * @param data
     *            数据
     * @param offset
     *            偏移量
     * @param length
     *            数据长度
     */
    public void update(byte[] data, int offset, int length) {
        messageDigest.update(data, offset, length);
    }

    private MessageDigest messageDigest;

}
