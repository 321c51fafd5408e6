package com.drasano.idepstech.listeners;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;

/**
 * Listener of UsbCameraReceiver. States come on the main thread; frames come on the camera's own
 * thread, MJPEG when isJpeg, else YUYV, at width x height.
 */
public interface OnUsbCameraListener {
    void onStateChanged(UsbCameraReceiver.UsbState state);

    void onFrameCallback(byte[] frame, boolean isJpeg, int width, int height);
}
