/*
 * Reads the file in 8192-byte chunks into an MD5 digest and turns the 16 digest bytes into hex, so
 * large files are never held in memory whole.
 */
package com.torrelin.baselib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * MD5 of the file's content as 32 lower-case hex digits; null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        // Try-with-resources closes the stream on both the return and the catch path.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask turns a negative byte into 0..255 first, so -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing file, a read error or a missing MD5 algorithm all end here.
            DDLog.e("md5 failed:" + e.getMessage());
            return null;
        }
    }
}
