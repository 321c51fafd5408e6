/*
 * Shows the live picture from a Wi-Fi camera and drives its photo, recording, exposure, ruler,
 * rotation and camera or resolution switching, plus the dialogs shown when no device is connected
 * or no image arrives. onCreate builds the views, registers this activity with WifiDeviceConfig
 * and GlobalListener, then checks the connection. From there, callbacks from the controller and
 * the device config feed a main-thread Handler or runOnUiThread blocks that update the UI.
 * Connection changes start or stop preview and can hand the user over to the USB screen. Boolean
 * fields such as isTakePhoto, isCameraSwitching, isSetResolution, isPause, isCameraOut and
 * isAnimating are shared between these callbacks to stop work from overlapping or repeating.
 * onDestroy undoes every registration made in onCreate.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.permission.PermissionUtils;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.MoLinkController;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;

/**
 * WiFi预览画面
 */
public class CameraWifiActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener, GlobalListener.OnUsbAttachListener {
    /**
     * Handler
     */
    //开始USB预览
    private final int USB_PREVIEWING = 1;
    //开始WIFI预览
    private final int WIFI_PREVIEWING = 2;
    //开始录像
    private final int RECORD_START = 3;
    //正在录像
    private final int RECORDING = 4;
    //录像结束
    private final int RECORD_STOP = 5;
    //录像失败
    private final int RECORD_ERROR = 6;
    //USB开始预览
    private final int USB_PREVIEW_START = 7;
    //USB停止预览
    private final int USB_PREVIEW_STOP = 8;
    //WIFI开始预览
    private final int WIFI_PREVIEW_START = 9;
    //WIFI停止预览
    private final int WIFI_PREVIEW_STOP = 10;
    //Activity重启
    private final int RECREATE_ACTIVITY = 11;

    /**
     * Spinner shown from a preview-start message until the first previewing message or a
     * disconnect.
     */
    private ImageView loadingView;
    protected TextView tvRecordTime;
    private ImageButton btnSwitchCamera;
    /**
     * Built in initView with wifiCameraStateListener. That listener is a field initializer, so it
     * is already set when the constructor runs. Preview, recording, capture, zoom and rotation all
     * go through this object.
     */
    private WifiCameraController wifiCameraController;
    protected ImageButton btnReturn, btnGallery, btnSetting, btnRotate;
    protected ImageView imgLowPower;
    /**
     * Set by takePhoto and cleared only in the success callback or in onError. A second shutter
     * press or key press while it is true does nothing.
     */
    private boolean isTakePhoto = false;//是否正在拍照
    /**
     * Mirrors whether the overlay controls are shown. onGetInfo checks it so that device info
     * arriving while the overlay is hidden does not make the bottom layout reappear.
     */
    private boolean isButtonsShow = true;  //是否正在展示

    //底部的快捷控制布局
    private LinearLayout layoutBottom;
    /**
     * Its visibility alone decides whether a tap on the preview hides or shows the overlay.
     */
    private LinearLayout layoutCtrl;

    private ImageButton btnExposureAdd;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;
    private ImageButton btnFocus;
    /**
     * Toggled by the focus button. onGetInfo hides it for devices where isWMS010 is false.
     */
    private ImageView imgBenchLine;

    private ImageButton btnTakePic;
    private ImageButton btnRecord;
    /**
     * Passed to PreviewManager in initView; this class does not touch it after that.
     */
    private View bgTakePhoto;

    /**
     * 是否正在切换摄像头
     */
    private boolean isCameraSwitching = false;
    /**
     * True between onPause and onResume. Hardware key callbacks from the MoLink device return
     * early while it is set.
     */
    private boolean isPause = false;
    /**
     * Blocks a second MoLink resolution change until MoLinkController reports success or failure.
     */
    private boolean isSetResolution = false;
    /**
     * Makes the camera-out toast appear once per detach. It is reset by a heartbeat or a Wi-Fi
     * disconnect, so the next detach warns again.
     */
    private boolean isCameraOut = false;

    /**
     * Created lazily in checkConnect. Showing it dismisses noImageDialog, and
     * showNoImageErrorDialog does the reverse, so at most one of the two is on screen.
     */
    private OkDialog noConnectDialog;
    private OkDialog noImageDialog;

