/*
 * Shows a live camera preview from either a Wi-Fi device or a USB camera, and handles photo
 * capture, video recording, exposure, camera switching and opening the settings screens. The
 * nested ControllerManager builds both camera controllers up front and makes one of them active,
 * based on the stored connection type and the current link state. The rest of the activity reaches
 * it through controller.get(), which returns null when neither link is usable. Recording and
 * preview events from the controllers become messages on mainHandler, so their UI changes happen
 * in one switch on the main thread. checkConnect and showNoImageErrorDialog each dismiss the
 * other's dialog, so the two error dialogs are never shown together.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.usb.UsbCameraController;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.MoLinkController;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import okhttp3.Call;
import okhttp3.Response;

public class CameraActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener, GlobalListener.OnUsbAttachListener {
    /**
     * Message codes for mainHandler's what field. The values only need to differ from one another.
     */
    private final int USB_PREVIEWING = 1;
    private final int WIFI_PREVIEWING = 2;
    private final int RECORD_START = 3;
    private final int RECORDING = 4;
    private final int RECORD_STOP = 5;
    private final int RECORD_ERROR = 6;
    private final int USB_PREVIEW_START = 7;
    private final int USB_PREVIEW_STOP = 8;
    private final int WIFI_PREVIEW_START = 9;
    private final int WIFI_PREVIEW_STOP = 10;
    private final int RECREATE_ACTIVITY = 11;

    protected ImageButton btnGallery;
    protected ImageButton btnReturn;
    protected ImageButton btnSetting;
    protected ImageButton btnRotate;
    protected TextView tvRecordTime;
    protected ImageView imgLowPower;
    /**
     * Set while a capture is in flight so repeated taps or device key presses cannot start a
     * second capture. It is cleared on the main thread by either result callback in takePhoto.
     */
    private boolean isTakePhoto = false;
    /**
     * Tracks whether onShowViewTap last showed or hid the control overlay. onGetInfo changes
     * layoutBottom only while the overlay is shown.
     */
    private boolean isButtonsShow = true;
    /**
     * Blocks a second switch-camera request until the setResolution call in onClick finishes. Any
     * of its three callbacks clears it.
     */
    private boolean isCameraSwitching = false;
    /**
     * True between onPause and onResume. The MoLink key callbacks drop key presses while it is
     * set.
     */
    private boolean isPause = false;

    private LinearLayout layoutCtrl;
    private LinearLayout layoutBottom;
    private ImageButton btnExposureAdd;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;
    private ImageButton btnFocus;
    private ImageButton btnSwitchCamera;
    private ImageButton btnTakePic;
    private ImageButton btnRecord;
    private ImageView imgBenchLine;
    private ImageView loadingView;
    private TextView tvFwVersion;

    /**
     * Created in onCreate after initView, because the ControllerManager constructor looks up both
     * preview views by id.
     */
    private ControllerManager controller;
    /**
     * Built lazily by checkConnect and shown while the stored link type is not connected.
     */
    private OkDialog noConnectDialog;
    /**
     * Built lazily by showNoImageErrorDialog when the device is connected but gives no usable
     * image.
     */
    private OkDialog noImageDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarShow(false);
        setContentView(R.layout.activity_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //设置屏幕常亮
        initView();
        // Must follow setContentView, since the ControllerManager constructor calls findViewById
        // for the preview views.
        controller = new ControllerManager();
        // Fills GlobalState.screenWidth and screenHeight before checkConnect, which sizes
        // noConnectDialog from them.
        configScreenSize();
        // Registers for Wi-Fi device callbacks such as onGetInfo. onDestroy removes it again.
        WifiDeviceConfig.get().addCallback(this);
        // Shows the no-connection dialog at once if the chosen link is down.
        checkConnect();
        // Lets onUsbAttached recreate the activity when a USB camera is plugged in. The listener
        // is removed in onDestroy.
        GlobalListener.addUsbAttachListener(this);
    }

    /**
     * Binds the views and routes every button click to onClick.
     */
    private void initView() {
        layoutBottom = findViewById(R.id.layout_bottom);
        layoutCtrl = findViewById(R.id.layout_ctrl);
        btnExposureAdd = findViewById(R.id.btn_exposure_add);
        btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
        btnExposureRestore = findViewById(R.id.btn_exposure_restore);
        btnFocus = findViewById(R.id.btn_focus);
        imgBenchLine = findViewById(R.id.img_bench_line);
        tvFwVersion = findViewById(R.id.tv_fw_version);
        btnExposureAdd.setOnClickListener(this);
        btnExposureReduce.setOnClickListener(this);
        btnExposureRestore.setOnClickListener(this);
        btnFocus.setOnClickListener(this);
        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnSwitchCamera.setOnClickListener(this);
        loadingView = findViewById(R.id.img_loading);

        btnGallery = findViewById(R.id.btn_media_gallery);
        btnSetting = findViewById(R.id.btn_setting);
        btnRotate = findViewById(R.id.btn_rotate);
        btnTakePic = findViewById(R.id.btn_take_picture);
        imgLowPower = findViewById(R.id.img_low_power);
        btnGallery.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(this);
        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(this);
        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        DDLog.i("onBackPressed");
        // Stops recording before stopping the preview. The close listener does nothing, so
        // finish() runs without waiting for the preview to close.
        if (controller.get() != null) {
            controller.get().stopRecording();
            controller.get().stopPreview(new OnPreviewCloseListener() {
                @Override
                public void onClosed() {
                }

                @Override
                public void onError(String errMsg) {
                }
            });
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Several cases do nothing when controller.get() is null, which
        // means no camera link is active.
        switch (v.getId()) {
            case R.id.btn_media_gallery:
                startActivity(new Intent(CameraActivity.this, MediaGalleryActivity.class));
                break;
            // Stops recording and preview before leaving. The MoLink settings screen is used only
            // when the connect type is 0 and the last device was a MoLink device; every other case
            // opens SettingActivity.
            case R.id.btn_setting:
                if (controller.get() != null) {
                    controller.get().stopRecording();
                    controller.get().stopPreview(null);
                }
                if (SPHelper.getInstance().getConnectType() == 0 && SPHelper.getInstance().isLastMoLinkDevice()) {
                    startActivity(new Intent(CameraActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivity(new Intent(CameraActivity.this, SettingActivity.class));
                }
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_record:
                record();
                break;
            case R.id.btn_rotate:
                DDLog.w("controller.get:" + controller.get());
                if (controller.get() != null) {
                    controller.get().rotateVideo();
                }
                break;
            case R.id.btn_take_picture:
                takePhoto();
                break;
            case R.id.btn_exposure_add:
                // Exposure commands go straight to the Wi-Fi device configuration. The boolean
                // result is received and ignored.
                WifiDeviceConfig.get().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {
                    }
                });
                break;
            case R.id.btn_exposure_reduce:
                WifiDeviceConfig.get().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {
                    }
                });
                break;
            case R.id.btn_exposure_restore:
                WifiDeviceConfig.get().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }
                });
                break;
            case R.id.btn_focus:
                // Toggles the bench-line overlay between VISIBLE and GONE.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_switch_camera:
                // The conditions short-circuit, so switchCamera() is called only after the
                // controller, Wi-Fi link and not-already-switching checks pass. Its true result
                // starts the sequence below.
                if (controller.get() != null && GlobalState.isWifiDeviceConnected && WifiDeviceConfig.get() != null && !isCameraSwitching && WifiDeviceConfig.get().switchCamera()) {
                    isCameraSwitching = true;
                    controller.get().stopRecording();
                    controller.get().stopPreview(null);
                    controller.get().setSwitchCamera(true);
                    // After the switch, the current Wi-Fi resolution is sent again. Whatever the
                    // outcome (parsed, delivered or failed), the switching flags are reset so the
                    // button works next time.
                    RequestClient.setResolution(1, WifiDeviceConfig.get().curWifiResolution, new CallBackUtil() {
                        @Override
                        public Object onParseResponse(int method, Call call, Response response) {
                            try {
                                // Any exception while reading or parsing the body is swallowed, so
                                // the flags below are still reset.
                                String result = response.body().string();
                                if (result != null) {
                                    JsonParser.getResultCode(result);
                                }
                            } catch (Exception ignored) {

                            }
                            isCameraSwitching = false;
                            controller.get().setSwitchCamera(false);
                            return null;
                        }

                        @Override
                        public void onResponse(int method, Object object) {
                            isCameraSwitching = false;
                            controller.get().setSwitchCamera(false);
                        }

                        @Override
                        public void onFailure(int method, Call call, Exception e) {
                            isCameraSwitching = false;
                            controller.get().setSwitchCamera(false);
                        }
                    });

                }
                break;
            default:
                break;

        }
    }


    /**
     * 录像
     */
    private void record() {
        // Acts only while a preview is running, and toggles between starting and stopping a
        // recording.
        if (controller.get() != null && controller.get().isPreviewing()) {
            if (!controller.get().isRecord()) {
                controller.get().startRecording(recordingStateListener);
                // The icon and button lock are applied at once. The RECORD_START message sets the
                // icon again once the controller reports the start.
                btnRecord.setImageResource(R.mipmap.img_btn_recording);
                setRecordingUI(true);
            } else {
                // A recording can stop only once getRecordTime() exceeds 2. For example, a value
                // of 2 shows the too-short warning, while 3 stops the recording and restores the
                // record icon.
                if (controller.get().getRecordTime() > 2) {
                    controller.get().stopRecording();
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                } else {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_record_too_less));
                }
            }
        }
    }


    /**
     * 拍照
     */
    private void takePhoto() {
        // Rejects the request while a capture is pending or there is no running preview.
        if (isTakePhoto || controller.get() == null || !controller.get().isPreviewing())
            return;
        isTakePhoto = true;
        // Dims the shutter button to 0.4 alpha when capture starts. Both result callbacks post
        // back with runOnUiThread to show a toast, restore full alpha and clear isTakePhoto on the
        // main thread.
        OnTakePhotoStateListener listener = new OnTakePhotoStateListener() {
            @Override
            public void onStart() {
                btnTakePic.setAlpha(0.4f);
            }

            @Override
            public void onTakePhoto(boolean success) {
                DDLog.i("拍照成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.showSucceed(CameraActivity.this, getString(R.string.txt_take_picture_success));
                        isTakePhoto = false;
                        btnTakePic.setAlpha(1f);
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                DDLog.e("拍照失败:" + errorMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.showFail(CameraActivity.this, getString(R.string.txt_take_picture_failed) + ":" + errorMsg);
                        isTakePhoto = false;
                        btnTakePic.setAlpha(1f);
                    }
                });
            }
        };

        if (controller.get() != null) {
            controller.get().takePicture(listener);
        }

    }


    /**
     * Turns controller recording events into mainHandler messages, so the UI changes happen in
     * handleMessage on the main thread.
     */
    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int time) {
            Message message = new Message();
            message.what = RECORDING;
            // The elapsed time travels in arg1 and is formatted by FormatUtil in the RECORDING
            // case.
            message.arg1 = time;
            mainHandler.sendMessage(message);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String errorMsg) {
            Message message = new Message();
            message.what = RECORD_ERROR;
            // The exact text "not support" is replaced by a localized message. Any other error
            // text is passed through unchanged.
            message.obj = errorMsg.equals("not support") ? getResources().getString(R.string.txt_your_phone_not_support) : errorMsg;
            mainHandler.sendMessage(message);
        }

        @Override
        public void onRecordResolutionChanged() {
            // Shows a 4000 ms warning directly instead of going through mainHandler.
            MyToast.showWarnWithTime(CameraActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * Maps Wi-Fi preview events to handler messages. A failed reconnect shows the no-image dialog
     * on the main thread.
     */
    private WifiCameraController.OnWifiCameraEventListener wifiCameraStateListener = new WifiCameraController.OnWifiCameraEventListener() {
        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_START);
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEWING);
        }

        @Override
        public void onPreviewStop() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_STOP);
        }

        @Override
        public void onReconnectFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoImageErrorDialog();
                }
            });
        }
    };

    /**
     * A USB connect or disconnect reselects the active controller. A disconnect also refreshes the
     * no-connection dialog.
     */
    private IUsbCameraStateListener usbCameraStateListener = new IUsbCameraStateListener() {
        @Override
        public void onConnect() {
            // controller is assigned only after the ControllerManager constructor returns, and
            // that constructor creates the USB controller with this listener, so controller can
            // still be null here.
            if (controller != null) {
                controller.switchController();
            }
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(USB_PREVIEWING);
        }

        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(USB_PREVIEW_START);
        }

        @Override
        public void onDisconnect() {
            if (controller != null) {
                controller.switchController();
            }
            checkConnect();
        }

        @Override
        public void onReconnectedFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoImageErrorDialog();
                }
            });
        }
    };


    /**
     * Runs the UI work on the main thread. On connect it checks for a missing resolution list,
     * selects a controller and starts its preview. On disconnect it stops preview and recording,
     * then reselects, which leaves USB active only if USB is the stored type and is connected, and
     * null otherwise.
     */
    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    checkErrorCamera();
                    if (controller != null) {
                        controller.switchController();
                        if (controller.get() != null) {
                            controller.get().startPreview();
                        }
                    }
                } else {
                    if (controller != null && controller.get() != null) {
                        controller.get().stopPreview(null);
                        controller.get().stopRecording();
                    }
                    if (controller != null && controller.get() != null) {
                        controller.switchController();
                    }
                    dismissLowPowerImg();
                }
                checkConnect();
            }
        });

        // The rest applies only to a connected MoLink device: it hides the switch button and
        // installs the hardware key handler.
        if (!isConnect) {
            return;
        }
        if (!GlobalState.isMoLinkDevice) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSwitchCamera.setVisibility(View.GONE);
            }
        });
        //监听molink的设备按键事件
        MoLinkController.setKeyButtonListener(new MoLinkController.KeyButtonListener() {
            @Override
            public void onKeyPhoto() {
                if (isPause) {
                    return;
                }
                CameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNotifyTakePhoto();
                    }
                });
            }

            @Override
            public void onKeyVideo() {
                if (isPause) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNotifyRecord();
                    }
                });
            }

            @Override
            public void onKeyZoomIn() {
                if (isPause) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNotifyScaleToSmall();
                    }
                });
            }

            @Override
            public void onKeyZoomOut() {
                if (isPause) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNotifyScaleToBig();
                    }
                });
            }
        });

    }

    /**
     * Called on a single tap on the Wi-Fi preview. The current visibility of layoutCtrl decides
     * whether the overlay slides out or in. The bottom bar moves only for WMS010 devices, and the
     * switch button comes back only for dual-camera devices.
     */
    private void onShowViewTap() {
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            if (WifiDeviceConfig.get().isWMS010()) {
                AnimationUtil.transOutBottom(layoutBottom);
            }
            btnSwitchCamera.setVisibility(View.GONE);
        } else {
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (WifiDeviceConfig.get().isWMS010()) {
                AnimationUtil.transInBottom(layoutBottom);
            }
            if (WifiDeviceConfig.get() != null && WifiDeviceConfig.get().isDualCamera()) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoadingView() {
        // The visibility check keeps an already spinning indicator from restarting its rotation.
        // bringToFront keeps it above the preview views.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }

    }

    private void hideLoadingView() {
        // Clears the rotation even when the view is already hidden, so no animation is left
        // running.
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            loadingView.clearAnimation();
        }

    }

    /**
     * Built with the Handler(Callback) constructor during field initialization, so it uses the
     * looper of the thread that creates the activity. Messages are dropped once the activity is
     * finishing. Returning false lets Handler run its own handleMessage as well.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                // A preview is starting: refresh the connection dialog and show the spinner until
                // the first PREVIEWING message arrives.
                case USB_PREVIEW_START:
                case WIFI_PREVIEW_START:
                    checkConnect();
                    showLoadingView();
                    checkConnect();
                    break;
                case USB_PREVIEWING:
                case WIFI_PREVIEWING:
                    // Frames are arriving, so the spinner and any no-image dialog are removed.
                    hideLoadingView();
                    if (noImageDialog != null && noImageDialog.isShowing()) {
                        noImageDialog.dismiss();
                    }
                    break;
                case WIFI_PREVIEW_STOP:
                    checkConnect();
                    break;
                case RECORD_START:
                    DDLog.w("录制开始");
                    btnRecord.setImageResource(R.mipmap.img_btn_recording);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    break;
                case RECORDING:
                    int time = msg.arg1;
                    String strTime = FormatUtil.getFormatTime(time);
                    tvRecordTime.setText(strTime);
                    break;
                // Saves the finished video, resets the timer text to 00:00:00 and unlocks the
                // buttons that setRecordingUI disabled.
                case RECORD_STOP:
                    DDLog.i(" 录制结束 ");
                    if (controller.get() != null) {
                        if (controller.get() != null) {
                            controller.get().saveVideoToGallery();
                        }
                    }
                    tvRecordTime.setVisibility(View.INVISIBLE);
                    tvRecordTime.setText("00:00:00");
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    setRecordingUI(false);
                    break;
                case RECORD_ERROR:
                    // The controller is told about the failure, and the error text from
                    // RECORD_ERROR is appended to the toast.
                    if (controller.get() != null) {
                        if (controller.get() != null) {
                            controller.get().onRecordError();
                        }
                    }
                    MyToast.showFail(CameraActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                    setRecordingUI(false);
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    /**
     * Posts its work to the main thread, so it can be called from controller callbacks. The dialog
     * is built once with the texts for the connect type at that moment, but its content is
     * refreshed on every call.
     */
    private synchronized void checkConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (noConnectDialog == null) {
                    if (SPHelper.getInstance().getConnectType() == 1) {
                        noConnectDialog = new OkDialog(CameraActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(CameraActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // The dialog is sized from the landscape screen values set in
                    // configScreenSize. For example, 1920 by 1080 gives a width of 1920*2/5 = 768
                    // and a height of 1080*4/5 = 864.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, GlobalState.screenHeight * 4 / 5);
                }
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == 1 ? getString(R.string.txt_usb_not_connect_dialog) : getString(R.string.txt_device_not_connect_to_setting));
                // The dialog shows only when the stored type's link is down: type 0 without Wi-Fi,
                // or type 1 without USB. For any other type value neither holds, so an open dialog
                // is dismissed. Showing it also hides the spinner and the no-image dialog.
                if ((SPHelper.getInstance().getConnectType() == 0 && !GlobalState.isWifiDeviceConnected) || (SPHelper.getInstance().getConnectType() == 1 && !UsbCameraReceiver.getInstance().isConnect())) {
                    if (!noConnectDialog.isShowing()) {
                        noConnectDialog.show();
                        if (noImageDialog != null && noImageDialog.isShowing()) {
                            noImageDialog.dismiss();
                        }
                    }
                    hideLoadingView();
                } else {
                    if (noConnectDialog.isShowing()) {
                        noConnectDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Callers reach it on the main thread, either through runOnUiThread or through
     * onWifiConnectStateChanged and onResume. The dialog text depends on the connect type when the
     * dialog is first built.
     */
    private void showNoImageErrorDialog() {
        if (isFinishing()) {
            return;
        }
        if (noImageDialog == null) {
            if (SPHelper.getInstance().getConnectType() == 1) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_usb_no_image_title), getString(R.string.txt_usb_no_image_content), getString(R.string.txt_depstech_email));
            } else if (SPHelper.getInstance().getConnectType() == 0) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_wifi_no_image_title), getString(R.string.txt_wifi_no_image_content), getString(R.string.txt_depstech_email));
            }
        }
        // Showing this dialog dismisses the no-connection dialog, so only one error dialog is
        // visible.
        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            if (noConnectDialog != null && noConnectDialog.isShowing()) {
                noConnectDialog.dismiss();
            }
        }
    }

    /**
     * A null or empty supported-resolution list counts as a camera that gives no image.
     */
    private void checkErrorCamera() {
        if (WifiDeviceConfig.get() != null) {
            if (WifiDeviceConfig.get().wifiSupportResolutionList == null || WifiDeviceConfig.get().wifiSupportResolutionList.size() == 0) {
                showNoImageErrorDialog();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Only the USB controller is told about start and stop; see ControllerManager.
        controller.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before anything else so MoLink key presses work again right after resuming.
        isPause = false;
        // The firmware version label appears only when a version is known and
        // MyApplication.isDebug returns true.
        if (WifiDeviceConfig.get() != null && WifiDeviceConfig.get().wifiCameraVersion != null && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + WifiDeviceConfig.get().wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }
        checkErrorCamera();
        if (controller != null) {
            controller.onResume();
        }
    }


    @Override
    protected void onPause() {
        // Set first so key callbacks arriving during the controller pause are dropped. The
        // low-power icon is cleared because its animation is stopped.
        isPause = true;
        if (controller != null) {
            controller.onPause();
        }
        dismissLowPowerImg();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }


    @Override
    protected void onDestroy() {
        // Releases the controllers, dismisses both dialogs and drops their references before
        // super.onDestroy, then unregisters every callback added in onCreate.
        NetworkStateReceiver.getInstance().removeCallback(this);
        if (controller != null) {
            controller.onDestroy();
        }

        if (noConnectDialog != null) {
            noConnectDialog.dismiss();
            noConnectDialog = null;
        }
        if (noImageDialog != null) {
            noImageDialog.dismiss();
            noImageDialog = null;
        }
        WifiDeviceConfig.get().removeCallback(this);
        GlobalListener.removeUsbAttachListener(this);
        super.onDestroy();
    }

    /**
     * 录制时锁住返回，画廊，设置几个按钮
     * 结束录制恢复
     */
    private void setRecordingUI(boolean isRecording) {
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1f);
        btnSetting.setAlpha(isRecording ? 0.3f : 1f);
    }

    /**
     * 获取屏幕宽高
     */
    public void configScreenSize() {
        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics metric = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            GlobalState.screenWidth = metric.heightPixels;
            GlobalState.screenHeight = metric.widthPixels;
        } else {
            //横屏
            GlobalState.screenWidth = metric.widthPixels;
            GlobalState.screenHeight = metric.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }


    @Override
    public void onNotifyRecord() {
        super.onNotifyRecord();
        // Device-triggered recording applies only when the Wi-Fi controller is active.
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            record();
        }
    }

    @Override
    public void onNotifyScaleToBig() {
        super.onNotifyScaleToBig();
        // Zoom is a Wi-Fi controller feature. It is called with a null listener, so no result is
        // awaited.
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            ((WifiCameraController) controller.get()).scaleToBig(null);
        }
    }

    @Override
    public void onNotifyScaleToSmall() {
        super.onNotifyScaleToSmall();
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            ((WifiCameraController) controller.get()).scaleToSmall(null);
        }
    }

    @Override
    public void onNotifyTakePhoto() {
        super.onNotifyTakePhoto();
        // As with recording, photo requests from the device apply only to the Wi-Fi controller.
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            takePhoto();
        }

    }

    @Override
    public void onNotifyChangeResolution() {
        super.onNotifyChangeResolution();
        // A resolution change stops any running recording.
        if (controller != null && controller.get() != null) {
            controller.get().stopRecording();
        }
    }

    /**
     * 低电量心跳包
     */
    @Override
    public void onNotifyLowPowerHeartbeat() {
        super.onNotifyLowPowerHeartbeat();
        showLowPowerImg();
    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // A normal heartbeat after the device was flagged detached restarts the preview. In every
        // case it clears the low-power icon.
        if (WifiDeviceConfig.get() != null && WifiDeviceConfig.get().isDeviceDetached && controller.get() != null) {
            controller.get().startPreview();
        }
        dismissLowPowerImg();
        super.onNotifyNormalHeartbeat();
    }

    @Override
    public void onNotifyCameraDetached() {
        super.onNotifyCameraDetached();
        // Stops recording before stopping the preview.
        if (controller.get() != null) {
            controller.get().stopRecording();
            controller.get().stopPreview(null);
        }
    }

    /**
     * Tracks whether the low-power icon is showing, so repeated low-power heartbeats do not
     * restart its animation and dismiss acts only when it is shown.
     */
    private boolean isAnimating = false;

    /**
     * 显示低电量
     */
    private void showLowPowerImg() {
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    private void dismissLowPowerImg() {
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        // Device info arrives here. WMS010 devices get the bottom bar, and other devices lose the
        // bar and the bench line. Both changes happen only while the overlay is shown, so a hidden
        // overlay stays hidden.
        if (config == null) {
            return;
        }
        if (WifiDeviceConfig.get().isWMS010()) {
            if (isButtonsShow) {
                layoutBottom.setVisibility(View.VISIBLE);
            }
        } else {
            if (isButtonsShow) {
                layoutBottom.setVisibility(View.GONE);
                imgBenchLine.setVisibility(View.GONE);
            }
        }
        // The switch button appears only for a dual-camera device over Wi-Fi (connect type 0).
        if (config.isDualCamera() && SPHelper.getInstance().getConnectType() == 0) {
            btnSwitchCamera.setVisibility(View.VISIBLE);
        } else {
            btnSwitchCamera.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUsbAttached() {
        // Recreates the activity unless USB is already the selected type. connectType stays -1
        // until switchController first runs, so an attach before any selection also recreates the
        // activity.
        if(controller.connectType!=1) {
            recreate();
        }
    }

    @Override
    public void onUsbDetached() {
    }

    /**
     * Holds both camera controllers at all times and exposes only the active one. Lifecycle calls
     * reach both controllers whether or not they are active.
     */
    private class ControllerManager {
        private int connectType = -1; // -1 为默认值，0为wifi，1为usb
        /**
         * The active controller: the USB or Wi-Fi instance, or null when the stored type's link is
         * down.
         */
        private ICameraController cameraController;

        private JfGLSurfaceView wifiPreviewView;
        private UVCCameraTextureView usbPreviewView;
        private WifiCameraController wifiCameraController;
        private UsbCameraController usbCameraController;

        /**
         * The Wi-Fi preview surface is handed to PreviewManager, which reports single taps back to
         * onShowViewTap.
         */
        private ControllerManager() {
            wifiPreviewView = findViewById(R.id.wifi_camera_view);
            wifiCameraController = new WifiCameraController(CameraActivity.this, wifiCameraStateListener);
            PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
            PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
                @Override
                public void onSingleTouched() {
                    onShowViewTap();
                }
            });
            usbPreviewView = findViewById(R.id.usb_camera_view);
            usbCameraController = new UsbCameraController(CameraActivity.this, usbPreviewView, usbCameraStateListener);
        }

        /**
         * 切换相机控制器
         */
        private void switchController() {
            // Reads the stored type on every call. If the active controller is already of the
            // matching kind, nothing changes.
            connectType = SPHelper.getInstance().getConnectType();

            if (connectType == 1 && UsbCameraReceiver.getInstance().isConnect()) {
                if (cameraController == null || !(cameraController instanceof UsbCameraController)) {
                    // The old controller's preview and recording are stopped before the new one
                    // takes over.
                    if (cameraController != null) {
                        cameraController.stopPreview(null);
                        cameraController.stopRecording();
                    }
                    cameraController = usbCameraController;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DDLog.w("切换usb控制器可见");
                            usbPreviewView.setVisibility(View.VISIBLE);
                            wifiPreviewView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            } else if (connectType == 0 && GlobalState.isWifiDeviceConnected) {
                if (cameraController == null || !(cameraController instanceof WifiCameraController)) {
                    if (cameraController != null) {
                        cameraController.stopPreview(null);
                        cameraController.stopRecording();
                    }
                    cameraController = wifiCameraController;
                    // Only the Wi-Fi controller is notified with onSwitch when it becomes active.
                    cameraController.onSwitch();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DDLog.w("切换wifi控制器可见");
                            usbPreviewView.setVisibility(View.INVISIBLE);
                            wifiPreviewView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            } else {
                // Neither branch matched, so there is no usable link and callers see null from
                // get().
                DDLog.e("控制器置为空");
                cameraController = null;
            }
        }

        /**
         * May return null. Callers check before use.
         */
        public ICameraController get() {
            return cameraController;
        }

        /**
         * onStart and onStop reach only the USB controller, while pause, resume and destroy reach
         * both.
         */
        public void onStart() {
            usbCameraController.onActivityStart();
        }

        public void onPause() {
            usbCameraController.onActivityPause();
            wifiCameraController.onActivityPause();
        }

        public void onResume() {
            usbCameraController.onActivityResume();
            wifiCameraController.onActivityResume();
        }

        public void onStop() {
            usbCameraController.onActivityStop();
        }

        /**
         * Returns false when no controller is active.
         */
        public boolean isPreviewing() {
            return cameraController != null && cameraController.isPreviewing();
        }

        /**
         * Releases both controllers and the shared PreviewManager.
         */
        public void onDestroy() {
            usbCameraController.onActivityDestroy();
            wifiCameraController.onActivityDestroy();
            PreviewManager.getInstance().onRelease();
        }
    }
}
