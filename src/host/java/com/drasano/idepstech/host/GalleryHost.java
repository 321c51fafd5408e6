package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.drasano.idepstech.utils.FileManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's side of the gallery: pictures and videos lying in the app's media folder (as the camera
 * screens saved them), what the phone's media framework knows of them (MediaStore rows, as its media
 * scanner made them; a video's length and size for MediaMetadataRetriever and MediaPlayer), and the
 * system's delete prompt that MediaStore.createDeleteRequest opens, answered as a person would.
 */
public class GalleryHost {

    /** Action of the system's delete prompt (the real one is MediaProvider's own screen). */
    public static final String DELETE_PROMPT = "host.media.DELETE_PROMPT";

    private final MediaStoreProvider mediaStore = new MediaStoreProvider();

    /** The phone's MediaStore, empty until files are put in the media folder. */
    public GalleryHost() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(Host.app(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    /** A real JPEG (64x48) in the media folder, last modified at time (ms). */
    public File putPicture(String name, long time) throws IOException {
        File file = mediaFile(name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return index(file, time, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * A small file as a video in the media folder; with durationMs > 0 the phone's media framework reads
     * its length and size (MediaMetadataRetriever) and plays it (MediaPlayer), otherwise it can't read it.
     */
    public File putVideo(String name, long time, int durationMs, int width, int height) throws IOException {
        File file = mediaFile(name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        if (durationMs > 0) {
            String path = file.getAbsolutePath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        return index(file, time, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The person answers the delete prompt the activity opened: on allow the system deletes the files and
     * their rows; the activity gets RESULT_OK, or RESULT_CANCELED on deny.
     */
    public void answerDeletePrompt(Activity activity, boolean allow) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent prompt = shadowOf(Host.app()).getNextStartedActivity();
        if (request == null || prompt == null || !DELETE_PROMPT.equals(prompt.getAction())) {
            throw new IllegalStateException("no delete prompt open: " + prompt);
        }
        if (allow) {
            ClipData uris = prompt.getClipData();
            for (int i = 0; i < uris.getItemCount(); i++) {
                mediaStore.delete(uris.getItemAt(i).getUri(), null, null);
            }
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        Host.idle();
    }

    private static File mediaFile(String name) {
        File dir = new File(FileManager.getInstance().getMEDIA_PATH());
        dir.mkdirs();
        return new File(dir, name);
    }

    private File index(File file, long time, Uri collection) {
        file.setLastModified(time);
        mediaStore.rows.put(ContentUris.withAppendedId(collection, ++mediaStore.lastId), file.getAbsolutePath());
        return file;
    }

    /** MediaStore as the phone's media provider keeps it: a row (content uri) per scanned file path. */
    private static class MediaStoreProvider extends ContentProvider {
        final Map<Uri, String> rows = new LinkedHashMap<>();
        long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Only what MediaStore is asked here: the _id of the row whose _data is a path. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (Map.Entry<Uri, String> row : rows.entrySet()) {
                if (row.getKey().toString().startsWith(uri + "/") && row.getValue().equals(selectionArgs[0])) {
                    cursor.addRow(new Object[]{ContentUris.parseId(row.getKey())});
                }
            }
            return cursor;
        }

        /** The system deletes a row with its file. */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            String path = rows.remove(uri);
            return path != null && new File(path).delete() ? 1 : 0;
        }

        /** Prompts made so far: each prompt's PendingIntent has its own request code, so it keeps its own uris. */
        private int prompts;

        /** createDeleteRequest: the PendingIntent of the system's prompt for the uris in the clip. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
                throw new UnsupportedOperationException(method);
            }
            Intent prompt = new Intent(DELETE_PROMPT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prompt.setClipData(extras.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData.class));
            Bundle result = new Bundle();
            result.putParcelable(MediaStore.EXTRA_RESULT,
                    PendingIntent.getActivity(Host.app(), ++prompts, prompt, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
