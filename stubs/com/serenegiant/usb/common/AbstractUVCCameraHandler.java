// Stand-in for the UVC camera library's camera handler: only its preview-frame listener is used.
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {

    public interface OnPreViewResultListener {
        // One frame as the camera sends it (MJPEG or YUYV) and its size.
        void onPreviewResult(byte[] data, int width, int height);
    }
}
