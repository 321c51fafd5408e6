/*
 * Stand-in for the MoLink box vendor's native SDK (com.wifiview.nativelibs.NativeLibs): the box it
 * talks to is kept here in plain static fields instead of a JNI link to 192.168.10.x. It keeps the
 * box's state (Wi-Fi name, password, resolutions, dual camera, reboots, a pending key press) and
 * streams JPEG frames from files it is given. The host drives it with the system properties
 * molink.frames (a JPEG file or a folder of .jpg files) and molink.dual, or the same static fields,
 * and sends a key press with pressKey(int).
 */
package com.wifiview.nativelibs;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeLibs {

    // Key codes getKeyState reports
    public static final int KEY_NONE = 0;
    public static final int KEY_PHOTO = 1;
    public static final int KEY_VIDEO = 2;
    public static final int KEY_ZOOM_IN = 3;
    public static final int KEY_ZOOM_OUT = 4;

    // The box streams at most this many frames a second
    private static final int FRAME_INTERVAL_MS = 33;

    // The box
    public static volatile String frames = System.getProperty("molink.frames");
    public static volatile boolean dual = Boolean.getBoolean("molink.dual");
    public static volatile String wifiName = "WIFI-CAMERA";
    public static volatile String password = "";
    // Index into getResolutions(), one resolution per frame size found in frames
    public static volatile int resolution = 0;
    public static volatile int bootCount = 0;
    private static int pendingKey = KEY_NONE;

    private boolean isStreaming = false;
    private List<byte[]> streamFrames = new ArrayList<>();
    private int frameIndex = 0;
    private long lastFrameTime = 0;

    /**
     * A key pressed on the box; getKeyState reports it once.
     */
    public static synchronized void pressKey(int key) {
        pendingKey = key;
    }

    /**
     * Opens the stream of the current resolution; false when the box has no frames of it.
     */
    public synchronized boolean startPreview() {
        String[] sizes = getResolutions();
        streamFrames.clear();
        if (sizes.length > 0) {
            String size = sizes[Math.min(resolution, sizes.length - 1)];
            for (File file : frameFiles()) {
                byte[] data = size.equals(sizeOf(file)) ? read(file) : null;
                if (data != null) {
                    streamFrames.add(data);
                }
            }
        }
        frameIndex = 0;
        lastFrameTime = 0;
        isStreaming = !streamFrames.isEmpty();
        return isStreaming;
    }

    /**
     * The next JPEG frame, or null while none is due (or no stream is open).
     */
    public synchronized byte[] getOneFrameBuffer() {
        if (!isStreaming) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - lastFrameTime < FRAME_INTERVAL_MS) {
            return null;
        }
        lastFrameTime = now;
        byte[] frame = streamFrames.get(frameIndex);
        frameIndex = (frameIndex + 1) % streamFrames.size();
        return frame;
    }

    public synchronized void stopPreview() {
        isStreaming = false;
        streamFrames.clear();
    }

    /**
     * The key pressed since the last call, KEY_NONE if none.
     */
    public int getKeyState() {
        synchronized (NativeLibs.class) {
            int key = pendingKey;
            pendingKey = KEY_NONE;
            return key;
        }
    }

    public boolean isDualCamera() {
        return dual;
    }

    /**
     * The box's resolutions as "width*height", one for each frame size in frames, in file order.
     */
    public String[] getResolutions() {
        List<String> sizes = new ArrayList<>();
        for (File file : frameFiles()) {
            String size = sizeOf(file);
            if (size != null && !sizes.contains(size)) {
                sizes.add(size);
            }
        }
        return sizes.toArray(new String[0]);
    }

    public int getResolution() {
        return resolution;
    }

    public boolean setResolution(int index) {
        if (index < 0 || index >= getResolutions().length) {
            return false;
        }
        resolution = index;
        return true;
    }

    public boolean setWifiName(String name) {
        wifiName = name;
        return true;
    }

    public boolean setWifiPassword(String pwd) {
        password = pwd;
        return true;
    }

    /**
     * Clears the password, leaving the box's Wi-Fi open.
     */
    public boolean resetPassword() {
        password = "";
        return true;
    }

    public boolean reboot() {
        bootCount++;
        return true;
    }

    private static List<File> frameFiles() {
        List<File> files = new ArrayList<>();
        if (frames == null) {
            return files;
        }
        File source = new File(frames);
        if (source.isDirectory()) {
            File[] list = source.listFiles();
            if (list != null) {
                Arrays.sort(list);
                for (File file : list) {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                        files.add(file);
                    }
                }
            }
        } else if (source.isFile()) {
            files.add(source);
        }
        return files;
    }

    private static String sizeOf(File file) {
        byte[] data = read(file);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options.outWidth + "*" + options.outHeight;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
