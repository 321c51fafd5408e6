/*
 * Shared base for the camera preview screen: it wires the preview surface and the capture, record,
 * exposure and navigation buttons, and leaves taking photos, recording, forced stops and camera
 * switching to subclasses through abstract hooks. Device callbacks arrive through
 * takePhotoListener and recordListener. Recording events are turned into messages on mainHandler,
 * whose codes drive UI updates and connection checks on the thread that built the activity.
 * checkConnect picks a connection test from the stored connect type and shows or hides a
 * not-connected dialog, which is kept from appearing together with the no-image dialog.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.permission.PermissionUtils;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;

public abstract class BaseCameraActivity extends BaseActivity
        implements View.OnClickListener {

    protected ImageButton btnGallery;

    private ImageButton btnTakePic;
    private ImageButton btnRecord;
    private ImageButton btnSwitchCamera;
    private ImageButton btnFocus;

    protected ImageButton btnSetting;
    protected ImageButton btnRotate;
    protected ImageButton btnReturn;
    protected ImageView imgLowPower;

    private ImageButton btnExposureAdd;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;
    private TextView tvFwVersion;

    protected TextView tvRecordTime;

    private JfGLSurfaceView glSurfaceView;

    private LinearLayout layoutCtrl;
    private  LinearLayout layoutBottom;

    private ImageView imgBenchLine;

    private ImageView loadingView;

    private OkDialog noImageDialog;
    private OkDialog noConnectDialog;

    /**
     * Values of msg.what that mainHandler's switch understands; RECORD_START through RECORD_ERROR
     * are posted by recordListener.
     */
    public final int USB_PREVIEWING = 1;
    public final int WIFI_PREVIEWING = 2;
    public final int RECORD_START = 3;
    public final int RECORDING = 4;
    public final int RECORD_STOP = 5;
    public final int RECORD_ERROR = 6;
    public final int USB_PREVIEW_START = 7;
    public final int USB_PREVIEW_STOP = 8;
    public final int WIFI_PREVIEW_START = 9;
    public final int WIFI_PREVIEW_STOP = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there looks up views
        // inside it.
        setContentView(R.layout.activity_camera);
        initView();
    }

    private void initView(){
        glSurfaceView = findViewById(R.id.wifi_camera_view);
        // Registers this surface with the PreviewManager singleton, so its later rotate, onResume,
        // onRecordEnd and onRecordError calls act on this view.
        PreviewManager.getInstance().setGlSurfaceView(glSurfaceView);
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
        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                startActivity(new Intent(BaseCameraActivity.this,
                        MediaGalleryActivity.class));
            }
        });
        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // Any recording is stopped before leaving the screen. Connect type 0 with
                // isLastMoLinkDevice opens MoLinkSettingActivity with no result expected. Every
                // other case opens SettingActivity for REQUEST_SETTING, and the "size" it returns
                // is applied in onActivityResult.
                onForceStopRecord();
                if(SPHelper.getInstance().getConnectType() == 0
                        && SPHelper.getInstance().isLastMoLinkDevice()){
                    startActivity(new Intent(BaseCameraActivity.this,
                            MoLinkSettingActivity.class));
                }else{
                    startActivityForResult(new Intent(BaseCameraActivity.this, 
                            SettingActivity.class),REQUEST_SETTING);
                }
            }
        });
        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // The photo is only taken once storage permission is granted; on denial the tap
                // does nothing further.
                checkStoragePermission(new PermissionUtils
                        .SimpleResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean isGrant) {
                        if(isGrant){
                            onTakePhoto();
                        }
                    }
                });
            }
        });
        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // Recording is gated on storage permission the same way as the photo button.
                checkStoragePermission(new PermissionUtils
                        .SimpleResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean isGrant) {
                        if(isGrant){
                            onRecordVideo();
                        }
                    }
                });
            }
        });
        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
        // Padding of 40dp on the left and about 20dp on the other sides makes the return button's
        // touch area larger than its icon.
        btnReturn.setPadding(UnitUtil.dp2px(40),
                UnitUtil.dip2px(20.0f),
                UnitUtil.dp2px(20),
                UnitUtil.dp2px(20));
    }

    /**
     * 停止录制
     */
    public abstract void onForceStopRecord();

    /**
     * 拍照
     */
    public abstract void onTakePhoto();

    /**
     * 录制
     */
    public abstract void onRecordVideo();

    /**
     * wifi切换摄像头
     */
    public abstract void onWifiSwitchCamera();

    @Override
    public void onClick(View v) {
        // Focus toggles the bench-line overlay, the exposure buttons send commands through
        // WifiDeviceConfig, switch-camera delegates to the subclass, return closes the screen, and
        // rotate goes to PreviewManager.
        switch (v.getId()){
            case R.id.btn_focus:
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE
                        ? View.GONE
                        : View.VISIBLE);
                break;
            case R.id.btn_exposure_add:
                // The response listener is empty, so the UI shows no result of the exposure
                // command either way.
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
            case R.id.btn_switch_camera:
                onWifiSwitchCamera();
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_rotate:
                PreviewManager.getInstance().rotate();
                break;
        }
    }

    /**
     * onStart dims the shutter to 0.4 alpha as busy feedback. It sets the view directly, while the
     * other two callbacks post their view changes through runOnUiThread.
     */
    protected OnTakePhotoStateListener takePhotoListener =
            new OnTakePhotoStateListener() {
                @Override
                public void onStart() {
                    btnTakePic.setAlpha(0.4f);
                }

                @Override
                public void onTakePhoto(boolean isSuccess) {
                    DDLog.i("拍照成功");
                    // Full alpha is restored here only when isSuccess is true. The error path
                    // restores it in onError, together with a toast.
                    if (isSuccess){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnTakePic.setAlpha(1f);
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    DDLog.e("拍照失败:" + errorMsg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast text is the localized failure string, a colon, then the
                            // raw error message.
                            MyToast.showFail(BaseCameraActivity.this,
                                    getString(R.string.txt_take_picture_failed) +
                                            ":"
                                            + errorMsg);
                            btnTakePic.setAlpha(1f);
                        }
                    });
                }
            };

    /**
     * Each callback becomes a mainHandler message, so view work runs on the handler's thread.
     * mainHandler is declared further down, but it is only read when a callback fires, after
     * construction has finished.
     */
    public OnRecordingStateListener recordListener =
            new OnRecordingStateListener() {
                @Override
                public void OnRecordStart() {
                    mainHandler.sendEmptyMessage(RECORD_START);
                }

                @Override
                public void OnRecordProgress(int time) {
                    Message msg = new Message();
                    msg.what = RECORDING;
                    // arg1 carries the elapsed time, which the RECORDING case formats with
                    // FormatUtil.getFormatTime.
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
                    // The sentinel "not support" is replaced by a localized message. Any other
                    // text is passed through in msg.obj and appended to the failure toast.
                    if (errorMsg.equals("not support")){
                        msg.obj = getResources()
                                .getString(R.string.txt_your_phone_not_support);
                    }else {
                        msg.obj = errorMsg;
                    }
                    mainHandler.sendMessage(msg);
                }

                @Override
                public void onRecordResolutionChanged() {
                    // Unlike the other recording callbacks, this warning is shown directly instead
                    // of being posted to mainHandler.
                    MyToast.showWarnWithTime(BaseCameraActivity.this,
                            getString(R.string.txt_resolution_not_support), 4000);
                }
            };

    /**
     * Swaps the record icon and, while recording, disables the return, gallery and settings
     * buttons and dims them to 0.3 alpha. This class itself calls it only with false, on
     * RECORD_STOP and RECORD_ERROR.
     */
    public void setRecordingUI(boolean isRecording){
        btnRecord.setImageResource(isRecording ? R.mipmap.img_btn_recording :
                R.mipmap.img_btn_record);
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f :1.0f);
        btnGallery.setAlpha(isRecording ? 0.3f :1.0f);
        btnSetting.setAlpha(isRecording ? 0.3f :1.0f);
    }

    /**
     * A Handler built from a Callback with no Looper binds to the looper of the constructing
     * thread. Returning false lets Handler.handleMessage run as well; the default one does
     * nothing.
     */
    public Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the activity is finishing, late device messages are dropped, so they cannot
            // touch views or open dialogs.
            if(!isFinishing()) {
                switch (msg.what) {
                    // Frames are arriving: re-check the connection, close the loading dialog and
                    // spinner, resume PreviewManager and close the no-image dialog.
                    case WIFI_PREVIEWING:
                    case USB_PREVIEWING:
                        DDLog.e("previewing...");
                        checkConnect();
                        dismissLoadingDialog();
                        PreviewManager.getInstance().onResume();
                        hideLoadingView();
                        dismissNoImageDialog();
                        break;
                    case RECORD_START:
                        DDLog.w("录制开始");
                        // Only the icon and the timer change here; the other buttons are disabled
                        // through setRecordingUI.
                        btnRecord.setImageResource(R.mipmap.img_btn_recording);
                        tvRecordTime.setVisibility(View.VISIBLE);
                        break;
                    case RECORDING:
                        int time = msg.arg1;
                        String timeStr = FormatUtil.getFormatTime(time);
                        tvRecordTime.setText(timeStr);
                        break;
                    case RECORD_STOP:
                        DDLog.i(" 录制结束 ");
                        // INVISIBLE keeps the timer's layout space while it is hidden. Its text is
                        // reset so the next recording starts from 00:00:00.
                        tvRecordTime.setVisibility(View.INVISIBLE);
                        tvRecordTime.setText("00:00:00");
                        btnRecord.setImageResource(R.mipmap.img_btn_record);
                        setRecordingUI(false);
                        PreviewManager.getInstance().onRecordEnd();
                        break;
                    case RECORD_ERROR:
                        // PreviewManager is told first. msg.obj is appended to the failure string
                        // with no separator, unlike the photo error toast.
                        PreviewManager.getInstance().onRecordError();
                        MyToast.showFail(BaseCameraActivity.this,
                                getResources()
                                .getString(R.string.txt_record_video_failed)+msg.obj);
                        setRecordingUI(false);
                        btnRecord.setImageResource(R.mipmap.img_btn_record);
                        break;
                    case USB_PREVIEW_START:
                    case WIFI_PREVIEW_START:
                        checkConnect();
                        // Shows the spinner while the preview starts; checkConnect hides it again
                        // whenever it finds the device disconnected.
                        showLoadingView();
                    case WIFI_PREVIEW_STOP:
                        checkConnect();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });

    /**
     * Builds the dialog once, with title and content chosen by the connect type at that moment.
     * Each call shows it if hidden, closes the not-connected dialog, and reports
     * ERROR_CODE_PLUGIN_NO_PREVIEW with an empty payload, even when the dialog was already open;
     * the report's outcome is ignored.
     */
    private void showNoImageErrorDialog(){
        if (isFinishing()){
            return;
        }
        if (noImageDialog == null){
            if(SPHelper.getInstance().getConnectType() == 1){
                noImageDialog = new OkDialog(this,
                        getString(R.string.txt_usb_no_image_title),
                        getString(R.string.txt_usb_no_image_content),
                        getString(R.string.txt_depstech_email));
            }else if(SPHelper.getInstance().getConnectType() == 0){
                noImageDialog = new OkDialog(this,
                        getString(R.string.txt_wifi_no_image_title),
                        getString(R.string.txt_wifi_no_image_content),
                        getString(R.string.txt_depstech_email));
            }
        }
        if (!noImageDialog.isShowing()){
            noImageDialog.show();
            if (noConnectDialog != null && noConnectDialog.isShowing()){
                noConnectDialog.dismiss();
            }
        }
        HttpPresenter.getInstance().postBadState(BaseCameraActivity.this,
                ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW,"",
                new OnResultListener<String>() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFailed(Exception e) {

                    }
                });
    }

    private void dismissNoImageDialog(){
        if (noImageDialog != null && noImageDialog.isShowing()){
            noImageDialog.dismiss();
        }
    }

    /**
     * The lock covers only the runOnUiThread call; the dialog work itself runs on the UI thread.
     */
    public synchronized void checkConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()){
                    return;
                }
                // The dialog is created once, so its title is fixed at creation. Only the non-USB
                // variant gets an (empty) OK listener.
                if (noConnectDialog == null) {
                    if(SPHelper.getInstance().getConnectType() == 1){
                        noConnectDialog = new OkDialog(BaseCameraActivity.this,
                                getString(R.string.txt_device_not_connect),
                                getString(R.string.txt_usb_not_connect_dialog));
                    }else{
                        noConnectDialog = new OkDialog(BaseCameraActivity.this,
                                getString(R.string.txt_device_not_connect),
                                getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // Multiplying before dividing keeps integer precision: on a 2400x1080 screen
                    // this gives 960x864, whereas 2/5 alone would be 0.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2/5, GlobalState.screenHeight * 4/5);
                }
                // Content is reset on every call, so a change of connect type after creation still
                // shows the matching text.
                String dialogContent = SPHelper.getInstance().getConnectType() == 1
                        ?getString(R.string.txt_usb_not_connect_dialog)
                        : getString(R.string.txt_device_not_connect_to_setting);
                noConnectDialog.setContent(dialogContent);
                // && binds tighter than ||: the device counts as disconnected when type 0 has no
                // Wi-Fi device or type 1 has no USB camera. Any other type counts as connected and
                // closes the dialog.
                if(SPHelper.getInstance().getConnectType() == 0
                        && !GlobalState.isWifiDeviceConnected
                        || SPHelper.getInstance().getConnectType() == 1
                        && !UsbCameraReceiver.getInstance().isConnect()) {
                    if(!noConnectDialog.isShowing()) {
                        noConnectDialog.show();
                        if (noImageDialog != null && noImageDialog.isShowing()){
                            noImageDialog.dismiss();
                        }
                    }
                    // Hiding the spinner here keeps it from spinning behind the not-connected
                    // dialog.
                    hideLoadingView();
                }else {
                    if(noConnectDialog.isShowing()) {
                        noConnectDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * isAnimating keeps repeated low-power calls from restarting the blink animation. Dismissing
     * only acts after a show.
     */
    private boolean isAnimating = false;

    public void showLowPowerImg(){
        if(imgLowPower != null && !isAnimating){
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    public void dismissLowPowerImg(){
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    private void showLoadingView(){
        // The rotation only starts when the spinner is not already visible, so repeated calls do
        // not restart it. bringToFront raises it above the GL surface.
        if (loadingView != null
                && loadingView.getVisibility() != View.VISIBLE){
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    private void hideLoadingView(){
        if (loadingView != null){
            if (loadingView.getVisibility() == View.VISIBLE){
                loadingView.setVisibility(View.GONE);
            }
            // The animation is cleared even if the view was already gone, so no rotation is left
            // running.
            loadingView.clearAnimation();
        }
    }

    private boolean isButtonsShow = true;
    /**
     * The current visibility of layoutCtrl decides whether to hide or show. The bottom bar is
     * animated only when isWMS010 holds. The switch-camera button returns only once device info
     * has been fetched and the device reports dual cameras.
     */
    public void onShowViewTap() {
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            //隐藏UI
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            if (WifiDeviceConfig.get().isWMS010()){
                AnimationUtil.transOutBottom(layoutBottom);
            }
            btnSwitchCamera.setVisibility(View.GONE);
        } else {
            //显示UI
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (WifiDeviceConfig.get().isWMS010()){
                AnimationUtil.transInBottom(layoutBottom);
            }
            if (WifiDeviceConfig.get().isGetDeviceInfo
                    && WifiDeviceConfig.get().isDualCamera()){
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The firmware label appears only in debug builds, after device info has loaded and a
        // version string exists.
        if (WifiDeviceConfig.get().isGetDeviceInfo
                && WifiDeviceConfig.get().wifiCameraVersion != null
                && MyApplication.isDebug(this)){
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:"+WifiDeviceConfig.get().wifiCameraVersion);
        }else {
            tvFwVersion.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, a null Intent or a missing "size" extra leave the USB preview size
        // unchanged.
        if(requestCode == REQUEST_SETTING && resultCode == RESULT_OK){
            if(data != null){
                Size size = data.getParcelableExtra("size");
                if(size != null){
                    UsbCameraReceiver.getInstance().updateSize(size);
                }
            }
        }
    }

    /**
     * Request code matched in onActivityResult. As an instance field it is set at construction,
     * before any click can launch SettingActivity.
     */
    private final int REQUEST_SETTING = 100;
}
