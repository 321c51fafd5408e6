package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Surface;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the phone gives the camera screens for photos and recordings: a USB camera plugged into its
 * port, a Wi-Fi link to the camera stand-in, the free space of its storage, its MediaStore (rows
 * whose files land under external storage at RELATIVE_PATH/DISPLAY_NAME), the encoder behind a
 * MediaRecorder's input surface and what its media retriever reads from a recorded file.
 */
public class MediaHost {

    private static UsbDevice plugged;

    /** Plugs in a UVC camera with these modes that films these JPEG pictures; permission is granted. */
    public static UsbDevice plugUsbCamera(List<Size> sizes, List<File> jpegFiles) {
        UVCCamera.setSupportedSizes(sizes);
        UVCCamera.setJpegFiles(jpegFiles);
        plugged = UsbHost.camera("USB Camera");
        shadowOf(usbManager()).addOrUpdateUsbDevice(plugged, true);
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        Host.idle();
        return plugged;
    }

    /** Pulls the camera out again: its stream stops, then the system tells of the detach. */
    public static void unplugUsbCamera() throws InterruptedException {
        if (plugged == null) {
            return;
        }
        shadowOf(usbManager()).removeUsbDevice(plugged);
        long deadline = System.currentTimeMillis() + 3000;
        while (streaming() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        Host.idle();
        plugged = null;
    }

    private static boolean streaming() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("UVCCamera-preview".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static UsbManager usbManager() {
        return (UsbManager) Host.app().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Joins the phone to the Wi-Fi camera's network: the camera (camera.host, 127.0.0.1 here) is
     * the gateway, and the system tells the app that the connection changed.
     */
    public static void joinCameraWifi() {
        DhcpInfo dhcp = new DhcpInfo();
        // 127.0.0.1, lowest byte first
        dhcp.gateway = dhcp.serverAddress = 0x0100007F;
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    /** The free space of the phone's shared storage. */
    public static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /** The phone's MediaStore, for this test's application. */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** What the phone's media retriever reads from a recorded video file. */
    public static void describeVideo(String path, int width, int height, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    }

    /**
     * The encoder behind a MediaRecorder's input surface (video source SURFACE), as a phone has
     * one. Robolectric's recorder surface has no buffers to draw into, so it is given those of an
     * image reader of the video size; the encoder takes each frame posted to it and counts it
     * (Robolectric's reader gets no pixels from a canvas, so only the count is known).
     */
    public static AtomicInteger encoderInput(MediaRecorder recorder) {
        ShadowMediaRecorder shadow = shadowOf(recorder);
        ImageReader reader = ImageReader.newInstance(shadow.getVideoWidth(), shadow.getVideoHeight(), PixelFormat.RGBA_8888, 2);
        AtomicInteger frames = new AtomicInteger();
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireNextImage();
            if (image != null) {
                frames.incrementAndGet();
                image.close();
            }
        }, new Handler(Looper.getMainLooper()));
        Surface input = recorder.getSurface();
        Surface readerSurface = reader.getSurface();
        long buffers = ReflectionHelpers.getField(readerSurface, "mNativeObject");
        input.transferFrom(readerSurface);
        ReflectionHelpers.callInstanceMethod(Surface.class, input, "setNativeObjectLocked",
                ReflectionHelpers.ClassParameter.from(long.class, buffers));
        return frames;
    }

    /**
     * MediaStore's files table: an insert names a file (DATA, or RELATIVE_PATH plus DISPLAY_NAME
     * under external storage) and gets a row; opening the row's uri opens that file.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final AtomicLong nextId = new AtomicLong(1);
        private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                row.put(MediaStore.MediaColumns.DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            }
            long id = nextId.getAndIncrement();
            rows.put(id, row);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /** Every row: its id, file and mime type. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE});
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue().getAsString(MediaStore.MediaColumns.DATA),
                        row.getValue().getAsString(MediaStore.MediaColumns.MIME_TYPE)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
