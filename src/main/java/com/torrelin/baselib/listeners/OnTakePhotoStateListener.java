package com.torrelin.baselib.listeners;

/**
 * Photo capture: started, saved (or not), or failed with a message.
 */
public interface OnTakePhotoStateListener {
    void onStart();

    void onTakePhoto(boolean isSuccess);

    void onError(String errorMsg);
}
