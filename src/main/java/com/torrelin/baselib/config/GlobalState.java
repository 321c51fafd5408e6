/*
 * Holds process-wide state as public static fields with no locking: the app context, the running
 * Activity, a main-thread Handler, screen size, device connection flags and app and system
 * strings. It also holds fixed codes for intents, camera connection type and USB camera format.
 * The ConnectType annotation restricts marked ints to the three type codes at compile time, and
 * the YUV_FORMAT enum pairs each YUV layout name with an int code. Each value is only as current
 * as its last writer left it.
 */
package com.torrelin.baselib.config;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;

import com.torrelin.baselib.Token;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 全局变量
 */

public class GlobalState {

    /**
     * 应用上下文
     */
    public static Context appContext;
    /**
     * 注册包名 fileProviderAuthority
     */
    public static String fileProviderAuthority;
    public static boolean isAndroid10TargetOver28;

    /**
     * token
     */
    public static Token token;
    public static boolean isYingYongBao = false;

    /**
     * 当前运行的Activity
     */
    public static Activity runningActivity;

    /**
     * 主线程Handler
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 屏幕高度
     */
    public static int screenHeight;
    /**
     * 屏幕宽度
     */
    public static int screenWidth;

    public static final int INTENT_HELP = 0;
    public static final int INTENT_AGREEMENT = 1;
    public static final int INTENT_USER_PROTOCOL = 2;
    public static final int INTENT_REGISTER = 3;


    /**
     * 摄像头不存在
     */
    public static final int TYPE_UNKNOWN = -1;
    /**
     * wifi 摄像头
     */
    public static final int TYPE_WIFI = 0;
    /**
     * usb摄像头
     */
    public static final int TYPE_USB = 1;

    /**
     * usb 摄像头格式 - yuv格式
     */
    public static final int FORMAT_YUV = 4;
    /**
     * usb 摄像头格式 - mjpeg格式
     */
    public static final int FORMAT_MJPEG = 6;
    /**
     * Stays null until a format is chosen, so readers must handle null.
     */
    public static YUV_FORMAT supportFormat = null;


    /**
     * wifi 视频传输是否接通
     */
    public static  boolean isWifiDeviceConnected = false;
    /**
     * 当前连接的是否是Mo图传
     */
    public static boolean isMoLinkDevice = false;

    public static String appName = "";
    public static String appVersion = "";
    public static String systemModel = "";
    public static String systemVersion = "";

    public static int systemLanguage = 1;

    /**
     * 设备连接类型  {@link #TYPE_UNKNOWN}，{@link #TYPE_WIFI}，{@link #TYPE_USB}
     */
    @IntDef({TYPE_UNKNOWN, TYPE_WIFI, TYPE_USB})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectType {
    }


    public enum YUV_FORMAT {

        /**
         * The codes are reached through the qualified name because they are declared after the
         * constants. As compile-time constants they are inlined, so each constant receives its
         * real code.
         */
        YUV420(YUV_FORMAT.fmtYUV420),
        NV12(YUV_FORMAT.fmtNV12),
        NV21(YUV_FORMAT.fmtNV21),
        YV12(YUV_FORMAT.fmtYV12);
        /**
         * 对应usb摄像头yuv格式
         */
        private static final int fmtYUV420 = 19;
        private static final int fmtNV12 = 21;
        private static final int fmtNV21 = 39;
        private static final int fmtYV12 = 20;

        int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        public int getFormat() {
            return format;
        }
    }


}
