package com.torrelin.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permissions. A request goes through the activity's ActivityResultRegistry: the system
 * answer arrives in the activity's onRequestPermissionsResult, which hands it to the registry and
 * from there to the listener, so no activity has to forward it.
 */
public class PermissionUtils {

    /**
     * Read and save photos and videos: media permissions from Android 13, read storage from
     * Android 11 (files are saved through MediaStore), read and write storage before.
     */
    public static final String[] MEDIA_PERMISSION = mediaPermissions();

    public static final String[] MEDIA_AND_CAMERA_PERMISSION = concat(MEDIA_PERMISSION, Manifest.permission.CAMERA);

    private static final AtomicInteger requestSeq = new AtomicInteger();

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestStoragePermission(Activity activity, SimpleResultListener<Boolean> listener) {
        requestPermission(activity, listener, MEDIA_PERMISSION);
    }

    /**
     * listener gets true when all are granted (at once if they already are), false when any is
     * refused or the request is cancelled.
     */
    public static void requestPermission(Activity activity, final SimpleResultListener<Boolean> listener, String... permissions) {
        if (hasPermission(activity, permissions)) {
            listener.onResult(true);
            return;
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_request_" + requestSeq.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        listener.onResult(!result.isEmpty() && !result.containsValue(false));
                    }
                });
        launcher[0].launch(permissions);
    }

    private static String[] mediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static String[] concat(String[] permissions, String permission) {
        String[] all = Arrays.copyOf(permissions, permissions.length + 1);
        all[permissions.length] = permission;
        return all;
    }

    /**
     * Result listener for a permission request.
     */
    public abstract static class SimpleResultListener<T> {
        public abstract void onResult(T result);
    }
}
