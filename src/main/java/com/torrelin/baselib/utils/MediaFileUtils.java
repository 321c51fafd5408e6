package com.torrelin.baselib.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Media deletion on Android 11 and later, where a file that MediaStore indexes is deleted through
 * the system's delete prompt (MediaStore.createDeleteRequest).
 */
public class MediaFileUtils {

    public interface OnDeleteResultListener {
        void onResult(boolean isDeleted);
    }

    public static void deleteImageForAndroid11(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher, List<String> paths, OnDeleteResultListener listener) {
        delete(activity, launcher, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths, listener);
    }

    public static void deleteVideoForAndroid11(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher, List<String> paths, OnDeleteResultListener listener) {
        delete(activity, launcher, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths, listener);
    }

    /**
     * Paths that MediaStore knows go to one system prompt; the user's answer comes back through
     * the launcher's callback. Paths it does not know are the app's own files and are deleted
     * directly. When nothing needs the prompt the listener gets the result at once.
     */
    private static void delete(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher, Uri collection, List<String> paths, OnDeleteResultListener listener) {
        ContentResolver resolver = activity.getContentResolver();
        List<Uri> uris = new ArrayList<>();
        boolean deleted = true;
        for (String path : paths) {
            Uri uri = queryUri(resolver, collection, path);
            if (uri != null) {
                uris.add(uri);
            } else if (!new File(path).delete()) {
                DDLog.e("delete failed:" + path);
                deleted = false;
            }
        }
        if (uris.isEmpty()) {
            listener.onResult(deleted);
            return;
        }
        PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, uris);
        launcher.launch(new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build());
    }

    /**
     * Content uri of the MediaStore row for this path, or null when it has none.
     */
    private static Uri queryUri(ContentResolver resolver, Uri collection, String path) {
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
