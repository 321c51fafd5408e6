package com.torrelin.baselib.share2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.torrelin.baselib.config.GlobalState;

import java.io.File;

/**
 * Uris for sharing files with other apps.
 */
public class FileUtil {

    /**
     * content:// uri of the file from the app's FileProvider (authority
     * GlobalState.fileProviderAuthority), so the receiving app may read it. Every shareContentType
     * goes through the provider.
     */
    public static Uri getFileUri(Context context, String shareContentType, File file) {
        return FileProvider.getUriForFile(context, GlobalState.fileProviderAuthority, file);
    }
}
