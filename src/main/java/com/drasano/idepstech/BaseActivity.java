/*
 * Base screen for the app's activities. It sets up the system bars, keeps the screen on, applies
 * the chosen language and pins the font scale to 1. Each screen registers itself with
 * MultiLanguageUtil in onCreate, and with NetworkStateReceiver and SocketClient in onStart; all
 * three are removed in onDestroy. Wifi and socket events then drive the shared flags in
 * WifiDeviceConfig: a camera-detached notice sets isDeviceDetached, and the next normal heartbeat
 * clears it and asks for device info again. Many branches depend on which subclass is running,
 * checked with instanceof.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.permission.PermissionUtils;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.LoadingDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.socket.SocketClient;

import java.lang.reflect.Method;

import notchtools.geek.com.notchtools.NotchTools;

/**
 * Wifi and socket events are only acted on by the camera, gallery, settings, help, list and
 * landscape viewer screens named in the instanceof chains. The splash, main and register screens
 * get their own handling for language, new-intent and back-press events.
 */
public class BaseActivity extends AppCompatActivity implements OnLanguageChangedListener, NetworkStateReceiver.onWifiCameraConnectListener, SocketClient.OnSocketListener {

    /**
     * Time in milliseconds of the last back press that showed the exit warning. It starts at 0, so
     * the first press always shows the warning.
     */
    private long exitTime;
    private LoadingDialog loadingDialog;

    /**
     * Only one low-power dialog is kept per screen. It is dismissed on disconnect, on destroy, and
     * before a new warning is shown.
     */
    private OkDialog lowPowerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new screen overwrites the global reference in onCreate. onDestroy clears it only if
        // it still points at this screen.
        GlobalState.runningActivity = this;
        // The status bar is hidden by default; subclasses can call setStatusBarShow(true) or
        // setFullscreen() to change it.
        setStatusBarShow(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MultiLanguageUtil.onActivityCreate(this);
        // After this call, a language change reaches onLanguageChanged until onDestroy removes the
        // listener.
        MultiLanguageUtil.addLanguageChangedListener(this);
        DDLog.e(getClass().getSimpleName() + " onCreate");

    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    public void setFullscreen() {
        setBarState(true, false);
    }

    public void setStatusBarShow(boolean isStatusBarShow) {
        setBarState(false, isStatusBarShow);
    }

    /**
     * Both public bar methods lead here. Fullscreen hides the status and navigation bars.
     * Otherwise only the status bar may be hidden, and the navigation bar is coloured gray with a
     * transparent status bar.
     */
    private void setBarState(boolean isFullscreen, boolean isStatusBarShow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notch handling only runs on API 26 and up. Any exception from it is swallowed so the
            // ImmersionBar setup below still runs.
            try {
                NotchTools.getFullScreenTools().fullScreenUseStatus(BaseActivity.this);
            } catch (Exception e) {
            }
        }
        if (isFullscreen) {
            ImmersionBar.with(BaseActivity.this)
                    .hideBar(BarHide.FLAG_HIDE_BAR).init();
        } else {
            ImmersionBar.with(BaseActivity.this)
                    .hideBar(!isStatusBarShow ? BarHide.FLAG_HIDE_STATUS_BAR : BarHide.FLAG_SHOW_BAR)
                    .navigationBarColor(R.color.color_nav_gray)
                    .statusBarColor(R.color.transparent)
                    .init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
        // Reaching the main screen closes any open socket. Other screens keep the connection that
        // is already open.
        if ((this instanceof MainActivity))
            SocketClient.getInstance().shutdown();
        // Listeners are added on every onStart but removed only in onDestroy.
        SocketClient.getInstance().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDLog.e(getClass().getSimpleName() + " OnResume");
    }


    @Override
    protected void onPause() {
        super.onPause();
        DDLog.e(getClass().getSimpleName() + " onPause");
    }

    /**
     * Runtime permissions only exist from API 23. Older devices report a grant at once, without a
     * request.
     */
    public void checkStoragePermission(final PermissionUtils.SimpleResultListener<Boolean> resultListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestStoragePermission(this, new PermissionUtils.SimpleResultListener<Boolean>() {
                @Override
                public void onResult(Boolean isGrant) {
                    resultListener.onResult(isGrant);
                }
            });
        } else resultListener.onResult(true);

    }

