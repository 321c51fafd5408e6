package com.torrelin.baselib.utils;

import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time and text formats.
 */
public class FormatUtil {

    /**
     * Current time as a file name, e.g. 20240131_154502_123 (ms keep two shots in one second apart).
     */
    public static String formatCurTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Recording time in seconds as mm:ss, or HH:mm:ss from one hour on: 75 -> "01:15".
     */
    public static String getFormatTime(int seconds) {
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    public static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
