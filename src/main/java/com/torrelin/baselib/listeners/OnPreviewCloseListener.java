package com.torrelin.baselib.listeners;

/**
 * Result of closing a camera preview.
 */
public interface OnPreviewCloseListener {
    void onClosed();

    void onError(String msg);
}
