package com.torrelin.baselib.utils;

/**
 * Check byte of a socket frame.
 */
public class CheckUtil {

    /**
     * Sum of all bytes, truncated to one byte: {0x00, 0x06, 0x01, 0x01} -> 0x08.
     */
    public static byte getCheckCode(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }
}
