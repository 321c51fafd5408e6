/*
 * Runs the live preview screen for a USB camera. UsbCameraReceiver delivers frames to
 * onFrameCallback: JPEG frames go to LocalJpegPlayer, which reports decoded planes through
 * yuvListener, and raw YUYV frames are converted to I420 here and passed straight to the same
 * listener. Either way, the planes end up in the PreviewManager singleton, which also carries out
 * photo capture and recording. Receiver state changes drive the loading dialog, stop any
 * recording, and hand over to CameraWifiActivity when USB goes away and a Wi-Fi device is
 * connected. The activity registers with the receiver in onCreate and unregisters in onDestroy.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.OnYuvListener;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.jpeg.LocalJpegPlayer;

public class CameraUsbActivity extends BaseCameraActivity implements OnUsbCameraListener {
    private View bgTakePhoto;
    private Android10NotSupportDialog android10NGDialog;
    /**
     * This listener is where both decode paths meet: LocalJpegPlayer calls it once it is set as
     * its listener, and onFrameCallback calls it directly for raw frames. It forwards the Y, U and
     * V planes unchanged to PreviewManager.
     */
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] YuvY, byte[] YuvU, byte[] YuvV, int width, int height) {
            PreviewManager.getInstance().onPreviewData(YuvY, YuvU, YuvV, width, height);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bgTakePhoto = findViewById(R.id.view_bg_take_photo);
        // The new Handler is bound to the looper of the thread running onCreate, which is the main
        // thread.
        NativePlayer.init(this, new Handler());
        // destroy runs before init, so each creation of this activity starts the JPEG player from
        // a reset. The listener is attached only after init.
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
        // Subscribes this activity to USB state and frame callbacks. The matching removeCallback
        // is in onDestroy.
        UsbCameraReceiver.getInstance().addUsbCallback(this);
        // A single tap on the preview is routed to onShowViewTap from the base activity.
        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });
        PreviewManager.getInstance().setBgTakePhoto(bgTakePhoto);
    }

    @Override
    public void onWifiSwitchCamera() {
    }

    @Override
    public void onTakePhoto() {
        // A photo already in progress makes the tap a no-op. Capture only starts while the camera
        // is previewing, and it uses the resolution currently selected in UsbDeviceConfig.
        if (PreviewManager.getInstance().isTakePhoto()) return;
        if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            PreviewManager.getInstance().takePhoto(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height, takePhotoListener);
        }
    }

    @Override
    public void onRecordVideo() {
        // While recording, the same action stops the recording, but only when getRecordTime is
        // above 2. At 2 or below, a warning toast is shown and the recording keeps running.
        if (PreviewManager.getInstance().isRecord()) {
            if (PreviewManager.getInstance().getRecordTime() > 2) {
                PreviewManager.getInstance().stopRecord();
            } else {
                MyToast.showWarn(this, getResources().getString(R.string.txt_record_too_less));
            }
            return;
        }
        if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            // A new recording starts only while previewing, at the current resolution. The
            // recording UI is switched on only when the start call is actually made.
            PreviewManager.getInstance().startRecord(1, UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height, recordListener);
            setRecordingUI(true);
        }
    }

    @Override
    public void onForceStopRecord() {
        if (PreviewManager.getInstance().isRecord())
            PreviewManager.getInstance().stopRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UsbCameraReceiver.getInstance().removeCallback(this);
    }

    @Override
    public void onStateChanged(UsbCameraReceiver.UsbState state) {
        // The PREVIEWING state is passed to the base class handler as USB_PREVIEWING, and it is
        // also the point where the Android 10 dialog check runs.
        if (state == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            mainHandler.sendEmptyMessage(USB_PREVIEWING);
            checkAndroid10NgDialog();
        } else if (state == UsbCameraReceiver.UsbState.STATE_DETACHED || state == UsbCameraReceiver.UsbState.STATE_NONE) {
            PreviewManager.getInstance().stopRecord();
            checkConnect();
            PreviewManager.getInstance().clearView();
            // The Wi-Fi camera is checked again now that USB no longer has priority.
            NetworkStateReceiver.getInstance().checkNetwork(this);
            if (GlobalState.isWifiDeviceConnected) {
                startActivity(new Intent(this, CameraWifiActivity.class));
                finish();
            }
        } else if (state == UsbCameraReceiver.UsbState.STATE_ATTACHED) {
            // Attached but not yet previewing, so a loading dialog covers the wait.
            showLoadingDialog();
            checkConnect();
            checkAndroid10NgDialog();
        }
    }

    private void checkAndroid10NgDialog() {
        // Does nothing unless the global flag is set and the activity is not finishing.
        // runOnUiThread lets state callbacks call this from any thread.
        if (!GlobalState.isAndroid10TargetOver28 || isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is created once and reused. The isShowing check keeps repeated
                    // ATTACHED or PREVIEWING events from showing it twice. Any exception while
                    // showing it is swallowed.
                    if (android10NGDialog == null) {
                        android10NGDialog = new Android10NotSupportDialog(CameraUsbActivity.this);
                    }
                    if (!android10NGDialog.isShowing()) {
                        android10NGDialog.show();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        // Switches to Wi-Fi only when the network is up, a Wi-Fi device is connected, and no USB
        // camera is connected, so a connected USB camera keeps this screen.
        if (isConnect && GlobalState.isWifiDeviceConnected && !UsbCameraReceiver.getInstance().isConnect()) {
            startActivity(new Intent(this, CameraWifiActivity.class));
            finish();
        }
    }

    @Override
    public void onFrameCallback(byte[] bytes, boolean isJpeg, int width, int height) {
        // Frames are dropped until the supported sizes are known.
        if (UsbDeviceConfig.get().getSupportSizes() != null) {
            if (isJpeg) {
                LocalJpegPlayer.decode(bytes, bytes.length);
            } else {
                // YUYV is converted into I420 planes: a full-size Y plane and quarter-size U and V
                // planes. For 640x480 that gives Y = 307200 bytes and U = V = 76800 bytes each.
                byte[] y = new byte[width * height];
                byte[] u = new byte[width * height / 4];
                byte[] v = new byte[width * height / 4];
                NativePlayer.yuyvToI420(bytes, width, height, y, u, v);
                yuvListener.onYuvCallback(y, u, v, width, height);
            }
        }
    }
}
