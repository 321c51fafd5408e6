/*
 * Stand-in for the app's toast helper that lives in the XToast library's package (XToast is only
 * on JitPack): warning, failure and success messages as plain android.widget.Toast.
 */
package com.hjq.xtoast;

import android.app.Activity;
import android.widget.Toast;

public class MyToast {

    public static void showWarn(Activity activity, String text) {
        show(activity, text, Toast.LENGTH_SHORT);
    }

    public static void showFail(Activity activity, String text) {
        show(activity, text, Toast.LENGTH_SHORT);
    }

    public static void showSucceed(Activity activity, String text) {
        show(activity, text, Toast.LENGTH_SHORT);
    }

    /**
     * A toast lasts about 2 s (short) or 3.5 s (long): the nearer one to durationMs is used.
     */
    public static void showWarnWithTime(Activity activity, String text, int durationMs) {
        show(activity, text, durationMs > 2750 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(Activity activity, String text, int duration) {
        Toast.makeText(activity, text, duration).show();
    }
}
