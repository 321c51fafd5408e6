package com.drasano.idepstech.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 日志统一管理类
 */
public class LogUtil {

    private static boolean isDebug = true;// 是否需要打印日志
    private static String customTagPrefix = "DDLog";// 自定义tag前缀

    /**
     * 禁止他人使用
     */
    private LogUtil() {
    }

    /**
     * 获取Tag：类名.方法名(L:行号)，带自定义前缀
     */
    private static String generateTag() {
        // Index 2 skips generateTag and the public log method, giving their caller. generateTag
        // must be called directly from those methods; any extra wrapper shifts the tag to the
        // wrong frame.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String tag = "%s.%s(L:%d)";// 占位符
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        // Example tag: "DDLog:MainActivity.onCreate(L:42)". The package is stripped; nested
        // classes keep their "$" part.
        tag = String.format(Locale.getDefault(), tag, callerClazzName, caller.getMethodName(),
                caller.getLineNumber());
        // An empty prefix leaves the tag without the "prefix:" part.
        tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
        return tag;
    }

    /**
     * 设置是否打印日志
     *
     * @param enable 是否开启
     */
    public static void setLogEnable(boolean enable) {
        // Global switch: it affects every caller at once.
        LogUtil.isDebug = enable;
    }

    /**
     * D:Debug（调试）
     */
    public static void d(String content) {
        // Null or empty messages are dropped silently, even with logging enabled.
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();

        Log.d(tag, content);
    }


    /**
     * D:Debug（调试）
     */
    public static void d(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.d(tag, content, tr);
    }


    /**
     * E:Error（错误）
     */
    public static void e(String content) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.e(tag, content);
    }


    /**
     * E:Error（错误）
     */
    public static void e(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.e(tag, content, tr);
    }


    /**
     * I:Info（信息）
     */
    public static void i(String content) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.i(tag, content);
    }


    /**
     * I:Info（信息）
     */
    public static void i(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.i(tag, content, tr);
    }


    /**
     * V:Verbose（冗长的）
     */
    public static void v(String content) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.v(tag, content);
    }


    /**
     * V:Verbose（冗长的）
     */
    public static void v(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.v(tag, content, tr);
    }


    /**
     * W:Warning（警告）
     */
    public static void w(String content) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.w(tag, content);
    }


    /**
     * W:Warning（警告）
     */
    public static void w(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.w(tag, content, tr);
    }


    /**
     * W:Warning（警告）
     */
    public static void w(Throwable tr) {
        // This overload has no message, so only the enable flag is checked.
        if (!isDebug) {
            return;
        }
        String tag = generateTag();

        Log.w(tag, tr);
    }


    /**
     * WTF:What a Terrible Failure（严重错误）
     */
    public static void wtf(String content) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.wtf(tag, content);
    }


    /**
     * WTF:What a Terrible Failure（严重错误）
     */
    public static void wtf(String content, Throwable tr) {
        if (!isDebug || TextUtils.isEmpty(content)) {
            return;
        }
        String tag = generateTag();
        Log.wtf(tag, content, tr);
    }


    /**
     * WTF:What a Terrible Failure（严重错误）
     */
    public static void wtf(Throwable tr) {
        if (!isDebug) {
            return;
        }
        String tag = generateTag();
        Log.wtf(tag, tr);
    }

}
