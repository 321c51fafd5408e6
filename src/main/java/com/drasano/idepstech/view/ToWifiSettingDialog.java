/*
 * Dialog whose width is four fifths of the screen height, with a cancel button that only dismisses
 * it and an OK button that dismisses it and then opens the system Wi-Fi settings.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Tells the user no device is connected and offers the phone's Wi-Fi settings to connect to it.
 */
public class ToWifiSettingDialog extends AbsDialog {

    public ToWifiSettingDialog(Context context) {
        super(context, R.layout.view_dialog_to_wifi_setting);
        // The width comes from the screen height, e.g. 1080 * 4 / 5 = 864 px.
        setSize(GlobalState.screenHeight * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(final Context context) {
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // NEW_TASK lets startActivity work even when context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
