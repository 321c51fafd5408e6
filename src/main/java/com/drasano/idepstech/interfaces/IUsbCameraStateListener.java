package com.drasano.idepstech.interfaces;

/**
 * USB camera states that UsbCameraController reports to its screen.
 */
public interface IUsbCameraStateListener {
    void onConnect();

    void onPreviewStart();

    // The first frame has arrived.
    void onPreviewing();

    void onDisconnect();

    void onReconnectedFailed();
}
