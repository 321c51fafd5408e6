package com.drasano.idepstech.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.drasano.idepstech.MyApplication;
import com.torrelin.baselib.utils.DDLog;

import java.io.OutputStream;

/**
 * Saves media through MediaStore (scoped storage, Android 11 and later) into the app's DCIM
 * folder (FileManager.getRELATIVE_MEDIA_PATH), so it lands at FileManager.getMEDIA_PATH()/name.
 */
public class MediaStoreUtil {

    /**
     * Writes the bitmap as a JPEG named fileName. Returns false when MediaStore gives no entry or
     * the write fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean saveBitmapByMediaStore(Bitmap bitmap, String fileName) {
        ContentResolver resolver = MyApplication.globalContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, FileManager.getInstance().getRELATIVE_MEDIA_PATH());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            DDLog.e("MediaStore insert failed: " + fileName);
            return false;
        }
        try (OutputStream os = resolver.openOutputStream(uri)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            DDLog.e("MediaStore save failed: " + e.getMessage());
            return false;
        }
    }
}
