/*
 * Sets up process-wide state when the app starts, before any activity runs. attachBaseContext runs
 * first: it installs MultiDex, initialises the shared-preference helper and wraps the base context
 * for language support. onCreate then fills the static GlobalState fields, starts a background
 * thread for slower lookups, and registers the activity-lifecycle, network and USB-camera
 * listeners. It also configures the video player and, only in the main process, installs the crash
 * handler. getResources pins the font scale for every caller.
 */
package com.drasano.idepstech;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.PhoneUtils;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.wifi.recorders.YuvFormatUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;

public class MyApplication extends MultiDexApplication {

    /**
     * Set at the start of onCreate and read by InitializeThread through CommonUtil, so it must be
     * assigned before that thread starts.
     */
    public static Context globalContext;

    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = this;
        GlobalState.appContext = globalContext;
        DDLog.e("手机型号:" + Build.MODEL);
        // Starts the crash reporting library with the debug flag set to true.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        GlobalState.appName = "DEPSTECH-View";
        // Placeholder version text that InitializeThread overwrites with the real version name
        // once it runs.
        GlobalState.appVersion = "v3.6.0";
        GlobalState.systemModel = android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL;
        GlobalState.systemVersion = "Android " + android.os.Build.VERSION.RELEASE;
        // The system language field is filled with the value PhoneUtils derives as a country
        // calling code.
        GlobalState.systemLanguage = PhoneUtils.getCountryCallingCode(this);
        DDLog.e("appName:" + GlobalState.appName);
        // Version, file-provider and token lookups run off the main thread so onCreate can return
        // quickly.
        new InitializeThread().start();
        registerActivityLifecycleCallbacks(ActivityController.getInstance());
        initPlayer();
        // Queries which YUV format is supported once and keeps the result in GlobalState for the
        // recorders.
        GlobalState.supportFormat = YuvFormatUtil.init();
        DDLog.e("videoFormat:" + GlobalState.supportFormat);
        GlobalState.isYingYongBao = "GooglePlay".equals("YingYongBao");

        // 注册网络状态监听
        NetworkStateReceiver.getInstance().register(this);

        UsbCameraReceiver.getInstance().initUsb(this); // 注册USB相机广播监听

        // 获取当前应用和系统的Target版本
        DDLog.w("target sdk version ： " + this.getApplicationInfo().targetSdkVersion);
        DDLog.w("target build sdk ： " + Build.VERSION.SDK_INT);
        // True only on Android 10 (API 29) with a target SDK of 28 or higher; for example, target
        // 30 on API 29 gives true, while target 30 on API 30 gives false.
        GlobalState.isAndroid10TargetOver28 = this.getApplicationInfo().targetSdkVersion >= 28 && Build.VERSION.SDK_INT == 29;
        DDLog.w("isAndroid10TargetOver28 ： " + GlobalState.isAndroid10TargetOver28);

        try {
            // If getProcessName returns null, equals throws a NullPointerException. The empty
            // catch absorbs it, and the crash handler is then not installed.
            if (getProcessName(this).equals(getPackageName(this))) {
                CrashHandler.getInstance().init(this); // 初始化全局异常监听
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onTerminate() {
        // Undoes the registration done in onCreate.
        NetworkStateReceiver.getInstance().unRegister(this);
        super.onTerminate();
    }

    /**
     * 开启一个线程处理耗时操作
     */
    private class InitializeThread extends Thread {
        @Override
        public void run() {
            // The version name read from the installed package replaces the literal set in
            // onCreate.
            GlobalState.appVersion = CommonUtil.getAppVersionName(globalContext);
            String authority = CommonUtil.getFileProviderAuthority(globalContext);
            // Falls back to a fixed authority when CommonUtil finds none, so share Uris can still
            // be built.
            GlobalState.fileProviderAuthority = authority != null ? authority : "com.torrelin.depstech.fileprovider";
            CommonUtil.closeAndroidPDialog();
            // Reads the stored login token from SPHelper. This is already initialised, because
            // attachBaseContext runs before onCreate starts this thread.
            GlobalState.token = SPHelper.getInstance().getToken();
            if (GlobalState.token != null) {
                DDLog.i("isTokenValid:" + GlobalState.token.isTokenValid());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run before any class from a secondary dex is touched, which is why it comes ahead
        // of the other calls.
        MultiDex.install(this);
        //初始化SharedPreference
        SPHelper.getInstance().init(base);
        //修改多语言支持
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base));
    }

    /**
     * Sets the global video-view config once. Logging follows the player library's debug build
     * flag, ExoPlayer is the backend, and automatic orientation handling is turned off.
     */
    private void initPlayer() {
        VideoViewConfig config = VideoViewConfig.newBuilder()
                .setLogEnabled(xyz.doikki.videoplayer.BuildConfig.DEBUG)
                .setPlayerFactory(ExoMediaPlayerFactory.create())
                .setEnableOrientation(false)
                .build();
        VideoViewManager.setConfig(config);
    }

    /**
     * 获取进程的名字
     *
     * @param context
     * @return
     */
    private String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid == android.os.Process.myPid()) {
                if (proInfo.processName != null) {
                    return proInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Reads the package name from an archive file on disk and returns an empty string when it
     * cannot be parsed. The version code it reads is never returned.
     */
    private String getPackage(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        String packageName = "";
        int versionCode = 0;
        if (info != null) {
            packageName = info.packageName;
            versionCode = info.versionCode;
        }
        return packageName;
    }

    /**
     * Looks up this app's own package through PackageManager and returns null if the lookup
     * throws.
     */
    private String getPackageName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports whether the FLAG_DEBUGGABLE bit is set in the application flags, and returns false
     * if reading them throws.
     */
    public static boolean isDebug(Context context) {
        boolean debug = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return debug;
    }

    /**
     * 禁止系统改变字体字号
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The configuration is rewritten only when the scale differs from 1.0. For example, a
        // system setting of 1.3 is reset to 1.0, so text size ignores the user's font setting.
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
