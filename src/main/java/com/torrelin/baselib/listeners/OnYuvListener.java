package com.torrelin.baselib.listeners;

/**
 * Receives one decoded frame as I420 planes (Y, then U and V at a quarter of its size).
 */
public interface OnYuvListener {
    void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height);
}
