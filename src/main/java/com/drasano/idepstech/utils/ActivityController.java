/*
 * Singleton lifecycle callback that mirrors the live activities in a stack: each created activity
 * is pushed, each destroyed one removed, and exitApp walks the stack to finish them. The stack is
 * only complete if this instance is registered before the first activity is created.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/**
 * Keeps the stack of live activities (registered in MyApplication) and can finish them all.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {

    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private static volatile ActivityController instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityController() {
    }

    public static ActivityController getInstance() {
        if (instance == null) {
            synchronized (ActivityController.class) {
                if (instance == null) {
                    instance = new ActivityController();
                }
            }
        }
        return instance;
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    /**
     * Finishes every activity, newest first; each leaves the stack in onActivityDestroyed.
     */
    public void exitApp() {
        // Walks by index from the top, not with an iterator: finish only schedules destruction and
        // does not remove the entry here, so the indices stay valid during the loop.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }
}
