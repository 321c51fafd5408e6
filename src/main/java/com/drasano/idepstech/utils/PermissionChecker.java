/*
 * Checks whether the app holds a fixed set of runtime permissions and asks for the missing ones.
 * The listener is called only when all of them are granted. check() gathers the missing
 * permissions into permissionNeedRequest and passes them to PermissionUtils.requestPermission. A
 * denial opens a dialog that either exits the app or opens the permission settings page. The host
 * activity must forward its results to onActivityResult, which runs check() again, so the flow
 * repeats after each return from settings.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.permission.PermissionUtils;
import com.drasano.idepstech.R;
import com.drasano.idepstech.view.CommonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * App权限检查器
 */
public class PermissionChecker {

    private OnPermissionResultListener listener;

    private Activity context;

    /**
     * Field initializers run before this body, so permissions starts as the media-and-camera set
     * and is narrowed here to the media set when GlobalState.isYingYongBao is true.
     */
    public PermissionChecker(Activity context, OnPermissionResultListener listener) {
        this.context = context;
        this.listener = listener;
        if (GlobalState.isYingYongBao) {
            permissions = PermissionUtils.MEDIA_PERMISSION;
        }
    }

    private String[] permissions = PermissionUtils.MEDIA_AND_CAMERA_PERMISSION;

    private List<String> permissionNeedRequest = new ArrayList<>();

    /**
     * Below API 23, permissions are granted at install time, so the listener is told at once. The
     * listener is never told about a denial; only the dialog reacts to one.
     */
    public void check() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (listener != null) {
                listener.onPermissionAllAgree();
            }
            return;
        }
        // Cleared first because the list is reused across calls, such as the one made after
        // returning from settings; otherwise it would still hold permissions granted since the
        // last call.
        permissionNeedRequest.clear();
        for (String permission : permissions) {
            if (!PermissionUtils.hasPermission(context, permission)) {
                permissionNeedRequest.add(permission);
            }
        }

        if (permissionNeedRequest.size() > 0) {
            PermissionUtils.requestPermission(context, new PermissionUtils.SimpleResultListener<Boolean>() {
                @Override
                public void onResult(Boolean isAllGrant) {
                    if (isAllGrant) {
                        if (listener != null) {
                            listener.onPermissionAllAgree();
                        }
                    } else {
                        showDeniedDialog();
                    }
                }
            }, permissionNeedRequest.toArray(new String[permissionNeedRequest.size()]));
        } else {
            if (listener != null) {
                listener.onPermissionAllAgree();
            }
        }
    }

    public boolean isAllPermissionGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Same API 23 rule as check(), but it only reports and never requests anything.
        return PermissionUtils.hasPermission(context, permissions);
    }

    private void showDeniedDialog() {
        CommonDialog commonDialog = new CommonDialog(context, context.getResources().getString(R.string.txt_turn_permission_on), context.getString(R.string.txt_you_need_turn_some_permission),
                context.getResources().getString(R.string.txt_cancel), context.getResources().getString(R.string.txt_to_setup));
        commonDialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
            @Override
            public void onLeftButtonClicked() {
                commonDialog.dismiss();
                // Cancel exits the whole app unless isYingYongBao is set; in that case the dialog
                // just closes and the caller gets no callback.
                if (!GlobalState.isYingYongBao) {
                    ActivityController.getInstance().exitApp();
                }
            }

            @Override
            public void onRightButtonClicked() {
                commonDialog.dismiss();
                PermissionSettingPage.start(context, false);
            }
        });
        commonDialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == PermissionSettingPage.REQUEST_CODE) {
            check();
        }
    }


    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }


}
