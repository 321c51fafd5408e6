package com.torrelin.baselib.utils;

import android.graphics.Bitmap;

/**
 * Converts NV21 frames (Y plane, then V/U pairs) to ARGB bitmaps with the BT.601 video-range
 * formula.
 */
public class NV21ToBitmap {

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // one V/U pair serves a 2x2 block of pixels
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (nv21[j * width + i] & 0xFF) - 16;
                if (y < 0) y = 0;
                int uv = uvRow + (i & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;
                r = Math.max(0, Math.min(262143, r)) >> 10;
                g = Math.max(0, Math.min(262143, g)) >> 10;
                b = Math.max(0, Math.min(262143, b)) >> 10;
                argb[j * width + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
