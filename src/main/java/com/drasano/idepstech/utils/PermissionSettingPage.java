package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where refused permissions can be turned on.
 */
public class PermissionSettingPage {

    /**
     * Request code of the settings page; PermissionChecker re-checks when it returns.
     */
    public static final int REQUEST_CODE = 1001;

    /**
     * newTask opens the page in its own task with no result; otherwise the activity gets
     * REQUEST_CODE back in onActivityResult.
     */
    public static void start(Activity activity, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
