package com.drasano.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes single JPEG frames (MJPEG streams of the USB and Wi-Fi cameras) into I420 planes and
 * hands them to the registered frame listener. Only one listener is registered at a time, of
 * either listener type.
 */
public class LocalJpegPlayer {

    private static OnYuvListener jpegYuvListener;
    private static com.torrelin.baselib.listeners.OnYuvListener yuvListener;
    private static BitmapFactory.Options options;
    private static int[] pixels;

    /**
     * Prepares decoding; frames given to decode before init are dropped.
     */
    public static synchronized void init() {
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
    }

    /**
     * Ends decoding and drops the listener, so the next user starts from a reset player.
     */
    public static synchronized void destroy() {
        options = null;
        pixels = null;
        jpegYuvListener = null;
        yuvListener = null;
    }

    public static void setYuvListener(OnYuvListener listener) {
        jpegYuvListener = listener;
        yuvListener = null;
    }

    public static void setYuvListener(com.torrelin.baselib.listeners.OnYuvListener listener) {
        yuvListener = listener;
        jpegYuvListener = null;
    }

    /**
     * Decodes the first length bytes of jpeg. A frame that does not decode is skipped. An odd
     * width or height loses its last column or row, as I420 needs even sizes.
     */
    public static synchronized void decode(byte[] jpeg, int length) {
        if (options == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length, options);
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        if (pixels == null || pixels.length != width * height) {
            pixels = new int[width * height];
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        // New planes for every frame, as the receivers keep them (recording, photo).
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int i = 0; i < width * height; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        // U and V from the mean of each 2x2 block (BT.601 video range)
        int chromaWidth = width / 2;
        for (int j = 0; j < height / 2; j++) {
            for (int i = 0; i < chromaWidth; i++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int c = pixels[(j * 2 + k / 2) * width + i * 2 + k % 2];
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                u[j * chromaWidth + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[j * chromaWidth + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        onYuvCallback(width, height, y, u, v);
    }

    /**
     * Hands one I420 frame to the registered listener.
     */
    public static void onYuvCallback(int width, int height, byte[] y, byte[] u, byte[] v) {
        OnYuvListener jpegListener = jpegYuvListener;
        com.torrelin.baselib.listeners.OnYuvListener listener = yuvListener;
        if (jpegListener != null) {
            jpegListener.onYuv(width, height, y, u, v);
        }
        if (listener != null) {
            listener.onYuvCallback(y, u, v, width, height);
        }
    }
}
