/*
 * Start screen that records the screen size, runs a consent and permission flow before loading
 * data, and lets the user pick a camera connection and enter it. The connection type stored in
 * SPHelper drives both the icon shown and which camera activity is started; -1 means nothing has
 * been chosen yet, 0 means Wi-Fi and 1 means USB. initPermission calls initData either directly or
 * only after PermissionChecker reports that every permission is granted. initData starts a request
 * thread, loads local media lists, fetches a uid and then uploads crash logs. The activity
 * registers itself as a USB attach listener in onCreate and removes itself in onDestroy.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.http.user.RequestThread;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.OTGChecker;
import com.drasano.idepstech.utils.PermissionChecker;
import com.drasano.idepstech.utils.UidUtil;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.PermissionDialog;
import com.drasano.idepstech.view.PrivacyDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;
import com.drasano.idepstech.view.UploadLogDialog;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements GlobalListener.OnUsbAttachListener {
    private Button btnEnterDevice;
    private TextView tvVersion;
    private ImageView imgType;
    private LinearLayout layoutConnectType;
    /**
     * Created in initPermission during onCreate, so it is non-null by the time onActivityResult
     * forwards results to it.
     */
    private PermissionChecker permissionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size is recorded right after the layout is set, so GlobalState holds
        // landscape-ordered dimensions before any other screen reads them.
        setFullscreen();
        setContentView(R.layout.activity_main);
        configScreenSize();

        initPermission();

        btnEnterDevice = findViewById(R.id.btn_enter_device);
        btnEnterDevice.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // The type is read on every click rather than cached, so a choice made in the
                // connect-type dialog or elsewhere takes effect immediately.
                int type = SPHelper.getInstance().getConnectType();
                if (type == -1) {   //如果选项界面未选择就跳转，就直接进入选择界面
                    // With no type stored, the chooser opens first, and navigation happens only in
                    // its dismiss callback after the stored type is read again.
                    showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setConnectTypeUI();
                            int type = SPHelper.getInstance().getConnectType();
                            // If USB was chosen on a phone without OTG support, the warning and
                            // report in otgNotSupport run and no camera screen is opened.
                            if (type == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {  //选择的USB连接且手机不支持OTG
                                otgNotSupport();
                                return;
                            } else if (type == 0) {
                                // Choosing Wi-Fi triggers a network check through
                                // NetworkStateReceiver before the Wi-Fi camera screen starts.
                                NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                            }

                            // If the dialog was closed without a choice, the type is still -1 and
                            // the user stays on this screen.
                            if (type != -1) {
                                startActivity(new Intent(MainActivity.this, type == 1 ? CameraUsbActivity.class : CameraWifiActivity.class));
                            }
                        }
                    });
                } else if (type == 1) { //选择的USB连接
                    // Re-reads the same stored value that selected this branch, so in practice
                    // only the OTG check decides whether to navigate.
                    if (SPHelper.getInstance().getConnectType() == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {
                        otgNotSupport();
                        return;
                    }
                    startActivity(new Intent(MainActivity.this, CameraUsbActivity.class));
                } else if (type == 0) { //选择的WIFI连接
                    startActivity(new Intent(MainActivity.this, CameraWifiActivity.class));
                }
            }
        });

        //更新版本信息
        tvVersion = findViewById(R.id.tv_version);
        // Falls back to a fixed version label when GlobalState.appVersion is null.
        tvVersion.setText(null != GlobalState.appVersion ? GlobalState.appVersion : "v 1.0.2");

        imgType = findViewById(R.id.img_type);
        layoutConnectType = findViewById(R.id.layout_connect_type);
        // Lets the user change the connection type without navigating; on dismiss the icon is
        // refreshed and the same OTG and network checks as the enter button run.
        layoutConnectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectTypeUI();
                        if (SPHelper.getInstance().getConnectType() == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {
                            otgNotSupport();
                            return;
                        } else if (SPHelper.getInstance().getConnectType() == 0) {
                            NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                        }
                    }
                });
            }
        });
        // Sets the icon once at startup; onResume, USB attach and Wi-Fi connect events refresh it
        // again later.
        setConnectTypeUI();

        //仅debug版显示上传日志弹窗入口
        if (BuildConfig.DEBUG) {
            // Tapping the version label opens the log upload dialog only in debug builds; release
            // builds attach no listener.
            tvVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadLogDialog dialog = new UploadLogDialog(MainActivity.this);
                    dialog.show();
                }
            });
        }

        // Paired with removeUsbAttachListener in onDestroy so the listener list does not keep a
        // destroyed activity.
        GlobalListener.addUsbAttachListener(this);
    }

    /**
     * Pads the version label and the connect-type row by the given height. For example, height 48
     * gives the label right and bottom padding of 48, and the row padding of 30, 10, 48, 10.
     */
    public void setNavHeight(int height) {
        tvVersion.setPadding(0, 0, height, height);
        layoutConnectType.setPadding(30, 10, height, 10);
    }

    private void initPermission() {
        permissionChecker = new PermissionChecker(this, new PermissionChecker.OnPermissionResultListener() {
            @Override
            public void onPermissionAllAgree() {
                DDLog.e("权限全部通过");
                initData();
            }
        });

        // When permissions are missing, a privacy dialog comes first only if FlavorUtils.isEutto()
        // is false and GlobalState.isYingYongBao is true; otherwise the permission dialog is shown
        // directly.
        if (!permissionChecker.isAllPermissionGrant()) {
            if (!FlavorUtils.isEutto() && GlobalState.isYingYongBao) {
                PrivacyDialog privacyDialog = new PrivacyDialog(this, new PrivacyDialog.OnAgreeListener() {
                    @Override
                    public void onAgree() {
                        PermissionDialog dialog = new PermissionDialog(MainActivity.this, new PermissionDialog.onDialogCallback() {
                            @Override
                            public void onAgree() {
                                DDLog.w("同意申请权限");
                                permissionChecker.check();
                            }

                            @Override
                            public void onDisAgree() {
                                DDLog.w("不同意申请权限");
                                // Refusing the permission request exits the whole app through
                                // ActivityController rather than just closing this screen.
                                ActivityController.getInstance().exitApp();
                            }
                        });
                        dialog.show();
                    }

                    @Override
                    public void onDisagree() {
                        // Declining the privacy terms shows only ProtocolNotAgreeDialog; no
                        // permission request is made on this path.
                        ProtocolNotAgreeDialog protocolNotAgreeDialog = new ProtocolNotAgreeDialog(MainActivity.this);
                        protocolNotAgreeDialog.show();
                    }
                });
                privacyDialog.show();
            } else {
                PermissionDialog dialog = new PermissionDialog(this, new PermissionDialog.onDialogCallback() {
                    @Override
                    public void onAgree() {
                        DDLog.w("同意申请权限");
                        permissionChecker.check();
                    }

                    @Override
                    public void onDisAgree() {
                        DDLog.w("不同意申请权限");
                        ActivityController.getInstance().exitApp();
                    }
                });
                dialog.show();
            }

        } else {
            // When everything is already granted, data loads immediately with no dialogs.
            initData();
        }
    }

    private void initData() {
        RequestThread requestThread = new RequestThread();
        requestThread.start(this);

        //初始化本地文件
        if ((FileManager.getInstance().getPictureList() == null || FileManager.getInstance().getPictureList().size() == 0) && (FileManager.getInstance().getVideoList() == null || FileManager.getInstance().getVideoList().size() == 0)) {
            // Runs only when both the picture and video lists are null or empty. For example, no
            // pictures but three videos skips the reload.
            FileManager.getInstance().init();
        }


        //获取uid
        UidUtil uidUtil = new UidUtil();
        // Crash log upload is nested inside the uid success callback, so logs are sent only after
        // a uid is obtained; a uid failure does nothing.
        uidUtil.getUid(this, new OnResultListener<String>() {
            @Override
            public void onSuccess(String data) {
                DDLog.e("uid：" + data);
                //上传崩溃日志，成功后删除本地文件
                final ArrayList<String> crashList = FileManager.getInstance().getCrashFiles();
                // Each crash file is posted separately, and a file is deleted only after its own
                // upload succeeds, so failed uploads leave that file on disk.
                if (null != crashList && crashList.size() > 0) {
                    for (final String crashLog : crashList) {
                        HttpPresenter.getInstance().postDumpFile(MainActivity.this, crashLog, new OnResultListener<String>() {
                            @Override
                            public void onSuccess(String data) {
                                File file = new File(crashLog);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            @Override
                            public void onFailed(Exception e) {

                            }
                        });
                    }
                }

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    //配置屏幕宽高，按横屏记录
    public void configScreenSize() {
        // Stores width as the longer landscape edge. For example, a portrait display of 1080 by
        // 2340 is swapped to screenWidth 2340 and screenHeight 1080.
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        DisplayMetrics curDm = getResources().getDisplayMetrics();
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = curDm.heightPixels;
            GlobalState.screenHeight = curDm.widthPixels;
        } else {
            GlobalState.screenWidth = curDm.widthPixels;
            GlobalState.screenHeight = curDm.heightPixels;
        }

        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to the checker only on API 23 or later, where runtime permissions apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the icon on every return to this screen, since the stored type may have been
        // changed while another activity was in front.
        setConnectTypeUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalListener.removeUsbAttachListener(this);
    }

    @Override
    public void onUsbAttached() {
        setConnectTypeUI();
    }

    @Override
    public void onUsbDetached() {
        // When USB is removed, the network check runs again so a Wi-Fi connection can take over.
        NetworkStateReceiver.getInstance().checkNetwork(this);
    }

    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        // The icon update is posted to the UI thread because it touches a view; a disconnect
        // leaves the icon unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    setConnectTypeUI();
                }
            }
        });
    }

    /**
     * The dismiss listener is set before show, so it runs however the dialog is closed, whether or
     * not a choice was made.
     */
    private void showConnectTypeChooseDialog(DialogInterface.OnDismissListener dismissListener) {
        ConnectTypeDialog dialog = new ConnectTypeDialog(this);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private void otgNotSupport() {
        OkDialog otgNotOpenDialog = new OkDialog(this, getResources().getString(R.string.txt_otg_not_open_title), getResources().getString(R.string.txt_otg_not_open_content));
        otgNotOpenDialog.show();
        // Besides the on-screen dialog, reports ERROR_CODE_OTG_NOT_SUPPORT to the server with the
        // literal text "null" as detail; both outcomes are ignored.
        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_OTG_NOT_SUPPORT, "null", new OnResultListener<String>() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    /**
     * Only types 0 and 1 change the icon; -1 or any other value leaves the current image as it is.
     */
    public void setConnectTypeUI() {
        int type = SPHelper.getInstance().getConnectType();
        if (type == 1) {
            imgType.setImageResource(R.mipmap.img_icon_usb_display);
        } else if (type == 0) {
            imgType.setImageResource(R.mipmap.img_icon_wifi_display);
        }
    }
}
