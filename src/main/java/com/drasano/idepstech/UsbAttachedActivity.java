/*
 * Short-lived, transparent activity started when a USB device is attached. It switches the stored
 * connect type to USB, opens the launch screen if no `MainActivity` is on the activity stack,
 * tells `GlobalListener` about the attach and finishes at once.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.ActivityController;

import java.util.Stack;

/**
 * 接收Usb插入时接收广播
 */
public class UsbAttachedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception from the base `onCreate` is only logged, and the attach is still handled.
        try{
            super.onCreate(savedInstanceState);
        }catch (Exception e){
            DDLog.w("usb插入页面跳转异常:"+e.getMessage());
        }
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        // From here on the app treats USB as the active connection.
        if (SPHelper.getInstance().getConnectType() != 1) {
            SPHelper.getInstance().setConnectType(1);
        }
        // A running main screen is left alone, so it only receives the attach notification below.
        if (!isMainActivityRunning()) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
        }
        DDLog.e("usb 插入");
        GlobalListener.onUsbAttach();
        finish();
    }

    /**
     * Scans the stack kept by `ActivityController` for any `MainActivity`; if the stack is null or
     * holds none, the result is false.
     */
    public boolean isMainActivityRunning() {
        Stack<Activity> activityStack = ActivityController.getInstance().getActivityStack();
        if (activityStack != null) {
            for (int i = 0; i < activityStack.size(); i++) {
                if (activityStack.get(i) instanceof MainActivity) {
                    return true;
                }
            }
        }
        return false;
    }
}