    /**
     * GL surface that PreviewManager renders the Wi-Fi stream into.
     */
    private JfGLSurfaceView wifiPreviewView;
    /**
     * Shows the firmware version only when onResume finds device info, a version string and
     * MyApplication.isDebug true.
     */
    private TextView tvFwVersion;

    /**
     * The order matters. The layout must be set before initView looks up views. configScreenSize
     * must run before checkConnect, because checkConnect sizes the dialog from GlobalState. When
     * called on the main thread, runOnUiThread runs the dialog code at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the volume keys adjust the media stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_camera);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        configScreenSize();
        // Registers for onGetInfo; removed again in onDestroy.
        WifiDeviceConfig.get().addCallback(this);
        checkConnect();
        GlobalListener.addUsbAttachListener(this);

        // All three preview events only refresh the switch icon. setSwitchCameraUI posts to the UI
        // thread, so these events may arrive on any thread. onDestroy clears the listener by
        // setting null.
        GlobalListener.setPreviewListener(new GlobalListener.OnPreviewListener() {
            @Override
            public void onStartRequestPreview() {
                setSwitchCameraUI();
            }

            @Override
            public void onPreviewing() {
                setSwitchCameraUI();
            }

            @Override
            public void onStopPreview() {
                setSwitchCameraUI();
            }
        });
    }

    private void initView() {
        //WiFi摄像头预览
        wifiPreviewView = findViewById(R.id.wifi_camera_view);
        // The controller reports preview start, previewing, stop and reconnect failure through
        // wifiCameraStateListener, which turns them into mainHandler messages.
        wifiCameraController = new WifiCameraController(this, wifiCameraStateListener);
        PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
        // A single tap on the GL surface toggles the overlay controls through onShowViewTap.
        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });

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
        bgTakePhoto = findViewById(R.id.view_bg_take_photo);
        PreviewManager.getInstance().setBgTakePhoto(bgTakePhoto);
        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                startActivity(new Intent(CameraWifiActivity.this, MediaGalleryActivity.class));
            }
        });

        // Recording and preview are stopped before either settings screen opens. The MoLink
        // settings screen is chosen only when the connect type is 0, which checkConnect treats as
        // Wi-Fi, and the last device was a MoLink one.
        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                wifiCameraController.stopRecording();
                wifiCameraController.stopPreview(null);
                if (SPHelper.getInstance().getConnectType() == 0 && SPHelper.getInstance().isLastMoLinkDevice()) {
                    startActivity(new Intent(CameraWifiActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivity(new Intent(CameraWifiActivity.this, SettingActivity.class));
                }
            }
        });

        btnRotate.setOnClickListener(this);

        btnTakePic.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // Capture proceeds once the storage permission check calls back.
                checkStoragePermission(new PermissionUtils.SimpleResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean isGrant) {
                        takePhoto();
                    }
                });
            }
        });

        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                checkStoragePermission(new PermissionUtils.SimpleResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean isGrant) {
                        record();
                    }
                });
            }
        });

        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
        // Left padding is larger than the rest, which widens the touch area toward the screen
        // edge.
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
    }

    @Override
    public void onBackPressed() {
        DDLog.i("onBackPressed");
        wifiCameraController.stopRecording();

        wifiCameraController.stopPreview(new OnPreviewCloseListener() {
            @Override
            public void onClosed() {

            }

            @Override
            public void onError(String errorMsg) {

            }
        });
        finish();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_exposure_add:
                // The three exposure requests ignore their result; the UI does not change either
                // way.
                WifiDeviceConfig.get().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_exposure_reduce:
                WifiDeviceConfig.get().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_exposure_restore:
                WifiDeviceConfig.get().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_focus:
                //显示标尺
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            // Nothing happens unless a Wi-Fi device is connected. MoLink devices step to the next
            // resolution; other devices switch camera through WifiDeviceConfig.
            case R.id.btn_switch_camera:
                if (GlobalState.isWifiDeviceConnected) {
                    if (GlobalState.isMoLinkDevice) {
                        // Requires a known stream size (both sides non-zero), no resolution change
                        // in progress and an active MoLink preview. Recording and MoLink preview
                        // are stopped before the new resolution is requested. Restarting the
                        // stream is left to code outside this class.
                        if (MoLinkWifiDeviceConfig.get().streamWidth != 0 && MoLinkWifiDeviceConfig.get().streamHeight != 0 && !isSetResolution && wifiCameraController.isMoLinkPreview()) {
                            isSetResolution = true;
                            wifiCameraController.stopRecording();
                            wifiCameraController.stopMoLinkPreview();
                            DDLog.e("开始切换分辨率");
                            MoLinkController.nextResolution(new MoLinkController.SetParamsListener() {
                                @Override
                                public void onSuccess() {
                                    DDLog.e("设置成功");
                                    isSetResolution = false;
                                }

                                @Override
                                public void onFailed() {
                                    DDLog.e("设置失败");
                                    isSetResolution = false;
                                }
                            });
                        }
                    } else if (wifiCameraController != null && GlobalState.isWifiDeviceConnected && WifiDeviceConfig.get().isGetDeviceInfo && !isCameraSwitching && WifiDeviceConfig.get().switchCamera()) {
                        // Reached only when device info is loaded and no switch is pending.
                        // switchCamera() is the last operand, so short-circuiting means it is
                        // called only after every other check has passed. The flag and the
                        // controller's switch mode are both cleared in the response whatever its
                        // value.
                        isCameraSwitching = true;
                        wifiCameraController.stopRecording();
                        // Preview is stopped with a 500 ms argument before the next resolution is
                        // requested, so recording and preview are both down during the switch.
                        wifiCameraController.stopPreview(500L, null);
                        wifiCameraController.setSwitchCamera(true);
                        WifiDeviceConfig.get().setNextResolution(new OnResponseListener<Boolean>() {//切换摄像机
                            @Override
                            public void onResponse(Boolean response) {
                                isCameraSwitching = false;
                                wifiCameraController.setSwitchCamera(false);
                            }
                        });
                    }
                }
                break;
            case R.id.btn_rotate:
                wifiCameraController.rotateVideo();
                break;
            case R.id.btn_return:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 录制功能
     */
    private void record() {
        if (wifiCameraController.isPreviewing()) {
            if (!wifiCameraController.isRecord()) {
                wifiCameraController.startRecording(recordingStateListener);
                btnRecord.setImageResource(R.mipmap.img_btn_recording);
                setRecordingUI(true);
            } else {
                if (wifiCameraController.getRecordTime() > 2) {
                    wifiCameraController.stopRecording();
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                } else {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_record_too_less));
                }
            }
        }

    }

    /**
     * 拍照功能
     */
    private void takePhoto() {
        if (!isTakePhoto && wifiCameraController.isPreviewing()) {
            isTakePhoto = true;
            OnTakePhotoStateListener listener = new OnTakePhotoStateListener() {
                @Override
                public void onStart() {
                    btnTakePic.setAlpha(0.4f);
                }

                @Override
                public void onTakePhoto(boolean isSuccess) {
                    DDLog.i("拍照成功：" + isSuccess);
                    if (isSuccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isTakePhoto = false;
                                btnTakePic.setAlpha(1f);
                            }
                        });
                    }
                }

                @Override
                public void onError(final String errorMsg) {
                    DDLog.e("拍照失败:" + errorMsg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToast.showFail(CameraWifiActivity.this, CameraWifiActivity.this.getString(R.string.txt_take_picture_failed) + ":" + errorMsg);
                            isTakePhoto = false;
                            btnTakePic.setAlpha(1f);
                        }
                    });
                }
            };
            wifiCameraController.takePicture(listener);
        }
    }

    /**
     * Refreshes the switch icon, then handles the new state. On disconnect with a USB camera
     * present, it opens the USB screen and finishes. The UI work is posted with runOnUiThread:
     * connect checks for a missing resolution list and starts preview; disconnect stops preview
     * and recording and hides the low-power icon. Both end by refreshing the no-connection dialog.
     */
    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        setSwitchCameraUI();
        if (!isConnect) {
            // Cleared so that a detach after reconnecting shows the camera-out toast again.
            isCameraOut = false;
        }
        if (!isConnect && UsbCameraReceiver.getInstance().isConnect()) {
            startActivity(new Intent(this, CameraUsbActivity.class));
            finish();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    checkErrorCamera();
                    wifiCameraController.startPreview();
                } else {
                    wifiCameraController.stopPreview(null);
                    wifiCameraController.stopRecording();
                    dismissLowPowerImg();
                }
                checkConnect();
            }
        });

        if (isConnect) {
            // The same visibility rule used in onShowViewTap: device info loaded and either
            // isDualCamera or isWF070SJ, or a MoLink device reporting isDual.
            if ((WifiDeviceConfig.get().isGetDeviceInfo && (WifiDeviceConfig.get().isDualCamera() || WifiDeviceConfig.get().isWF070SJ())) || (GlobalState.isMoLinkDevice && MoLinkWifiDeviceConfig.get().isDual)) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                btnSwitchCamera.setVisibility(View.GONE);
            }
        }

        //监听MoLink设备按键
        if (isConnect && GlobalState.isMoLinkDevice) {
            // Hardware keys on a MoLink device go to the same onNotify handlers as the
            // BaseActivity hooks, on the UI thread, and are dropped while paused. The zoom-in key
            // calls onNotifyScaleToSmall and the zoom-out key calls onNotifyScaleToBig.
            MoLinkController.setKeyButtonListener(new MoLinkController.KeyButtonListener() {
                @Override
                public void onKeyPhoto() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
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

                @Override
                public void onGetConfig(MoLinkWifiDeviceConfig moLinkWifiDeviceConfig) {
                    if (moLinkWifiDeviceConfig != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isFinishing()) {
                                        btnSwitchCamera.setVisibility(MoLinkWifiDeviceConfig.get().isDual ? View.VISIBLE : View.GONE);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 是否显示功能布局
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

            if ((WifiDeviceConfig.get().isGetDeviceInfo && (WifiDeviceConfig.get().isDualCamera() || WifiDeviceConfig.get().isWF070SJ())) || (GlobalState.isMoLinkDevice && MoLinkWifiDeviceConfig.get().isDual)) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoadingView() {
        // Skipped when the spinner is already visible, so repeated start messages do not restart
        // the rotation. bringToFront keeps it above the preview surface.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            // The animation is cleared even if the view was already gone.
            loadingView.clearAnimation();
        }
    }

    /**
     * Runs on the UI thread. Connect type 1 means USB and uses the USB text; any other type gets
     * the Wi-Fi text. The content is reset on every call, because the type can change after the
     * dialog was first built. The dialog shows when the chosen transport is not connected and is
     * dismissed otherwise.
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
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // Sized from the landscape screen values, for example 2400 × 1080 gives 960 ×
                    // 864 pixels.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, GlobalState.screenHeight * 4 / 5);
                }
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == 1 ?
                        getString(R.string.txt_usb_not_connect_dialog) : getString(R.string.txt_device_not_connect_to_setting));
                if ((SPHelper.getInstance().getConnectType() == 0 && !GlobalState.isWifiDeviceConnected) ||
                       (SPHelper.getInstance().getConnectType() == 1 && !UsbCameraReceiver.getInstance().isConnect())) {
                    if (!noConnectDialog.isShowing()) {
                        // Showing this dialog also removes the no-image dialog and stops the
                        // spinner, since no frames can arrive without a connection.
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
     * Applies only to devices where isWF060Three is true and only while GlobalListener reports
     * previewing. It shows the switch button and picks one of three icons by exact width and
     * height. Any other size leaves the current icon as it is, and the button is never hidden
     * here.
     */
    private void setSwitchCameraUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (WifiDeviceConfig.get().isWF060Three()) {
                    if (GlobalListener.isPreviewing) {
                        int width = WifiDeviceConfig.get().wifiResolutionWidth;
                        int height = WifiDeviceConfig.get().wifiResolutionHeight;
                        btnSwitchCamera.setVisibility(View.VISIBLE);
                        if (width == 1920 && height == 1080) {
                            btnSwitchCamera.setImageResource(R.mipmap.img_icon_camera_switch_a);
                        } else if (width == 1920 && height == 1078) {
                            btnSwitchCamera.setImageResource(R.mipmap.img_icon_camera_switch_b);
                        } else if (width == 1920 && height == 1072) {
                            btnSwitchCamera.setImageResource(R.mipmap.img_icon_camera_switch_c);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the dialog once, from the connect type at that time. Showing it dismisses the
     * no-connection dialog. A bad-state report with ERROR_CODE_PLUGIN_NO_PREVIEW is posted on
     * every call, even if the dialog is already showing; the report's result is ignored.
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
        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            if (noConnectDialog != null && noConnectDialog.isShowing()) {
                noConnectDialog.dismiss();
            }
        }
        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "", new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    /**
     * A device whose info has arrived but whose supported-resolution list is null or empty is
     * treated as giving no image. Runs on resume and on each Wi-Fi connect.
     */
    private void checkErrorCamera() {
        if (WifiDeviceConfig.get().isGetDeviceInfo && (WifiDeviceConfig.get().wifiSupportResolutionList == null || WifiDeviceConfig.get().wifiSupportResolutionList.size() == 0)) {
            showNoImageErrorDialog();
        }
    }

    /**
     * Recording callbacks become mainHandler messages, so the UI changes run on the main thread.
     * The progress time travels in arg1 and the error text in obj.
     */
    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int time) {
            Message msg = new Message();
            msg.what = RECORDING;
            msg.arg1 = time;
            mainHandler.sendMessage(msg);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String errorMsg) {
            Message msg = new Message();
            msg.what = RECORD_ERROR;
            // The exact text "not support" is replaced by a localized message; any other error
            // text is shown as received.
            msg.obj = errorMsg.equals("not support") ? getResources().getString(R.string.txt_your_phone_not_support) : errorMsg;
            mainHandler.sendMessage(msg);
        }

        @Override
        public void onRecordResolutionChanged() {
            // Shown directly from the callback for 4000 ms rather than through the handler.
            MyToast.showWarnWithTime(CameraWifiActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * Preview lifecycle events go through mainHandler. A failed reconnect shows the no-image
     * dialog on the UI thread instead.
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
     * Created during activity construction, so it uses the main looper. Messages that arrive after
     * finish are ignored.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                // The start cases fall through into the stop case, so a start message refreshes
                // the dialog, shows the spinner and refreshes the dialog again, while a stop
                // message only refreshes it.
                case USB_PREVIEW_START:
                case WIFI_PREVIEW_START:
                    checkConnect();
                    showLoadingView();
                    //继续执行下面的checkConnect
                case WIFI_PREVIEW_STOP:
                    checkConnect();
                    break;
                case USB_PREVIEWING:
                case WIFI_PREVIEWING:
                    DDLog.e("previewing...");
                    // The first frames end loading, and any no-image dialog is dismissed because
                    // an image is now arriving.
                    hideLoadingView();
                    if (noImageDialog != null && noImageDialog.isShowing()) {
                        noImageDialog.dismiss();
                    }
                    break;
                case RECORD_START:
                    DDLog.w("录制开始");
                    btnRecord.setImageResource(R.mipmap.img_btn_recording);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    break;
                case RECORDING:
                    // arg1 holds the progress value given to OnRecordProgress, formatted by
                    // FormatUtil for the timer label.
                    int time = msg.arg1;
                    String formatTime = FormatUtil.getFormatTime(time);
                    tvRecordTime.setText(formatTime);
                    break;
                case RECORD_STOP:
                    DDLog.i(" 录制结束 ");
                    // Resets the timer label for the next recording and unlocks the navigation
                    // buttons. It also tells PreviewManager that recording ended.
                    tvRecordTime.setVisibility(View.INVISIBLE);
                    tvRecordTime.setText("00:00:00");
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    setRecordingUI(false);
                    PreviewManager.getInstance().onRecordEnd();

                    break;
                case RECORD_ERROR:
                    // The controller is told first. The toast then appends msg.obj directly after
                    // the failure text.
                    wifiCameraController.onRecordError();
                    MyToast.showFail(CameraWifiActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                    setRecordingUI(false);
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    break;
            }
            return false;
        }
    });
    /**
     * 录像时，锁安全按钮
     */
    private void setRecordingUI(boolean isRecording) {
        // While recording, only return, gallery and settings are disabled and faded to 0.3 alpha.
        // Rotate, capture and switching stay usable.
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1f);
        btnSetting.setAlpha(isRecording ? 0.3f : 1f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().wifiCameraVersion != null && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + WifiDeviceConfig.get().wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }
        checkErrorCamera();
        wifiCameraController.onActivityResume();
    }

    @Override
    protected void onPause() {
        // isPause is set before the controller pauses, so key callbacks arriving during the pause
        // are dropped. Hiding the low-power icon also resets isAnimating.
        isPause = true;
        wifiCameraController.onActivityPause();
        dismissLowPowerImg();
        super.onPause();
    }


    @Override
    protected void onStop() {
        // The controller receives onActivityPause here as well as in onPause.
        super.onStop();
        wifiCameraController.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations from onCreate, releases the controller and dismisses the
        // no-connection dialog before the base class is destroyed.
        NetworkStateReceiver.getInstance().removeCallback(this);
        wifiCameraController.onActivityDestroy();
        if (noConnectDialog != null) {
            noConnectDialog.dismiss();
            noConnectDialog = null;
        }
        WifiDeviceConfig.get().removeCallback(this);
        GlobalListener.removeUsbAttachListener(this);
        GlobalListener.setPreviewListener(null);
        super.onDestroy();
    }

    /**
     * Stores the screen size as if it were in landscape: in portrait the metrics are swapped. A
     * portrait 1080 × 2400 display gives screenWidth 2400 and screenHeight 1080.
     */
    public void configScreenSize() {
        Configuration mConfiguration = this.getResources().getConfiguration();
        int ori = mConfiguration.orientation; //获取屏幕方向
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = metrics.heightPixels;
            GlobalState.screenHeight = metrics.widthPixels;
        } else {
            GlobalState.screenWidth = metrics.widthPixels;
            GlobalState.screenHeight = metrics.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    public void onNotifyRecord() {
        super.onNotifyRecord();
        record();
    }

    @Override
    public void onNotifyScaleToBig() {
        super.onNotifyScaleToBig();
        wifiCameraController.scaleToBig(null);
    }

    @Override
    public void onNotifyScaleToSmall() {
        super.onNotifyScaleToSmall();
        wifiCameraController.scaleToSmall(null);
    }

    @Override
    public void onNotifyTakePhoto() {
        super.onNotifyTakePhoto();
        takePhoto();
    }

    @Override
    public void onNotifyChangeResolution() {
        super.onNotifyChangeResolution();
        // A resolution change ends any recording in progress.
        wifiCameraController.stopRecording();
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {
        super.onNotifyLowPowerHeartbeat();
        showLowPowerImg();
        isCameraOut = false;
    }

    @Override
    public void onNotifyNormalHeartbeat() {
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().isDeviceDetached) {
            wifiCameraController.startPreview();
        }
        dismissLowPowerImg();
        isCameraOut = false;
        super.onNotifyNormalHeartbeat();
    }

    @Override
    public void onNotifyCameraDetached() {
        super.onNotifyCameraDetached();
        wifiCameraController.stopRecording();
        wifiCameraController.stopPreview(null);
        if (!isCameraOut) {
            isCameraOut = true;
            MyToast.showWarn(CameraWifiActivity.this, getResources().getString(R.string.txt_camera_out));
        }
    }

    /**
     * True while the low-power icon is shown. It makes repeated show or dismiss calls do nothing.
     */
    private boolean isAnimating = false;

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
        if (config.isGetDeviceInfo) {
            if (config.isWMS010()) {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            } else {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.GONE);
                    imgBenchLine.setVisibility(View.GONE);
                }
            }

            if ((config.isDualCamera() || config.isWF070SJ() )&& SPHelper.getInstance().getConnectType() == 0) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                btnSwitchCamera.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUsbAttached() {
        if (!GlobalState.isWifiDeviceConnected && UsbCameraReceiver.getInstance().isConnect()) {
            startActivity(new Intent(this, CameraUsbActivity.class));
            finish();
        }
    }

    @Override
    public void onUsbDetached() {

    }

}
