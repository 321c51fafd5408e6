/*
 * Lets the user pick Wi-Fi or USB as the connection type and saves the choice through SPHelper
 * when OK is tapped. curType holds the current choice, 0 for Wi-Fi and 1 for USB. setConnectType
 * updates it and restyles both options: the chosen one gets the selected background, black text
 * and black icon, and the other turns gray. Tapping an option only changes the view, so dismissing
 * without OK leaves the stored value unchanged.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class ConnectTypeDialog extends AbsDialog {

    private RelativeLayout layoutWifi;
    private RelativeLayout layoutUsb;
    private TextView tvWifi;
    private TextView tvUsb;
    private Button btnOk;
    private int curType;//0 wifi 1 usb
    private Drawable drawableWifiBlack;
    private Drawable drawableWifiGray;
    private Drawable drawableUsbBlack;
    private Drawable drawableUsbGray;

    public ConnectTypeDialog(Context context) {
        super(context, R.layout.view_dialog_connect_type);
        // The width is two fifths of GlobalState.screenWidth, so a screenWidth of 1920 gives 768
        // pixels. The height follows the content.
        setSize(GlobalState.screenWidth * 2 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A stored value of -1 is treated as no choice yet and shows Wi-Fi (0) as selected; any
        // other stored value is shown as it is.
        if (SPHelper.getInstance().getConnectType() == -1) {
            setConnectType(0);
        } else {
            setConnectType(SPHelper.getInstance().getConnectType());
        }
    }

    @Override
    protected void initView(Context context) {
        // Loads the four icon variants once, so setConnectType can swap them on each tap without
        // reloading resources.
        Resources resources = getContext().getResources();
        drawableWifiBlack = resources.getDrawable(R.mipmap.img_wifi_select);
        drawableWifiGray = resources.getDrawable(R.mipmap.img_wifi_no_select);
        drawableUsbBlack = resources.getDrawable(R.mipmap.img_usb_select);
        drawableUsbGray = resources.getDrawable(R.mipmap.img_usb_no_select);

        layoutWifi = findViewById(R.id.layout_wifi);
        layoutWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectType(0);
            }
        });
        layoutUsb = findViewById(R.id.layout_usb);
        layoutUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectType(1);
            }
        });
        tvWifi = findViewById(R.id.tv_wifi);
        tvUsb = findViewById(R.id.tv_usb);

        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPHelper.getInstance().setConnectType(curType);
                ConnectTypeDialog.this.dismiss();
            }
        });

    }


    /**
     * Uses the views and drawables looked up in initView, so it must only run after initView. A
     * type other than 0 or 1 is kept in curType but leaves the display unchanged.
     */
    private void setConnectType(int type) {
        curType = type;
        if (type == 1) {//usb
            layoutUsb.setBackgroundResource(R.mipmap.img_bg_select);
            layoutWifi.setBackgroundResource(R.mipmap.img_bg_not_select);
            tvUsb.setTextColor(getContext().getResources().getColor(R.color.black));
            tvWifi.setTextColor(getContext().getResources().getColor(R.color.gray));
            setDrawableTop(tvUsb, drawableUsbBlack);
            setDrawableTop(tvWifi, drawableWifiGray);
        } else if (type == 0) {//wifi
            layoutUsb.setBackgroundResource(R.mipmap.img_bg_not_select);
            layoutWifi.setBackgroundResource(R.mipmap.img_bg_select);
            tvUsb.setTextColor(getContext().getResources().getColor(R.color.gray));
            tvWifi.setTextColor(getContext().getResources().getColor(R.color.black));
            setDrawableTop(tvUsb, drawableUsbGray);
            setDrawableTop(tvWifi, drawableWifiBlack);
        }
    }

    private void setDrawableTop(TextView textView, Drawable drawable) {
        // setCompoundDrawables draws a drawable only inside its bounds, so the bounds are first
        // set to its minimum size; without this step the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }
}