    /**
     * The loading dialog is built once, on first use, and reused for later calls.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        // The dialog is dismissed and dropped only while it is showing. A hidden instance is left
        // in place.
        if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
            lowPowerDialog.dismiss();
            lowPowerDialog = null;
        }
        NetworkStateReceiver.getInstance().removeCallback(this);
        SocketClient.getInstance().removeCallback(this);
        MultiLanguageUtil.removeListener(this);
        DDLog.e(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
        // A screen that finished after starting the next one is destroyed after that one's
        // onCreate, so only the running screen itself clears the reference.
        if (GlobalState.runningActivity == this) {
            GlobalState.runningActivity = null;
        }
    }

    @Override
    public void onLanguageChanged() {
        // Splash ignores language changes. Main finishes instead of recreating, and every other
        // screen recreates itself to reload its strings.
        if (!(this instanceof SplashActivity)) {
            if (((BaseActivity.this) instanceof MainActivity)) {
                finish();
            } else recreate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();
            hideKeyboard(ev, v, BaseActivity.this);// 调用方法判断是否需要隐藏键盘
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A Splash screen that receives an intent with the "exit" extra set to true finishes.
        if (this instanceof SplashActivity && intent != null) {
            boolean isExit = intent.getBooleanExtra("exit", false);
            if (isExit)
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        if ((this instanceof MainActivity) || (this instanceof RegisterActivity)) {
            // Double press to exit on the main and register screens. With exitTime 0, a press at
            // 10000 ms shows the toast and sets exitTime to 10000. A press at 11500 ms (1500
            // apart) exits the app; a press at 12500 ms would show the toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                MyToast.showWarn(this, getResources().getString(R.string.txt_press_again_to_exit_app));
                exitTime = System.currentTimeMillis();
            } else ActivityController.getInstance().exitApp();
        } else super.onBackPressed();
    }

    /**
     * 当前焦点是输入框且触摸点落在输入框之外时，隐藏软键盘
     */
    public static void hideKeyboard(MotionEvent event, View view, Activity activity) {
        try {
            // Only acts when the focused view is an EditText; all exceptions are printed and
            // ignored.
            if (view != null && view instanceof EditText) {
                int[] location = new int[]{0, 0};
                view.getLocationOnScreen(location);  // 获取输入框当前的location位置
                int left = location[0];
                int top = location[1];
                int right = left + view.getWidth();
                // Bounds are in screen coordinates to match getRawX/getRawY. For a field at (100,
                // 200) sized 300x80, right is 400 and bottom is 280. A touch at (50, 250) hides
                // the keyboard, while (400, 280) on the edge keeps it, since the comparisons are
                // strict.
                int bottom = top + view.getHeight();
                // 判断点击的点是否落在当前输入框上
                if (event.getRawX() < left || event.getRawX() > right || event.getRawY() < top || event.getRawY() > bottom) {
                    // The window token of the focused field identifies which window's keyboard to
                    // hide. HIDE_NOT_ALWAYS leaves a keyboard open that the user forced open.
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnect) {
        // On connect, only the listed device screens open the socket, and not when
        // GlobalState.isMoLinkDevice is set.
        if ((BaseActivity.this instanceof CameraWifiActivity) || (BaseActivity.this instanceof CameraUsbActivity) || (BaseActivity.this instanceof MediaGalleryActivity) || (BaseActivity.this instanceof SettingActivity) || (BaseActivity.this instanceof HelpActivity) || (BaseActivity.this instanceof ListActivity) || (BaseActivity.this instanceof VideoPlayerLandActivity) || (BaseActivity.this instanceof PhotoViewerLandscapeActivity)) {
            if (isConnect && !GlobalState.isMoLinkDevice) {
                SocketClient.getInstance().connect();
            }
        }
        // A disconnect is handled by every screen. It closes the socket, resets the detached flag
        // while device-info fetching is on, and drops the low-power dialog.
        if (!isConnect) {
            SocketClient.getInstance().shutdown();
            if (WifiDeviceConfig.get().isGetDeviceInfo) {
                WifiDeviceConfig.get().isDeviceDetached = false;
            }
            if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                lowPowerDialog.dismiss();
                lowPowerDialog = null;
            }
        }
    }

    @Override
    public void onConnectError() {
        // The toast is posted with runOnUiThread so it runs on the main thread, whatever thread
        // the socket callback comes from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showWarn(BaseActivity.this, getResources().getString(R.string.txt_cant_get_device_info));
            }
        });
    }

    @Override
    public void onNotifyLowPowerWarning() {
        DDLog.w("onNotifyLowPowerWarning");
        // The low-power warning shows only on the listed device screens.
        if ((BaseActivity.this instanceof CameraUsbActivity) || (BaseActivity.this instanceof CameraWifiActivity) || (BaseActivity.this instanceof MediaGalleryActivity) || (BaseActivity.this instanceof SettingActivity) || (BaseActivity.this instanceof HelpActivity) || (BaseActivity.this instanceof ListActivity) || (BaseActivity.this instanceof VideoPlayerLandActivity) || (BaseActivity.this instanceof PhotoViewerLandscapeActivity)) {
            DDLog.w("onNotifyLowPowerWarning111");
            if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                lowPowerDialog.dismiss();
                lowPowerDialog = null;
            }
            // A fresh dialog is built for each warning, replacing any one still referenced.
            lowPowerDialog = new OkDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_low_power_warring));
            lowPowerDialog.show();
        }
    }

    @Override
    public void onNotifyTakePhoto() {

    }

    @Override
    public void onNotifyChangeResolution() {
        // A resolution change triggers a new device-info request, but only while fetching is
        // enabled. null is passed as the callback.
        if (WifiDeviceConfig.get().isGetDeviceInfo) {
            DDLog.e("请求设备信息1");
            WifiDeviceConfig.get().getDeviceInfo(null);
        }
    }


    @Override
    public void onNotifyLowPowerHeartbeat() {

    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // Pairs with onNotifyCameraDetached. The flag is reset before the request, so only the
        // first normal heartbeat after a detach fetches device info.
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().isDeviceDetached) {
            WifiDeviceConfig.get().isDeviceDetached = false;
            DDLog.e("请求设备信息2");
            WifiDeviceConfig.get().getDeviceInfo(null);
        }
    }

    @Override
    public void onNotifyRecord() {

    }

    @Override
    public void onNotifyCameraDetached() {
        // Only marks the device detached while device-info fetching is on. The flag is consumed by
        // onNotifyNormalHeartbeat.
        if (WifiDeviceConfig.get().isGetDeviceInfo) {
            WifiDeviceConfig.get().isDeviceDetached = true;
        }
    }

    @Override
    public void onNotifyScaleToBig() {

    }

    @Override
    public void onNotifyScaleToSmall() {

    }

    @Override
    public Resources getResources() {
        // Every resource lookup forces fontScale back to 1, so the system font-size setting does
        // not resize the app's text.
        Resources res = super.getResources();
        if (res != null) {
            Configuration configuration = res.getConfiguration();
            if (res.getConfiguration().fontScale != 1) {
                configuration.fontScale = 1;
            }
            // The configuration is written back even when fontScale was already 1.
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Reads the display's initial density through reflection on WindowManagerGlobal. Returns -1 if
     * any step throws.
     */
    private int getDefaultDisplayDensity() {
        int dpi;
        try {
            Class<?> aClass = Class.forName("android.view.WindowManagerGlobal");
            Method getWmService = aClass.getMethod("getWindowManagerService");
            getWmService.setAccessible(true);
            // getWindowManagerService is static, so the receiver argument passed to invoke is
            // ignored.
            Object wmService = getWmService.invoke(aClass);
            Method getInitialDisplayDensity = wmService.getClass().getMethod("getInitialDisplayDensity", int.class);
            getInitialDisplayDensity.setAccessible(true);
            // Asks the window manager service for the initial density of the default display,
            // which is then unboxed to an int.
            Object originDensityDpi = getInitialDisplayDensity.invoke(wmService, Display.DEFAULT_DISPLAY);
            dpi = (Integer) originDensityDpi;
        } catch (Exception e) {
            e.printStackTrace();
            dpi = -1;
        }
        return dpi;
    }

}
