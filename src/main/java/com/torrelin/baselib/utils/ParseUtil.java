/*
 * Converts between shorts and two-byte arrays, joins byte arrays and renders bytes as hex for
 * logs; every method is static and holds no state.
 */
package com.torrelin.baselib.utils;

/**
 * Byte helpers of the device socket protocol. Shorts are big-endian (high byte first).
 */
public class ParseUtil {

    public static byte[] short2ByteArr(short value) {
        // Each cast keeps the low 8 bits: 0x1234 becomes {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static short byteArr2short(byte[] data) {
        // Masking stops sign extension of the low byte; {(byte) 0xFF, (byte) 0x80} gives 0xFF80,
        // which the cast reads as -32640.
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // The first pass adds up the lengths so the result is allocated once; with no rest arrays
        // the result is a copy of first.
        int length = first.length;
        for (byte[] array : rest) {
            length += array.length;
        }
        byte[] result = new byte[length];
        System.arraycopy(first, 0, result, 0, first.length);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static String byteToHexString(byte[] data) {
        // Renders the whole array.
        return byteToHexString(data, data.length);
    }

    /**
     * The first len bytes as upper-case hex pairs separated by spaces, e.g. "64 65".
     */
    public static String byteToHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
