package com.drasano.jpeg;

/**
 * Frame receiver of LocalJpegPlayer: one decoded frame as I420 planes.
 */
public interface OnYuvListener {
    void onYuv(int width, int height, byte[] y, byte[] u, byte[] v);
}
