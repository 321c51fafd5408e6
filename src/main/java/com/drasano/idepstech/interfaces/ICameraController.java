package com.drasano.idepstech.interfaces;

import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;

/**
 * Common controls of the Wi-Fi and the USB camera: preview, recording, photo and the activity
 * lifecycle.
 */
public interface ICameraController {
    void startPreview();

    void stopPreview(OnPreviewCloseListener listener);

    boolean isPreviewing();

    void startRecording(OnRecordingStateListener listener);

    void stopRecording();

    boolean isRecord();

    int getRecordTime();

    void onRecordError();

    void saveVideoToGallery();

    void takePicture(OnTakePhotoStateListener listener);

    void switchAudio(boolean open);

    void switchResolution();

    void rotateVideo();

    void setSwitchCamera(boolean isSwitchCamera);

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    /**
     * Called when the camera screen switches back to this controller; nothing to do by default.
     */
    default void onSwitch() {
    }
}
