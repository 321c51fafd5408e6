/*
 * Drives a USB (UVC) camera for the preview screen by wiring surface lifecycle callbacks and USB
 * attach, detach and connect events from UVCCameraHelper into one state machine. Preview starts
 * through startPlay only once both a surface exists and the device has connected. Each raw frame
 * is either passed to LocalJpegPlayer for MJPEG decoding or converted from YUYV to I420 natively
 * and passed to yuvListener, which forwards the planes to PreviewManager on the handler's thread.
 * While no frame arrives, a timed retry loop re-applies the current resolution. Activity start and
 * stop calls register and unregister USB and pause or resume the pipeline, and recording, photo
 * and rotation calls go to PreviewManager only while frames are flowing.
 */
package com.drasano.idepstech.usb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.OnYuvListener;
import com.serenegiant.usb.OnSizeCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.List;

public class UsbCameraController implements ICameraController {
    private final String TAG = "DDLog";

    /**
     * Set true by the first frame that gets through, and false on detach or disconnect; it gates
     * recording, photos and rotation, and a true value ends the retry loop.
     */
    private boolean isPreviewing = false;

    private IUsbCameraStateListener listener;
    private Activity context;
    private UVCCameraTextureView uvcCameraPreview;
    /**
     * Set by onActivityStop and cleared by onActivityStart; while true every incoming frame is
     * dropped.
     */
    private boolean isUserPause = false;
    private int previewWidth;
    private int previewHeight;
    private boolean isDestroy = false;
    /**
     * Only guards frames that arrive while a posted forward is actually running; frames arriving
     * before a queued runnable starts are still posted.
     */
    private boolean isHandleData = false;
    /**
     * A Handler built without a Looper binds to the thread that constructs this controller, so
     * every posted forward and retry runs there.
     */
    private Handler handler = new Handler();
    private boolean isDeviceConnected = false;
    private boolean isSurfaceCreate = false;
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuv(int width, int height, byte[] y, byte[] u, byte[] v) {
            if (isHandleData) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isHandleData = true;
                    PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
                    isHandleData = false;
                }
            });
        }
    };


    @SuppressLint("ClickableViewAccessibility")
    public UsbCameraController(final Activity context, UVCCameraTextureView view, IUsbCameraStateListener listener) {
        this.context = context;
        this.uvcCameraPreview = view;
        this.listener = listener;
        initUsbCamera();
        NativePlayer.init(context, new Handler());
        // Tears down any existing LocalJpegPlayer state and reinitializes it before attaching
        // yuvListener, so decoded MJPEG frames reach the same forwarding path as converted YUYV
        // frames.
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
    }

    /**
     * Set once a permission request is made for an attached device; on detach, recording is
     * stopped and the camera closed only if this is true.
     */
    private boolean isRequest = false;

    private void initUsbCamera() {
        uvcCameraPreview.setCallback(new CameraViewInterface.Callback() {
            @Override
            public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
                DDLog.w("onSurfaceCreated");
                isSurfaceCreate = true;
                // If the device is already connected, preview starts here; otherwise
                // onSupportSizes starts it after the sizes are configured.
                if (isDeviceConnected) {
                    startPlay();
                }
            }

            @Override
            public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int i, int i1) {

            }

            @Override
            public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {
                isSurfaceCreate = false;
                DDLog.w("onSurfaceDestroy");
            }
        });
        // step.4 创建UVCCameraHelper的实例
        UVCCameraHelper.getInstance().createUVCCamera(uvcCameraPreview);

        // step.5 注册USB事件广播
        UVCCameraHelper.getInstance().initUSBMonitor(context, new UVCCameraHelper.OnMyDevConnectListener() {

            @Override
            public void onAttachDev(UsbDevice device) {
                DDLog.w("onAttachDev:" + device.toString());
                // The dialog is created once and reused, and it is only shown if not already
                // visible; the permission request below still runs.
                if (GlobalState.isAndroid10TargetOver28) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (android10NGDialog == null) {
                                android10NGDialog = new Android10NotSupportDialog(context);
                            }
                            if (!android10NGDialog.isShowing()) {
                                android10NGDialog.show();
                            }
                        }
                    });
                }
                DDLog.w("request");
                // Requests at most once per attach cycle, only when hasPermission returns true and
                // the saved connect type is USB.
                if (!isRequest && UVCCameraHelper.getInstance().hasPermission(device) && SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                    isRequest = true;
                    UVCCameraHelper.getInstance().requestPermission(0);
                }
            }

            @Override
            public void onDettachDev(UsbDevice device) {
                DDLog.w("onDettachDev");
                // 拔出Usb设备
                if (isRequest) {
                    if (PreviewManager.getInstance().isRecord()) {
                        PreviewManager.getInstance().stopRecord();
                    }
                    isRequest = false;
                    // 关闭摄像头
                    UVCCameraHelper.getInstance().closeCamera();
                }
                // Detach resets the connection and preview flags and cancels any pending retry, so
                // the reconnect loop cannot fire for a removed device.
                isDeviceConnected = false;
                isPreviewing = false;
                handler.removeCallbacks(reConnectRunnable);
                PreviewManager.getInstance().clearView();
                if (listener != null) {
                    listener.onDisconnect();
                }
                NetworkStateReceiver.getInstance().checkNetwork(context);
            }

            @Override
            public void onConnectDev(UsbDevice device, boolean isConnected) {
                // The listener is told of a connection and preview start whatever isConnected
                // holds.
                isDeviceConnected = isConnected;
                if (listener != null) {
                    listener.onConnect();
                    listener.onPreviewStart();
                }
                DDLog.i("开始连接:" + isConnected);
                // Restores the full retry budget for the new connection.
                reConnectCount = 10;
                // 打开摄像头
                UVCCameraHelper.getInstance().openCamera(new OnSizeCallback() {
                    @Override
                    public void onSupportSizes(List<Size> list) {
                        // A null list keeps any previous UsbDeviceConfig.get() and skips
                        // starting playback.
                        if (list == null) {
                            return;
                        }
                        UsbDeviceConfig.get().setSupportSizes(list);
                        // Defaults to the first supported size; on the eutto flavour any listed
                        // 1280x720 MJPEG entry replaces it, and because the loop does not break,
                        // the last matching entry wins.
                        UsbDeviceConfig.get().setCurSize(UsbDeviceConfig.get().getFirstSize());
                        //如果是eutto ，则默认1280*720分辨率
                        if (FlavorUtils.isEutto()) {
                            List<Size> supportSizes = UsbDeviceConfig.get().getSupportSizes();
                            for (int i = 0; i < supportSizes.size(); i++) {
                                Size size = supportSizes.get(i);
                                if (size.width == 1280 && size.height == 720 && size.type == GlobalState.FORMAT_MJPEG) {
                                    UsbDeviceConfig.get().setCurSize(size);
                                }
                            }
                        }

                        // 配置宽高
                        UVCCameraHelper.getInstance().setDefaultFrameFormat(UsbDeviceConfig.get().getCurSize().getStreamType());
                        // Format and size are pushed to the helper here so they are in place
                        // before startPlay is called below.
                        UVCCameraHelper.getInstance().setDefaultPreviewSize(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height);
                        if (isSurfaceCreate) {
                            startPlay();
                        }
                    }
                });
            }

            @Override
            public void onDisConnectDev(UsbDevice device) {
                DDLog.w("断开连接");
                isPreviewing = false;
            }
        });

        UVCCameraHelper.getInstance().setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] data, int width, int height) {
                try {
                    // Frames are ignored after onActivityDestroy or during a user pause, so
                    // nothing is forwarded to PreviewManager then.
                    if (isDestroy || isUserPause) {
                        return;
                    }
                    previewWidth = width;
                    previewHeight = height;
                    // Only the first frame after a reset flips the flag and notifies onPreviewing;
                    // later frames skip this.
                    if (!isPreviewing) {
                        isPreviewing = true;
                        listener.onPreviewing();
                    }
                    if (UsbDeviceConfig.get() != null) {
                        // 检测当前摄像头线所支持的类型
                        if (UsbDeviceConfig.get().getCurSize() != null && UsbDeviceConfig.get().getCurSize().type == GlobalState.FORMAT_MJPEG) { // mjpeg
                            LocalJpegPlayer.decode(data, data.length);
                        } else { // yuv
                            // I420 planes are allocated per frame: for 640x480, y is 307200 bytes
                            // and u and v are 76800 bytes each, a quarter of the pixel count.
                            byte[] y = new byte[width * height];
                            byte[] u = new byte[width * height / 4];
                            byte[] v = new byte[width * height / 4];
                            NativePlayer.yuyvToI420(data, width, height, y, u, v);
                            yuvListener.onYuv(width, height, y, u, v);
                        }
                    }

                } catch (Exception e) {
                    // Any failure while handling a frame is logged and only that frame is lost;
                    // the callback keeps receiving later frames.
                    DDLog.w("预览报错:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Besides starting preview, arms the first retry check reConnectTimeout ms later, which keeps
     * firing until a frame sets isPreviewing.
     */
    private void startPlay() {
        UVCCameraHelper.getInstance().startPreview(uvcCameraPreview);
        PreviewManager.getInstance().onResume();
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

    private Android10NotSupportDialog android10NGDialog;


    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // Calls made before the first frame are ignored and the listener is never invoked.
        if (isPreviewing) {
            PreviewManager.getInstance().startRecord(1, previewWidth, previewHeight, listener);
        }
    }

    @Override
    public void setSwitchCamera(boolean isSwitch) {

    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void switchAudio(boolean isChose) {
        // Only stores the preference; nothing else in this class reads it.
        SPHelper.getInstance().setAudioEnable(isChose);
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (isPreviewing) {
            PreviewManager.getInstance().takePhoto(previewWidth, previewHeight, listener);
        }
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void switchResolution() {

    }

    @Override
    public void saveVideoToGallery() {

    }

    /**
     * Retry period in milliseconds, and the number of retry ticks left before the loop stops
     * rescheduling itself.
     */
    private int reConnectTimeout = 3000;
    private int reConnectCount = 10;

    /**
     * Re-applies the current size and format through updateResolution only if the device is still
     * connected, but always schedules the next check, so this method and reConnectRunnable
     * together form the retry loop.
     */
    private void reconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDeviceConnected) {
                    DDLog.w("重新连接");
                    UVCCameraHelper.getInstance().updateResolution(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height, UsbDeviceConfig.get().getCurSize().getStreamType());
                    PreviewManager.getInstance().onResume();
                }
            }
        });
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

    /**
     * Traced from startPlay with the count at 10: ticks at 3, 6, 9 s and so on decrement it and
     * call reconnect while no frame has arrived. The sixth tick, at about 18 s, leaves 4 and fires
     * onReconnectedFailed once while retries continue. The tick that takes it to -1, at about 33
     * s, does nothing and schedules no further tick. If a tick sees isPreviewing, the budget is
     * refilled but no new tick is scheduled.
     */
    private Runnable reConnectRunnable = new Runnable() {
        @Override
        public void run() {
            reConnectCount--;
            if (reConnectCount >= 0) {
                if (!isPreviewing) {
                    reconnect();
                    if (listener != null && reConnectCount == 4) {
                        listener.onReconnectedFailed();
                    }
                } else {
                    reConnectCount = 10;
                }
            }
        }
    };

    /**
     * Registers USB only for the USB connect type. After a user pause with the device still
     * connected, it reports preview start and restarts both frame delivery and the retry loop
     * through reconnect.
     */
    public void onActivityStart() {
        // step.5 注册USB事件广播
        if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
            UVCCameraHelper.getInstance().registerUSB();
        }
        if (isUserPause) {
            isUserPause = false;
            if (isDeviceConnected) {
                if (listener != null) {
                    listener.onPreviewStart();
                }
                reconnect();
            }
        }
    }

    @Override
    public void onActivityResume() {
    }

    /**
     * The order matters: frames are marked paused before recording stops, and the pending retry is
     * removed and the budget restored so the next start begins a fresh ten-tick loop.
     */
    public void onActivityStop() {
        UVCCameraHelper.getInstance().unregisterUSB();
        isUserPause = true;
        stopRecording();
        handler.removeCallbacks(reConnectRunnable);
        reConnectCount = 10;
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityDestroy() {
        // The flag is set before release so frames arriving during teardown are dropped; release
        // is only called when the helper reports an open camera.
        isDestroy = true;
        if (UVCCameraHelper.getInstance().isCameraOpened()) {
            UVCCameraHelper.getInstance().release();
        }
    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview(@Nullable OnPreviewCloseListener listener) {
    }
}
