/*
 * Stand-in for the PlayerBase demo's utilities (not served by any registry).
 */
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the activity is the top one of this app's task. */
    public static boolean isTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return activity.hasWindowFocus();
        }
        return activity.getComponentName().equals(tasks.get(0).topActivity);
    }
}
