/*
 * Runtime permission helper for one Activity. It checks a fixed set of permissions (storage,
 * network state and camera, with camera left out when GlobalState.isYingYongBao is set at
 * construction), requests any that are missing, and calls OnPermissionResultListener only when all
 * are granted. The host Activity must pass its permission-result and activity-result callbacks to
 * onRequestResult and onActivityResult. On a denial a dialog either exits the app or starts
 * PermissionSettingPage, and coming back from that page runs check() again.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.view.CommonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Android 6.0 需要动态请求权限
 */
public class PermissionUtil {

    /**
     * Passed to requestPermissions and matched in onRequestResult; results carrying any other code
     * are ignored.
     */
    private final int PERMISSION_REQUEST_CODE = 100;

    private Activity context;
    private OnPermissionResultListener listener;

    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CAMERA
    };

    private String[] yingyongbaoPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            // 应用宝不申请 CAMERA 权限
    };

    /**
     * Scratch lists reused across calls; each is cleared before it is filled, so entries from an
     * earlier round never carry over.
     */
    private List<String> permissionNeedRequest = new ArrayList<>();
    private List<String> permissionDenied = new ArrayList<>();

    public PermissionUtil(Activity context, OnPermissionResultListener onPermissionResultListener) {
        this.context = context;
        this.listener = onPermissionResultListener;

        // Replaces the array itself, so check() and isAllPermissionGrant() both work on the
        // shorter list.
        if (GlobalState.isYingYongBao) {
            permissions = yingyongbaoPermissions;
        }
    }

    public void check() {

        // Below API 23 permissions are granted at install time, so success is reported at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (listener != null) listener.onPermissionAllAgree();
            return;
        }

        permissionNeedRequest.clear(); // 需要申请的权限放到一个list

        // 先检查哪些权限需要申请
        for (int i = 0; i < permissions.length; i++) {
            // For example, if storage and network are granted but CAMERA is not, the request holds
            // only CAMERA.
            if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionNeedRequest.add(permissions[i]);
            }
        }

        // 申请
        if (permissionNeedRequest.size() > 0) {
            context.requestPermissions(permissionNeedRequest.toArray(new String[permissionNeedRequest.size()]), PERMISSION_REQUEST_CODE);
        } else {
            // Nothing is missing, so the listener fires synchronously; otherwise it fires later
            // from onRequestResult.
            if (listener != null) listener.onPermissionAllAgree();
        }
    }

    /**
     * Read-only check: it requests nothing and never calls the listener.
     */
    public boolean isAllPermissionGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean allPermissionGrant = true;
        for (int i = 0; i < permissions.length; i++) {
            if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allPermissionGrant = false;
                break;
            }
        }
        return allPermissionGrant;
    }

    /**
     * The permissions parameter hides the field and is read in parallel with results by index; an
     * empty results array leaves the denied list empty and counts as all granted.
     */
    public void onRequestResult(int requestCode, String[] permissions, int[] results) {


        if (requestCode == PERMISSION_REQUEST_CODE) {
            permissionDenied.clear();
            // 判断被拒绝的权限
            for (int i = 0; i < results.length; i++) {
                if (results[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied.add(permissions[i]);
                }
            }

            if (permissionDenied.size() == 0) {
                DDLog.w("权限全部通过");
                if (listener != null) listener.onPermissionAllAgree();
            } else {
                StringBuilder builder = new StringBuilder();
                for (String deniedText : permissionDenied) {
                    builder.append("\n" + deniedText);
                }
                DDLog.e("被拒绝的权限" + ":" + builder.toString());
                // The listener is not called on denial; the flow continues only through the
                // dialog.
                showDeniedDialog();
            }
        }
    }

    /**
     * Only the return from PermissionSettingPage triggers a recheck, which requests again whatever
     * is still missing.
     */
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == PermissionSettingPage.REQUEST_CODE) {
            check();
        }
    }

    private void showDeniedDialog() {
        final CommonDialog dialog = new CommonDialog(context, context.getResources().getString(R.string.txt_turn_permission_on), context.getString(R.string.txt_you_need_turn_some_permission), context.getResources().getString(R.string.txt_cancel), context.getResources().getString(R.string.txt_to_setup));
        dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
            @Override
            public void onLeftButtonClicked() {
                // In the YingYongBao build the dialog just closes and the listener is never
                // called.
                dialog.dismiss();
                // 应用宝版本不退出程序
                if (!GlobalState.isYingYongBao) ActivityController.getInstance().exitApp();
            }

            @Override
            public void onRightButtonClicked() {
                dialog.dismiss();
                // The false argument is passed through to PermissionSettingPage unchanged.
                PermissionSettingPage.start(context, false);
            }
        });
        dialog.show();
    }

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }
}
