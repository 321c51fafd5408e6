/*
 * Startup screen that records the screen size in `GlobalState` and then opens registration or the
 * main screen.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

/**
 * 启动欢迎页
 *
 */
public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        configScreenSize();
            // Registration is shown only when it has not been skipped and no email is stored;
            // otherwise the main screen opens.
            if (!SPHelper.getInstance().isSkipRegister()&&SPHelper.getInstance().getEmail()==null) {
                    startActivity(new Intent(this, RegisterActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
    }
        }

    /**
     * Stores dimensions in landscape form. In portrait the width and height metrics are swapped,
     * so `screenWidth` takes `heightPixels`, and in landscape they are copied as they are.
     */
    public void configScreenSize() {
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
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
    protected void onDestroy() {
        super.onDestroy();
    }
}
