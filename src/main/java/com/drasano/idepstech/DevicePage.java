/*
 * Runs the device-entry screen: it shows the app version, a connection-type label whose left icon
 * follows the connect type stored in SPHelper, and an enter button that opens CameraActivity.
 * Tapping the label, or pressing enter while the stored type is -1, opens ConnectTypeDialog. When
 * that dialog is dismissed, the label is refreshed. If the new type is 1 and OTG is not supported,
 * an OTG warning dialog is shown; if it is 0, a network check runs. setConnectTypeUI is called
 * again from the constructor, setVisibility and onResume, so the icon keeps up with the stored
 * value.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.OTGChecker;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;

public class DevicePage implements View.OnClickListener {
    private View baseView;
    private TextView tvVersion;
    private TextView tvConnectType;
    /**
     * The three icons are loaded once here. drawableEnter is always drawn on the right of the
     * label, and one of the other two, or none, is drawn on the left.
     */
    private Drawable drawableWifi;
    private Drawable drawableUsb;
    private Drawable drawableEnter;
    private Button btnEnterDevice;

    public DevicePage(final View view) {
        drawableWifi = view.getContext().getResources().getDrawable(R.mipmap.img_icon_wifi_display);
        drawableUsb = view.getContext().getResources().getDrawable(R.mipmap.img_icon_usb_display);
        drawableEnter = view.getContext().getResources().getDrawable(R.mipmap.img_icon_connect_type_select);
        baseView = view;
        btnEnterDevice = view.findViewById(R.id.btn_enter_device);
        btnEnterDevice.setOnClickListener(this);
        tvVersion = view.findViewById(R.id.tv_version);
        // The literal is shown only when GlobalState.appVersion is null.
        tvVersion.setText(GlobalState.appVersion != null ? GlobalState.appVersion : "v 1.0.2");
        tvConnectType = view.findViewById(R.id.tv_connect_type);
        tvConnectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectTypeUI();
                        // The stored type is read again here because the dialog may have just
                        // changed it. Type 1 without OTG support shows the warning instead of the
                        // network check.
                        if (SPHelper.getInstance().getConnectType() == 1 && !OTGChecker.isSupportOTG(view.getContext())) {
                            showOtgNotOpenDialog();
                        } else {
                            if (SPHelper.getInstance().getConnectType() == 0) {
                                NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                            }
                        }
                    }
                });
            }
        });
        // Sets the icon for the value already stored before any dialog is opened.
        setConnectTypeUI();
    }

    public void setNavHeight(int height) {
        // The nav height becomes the version text's right and bottom padding and the label's right
        // padding; the label keeps a fixed 30 left and 10 top/bottom. For example, a height of 48
        // gives the label padding (30, 10, 48, 10).
        tvVersion.setPadding(0, 0, height, height);
        tvConnectType.setPadding(30, 10, height, 10);
    }

    private void showConnectTypeChooseDialog(DialogInterface.OnDismissListener dismissListener) {
        ConnectTypeDialog dialog = new ConnectTypeDialog(baseView.getContext());
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private void showOtgNotOpenDialog() {
        OkDialog okDialog = new OkDialog(baseView.getContext(),
                baseView.getContext().getResources().getString(R.string.txt_otg_not_open_title),
                baseView.getContext().getResources().getString(R.string.txt_otg_not_open_content));
        okDialog.show();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btn_enter_device) {
            // A stored type of -1 sends the user through the choice dialog first, and
            // CameraActivity is opened only from its dismiss handler.
            if (SPHelper.getInstance().getConnectType() == -1) {
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectTypeUI();
                        if (SPHelper.getInstance().getConnectType() == 1 &&
                                !OTGChecker.isSupportOTG(baseView.getContext())) {
                            showOtgNotOpenDialog();
                        } else {
                            if (SPHelper.getInstance().getConnectType() == 0) {
                                NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                            }
                            // If the dialog is closed without a choice, the type stays -1 and
                            // nothing is opened.
                            if (SPHelper.getInstance().getConnectType() != -1) {
                                Intent cameraIntent = new Intent(view.getContext(), CameraActivity.class);
                                view.getContext().startActivity(cameraIntent);
                            }
                        }

                    }
                });
            } else {
                // When a type is already stored, no network check runs on this path; only the OTG
                // condition can block CameraActivity.
                if (SPHelper.getInstance().getConnectType() == 1 &&
                        !OTGChecker.isSupportOTG(baseView.getContext())) {
                    showOtgNotOpenDialog();
                } else {
                    Intent cameraIntent = new Intent(view.getContext(), CameraActivity.class);
                    view.getContext().startActivity(cameraIntent);
                }
            }
        }
    }


    public void setVisibility(int visibility) {
        baseView.setVisibility(visibility);
        setConnectTypeUI();
    }

    public void setConnectTypeUI() {
        int connType = SPHelper.getInstance().getConnectType();
        if (connType == 1) {
            setDrawableLeft(tvConnectType, drawableUsb);
        } else if (connType == 0) {
            setDrawableLeft(tvConnectType, drawableWifi);
        } else {
            // Any value other than 0 or 1 clears the left icon but keeps the enter icon on the
            // right.
            setDrawableLeft(tvConnectType, null);
        }
    }

    private void setDrawableLeft(TextView view, Drawable drawableLeft) {
        // setCompoundDrawables draws with each drawable's own bounds, so the bounds are set to the
        // intrinsic minimum size first; otherwise the icons would not appear.
        if (drawableLeft != null)
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        drawableEnter.setBounds(0, 0, drawableEnter.getMinimumWidth(), drawableEnter.getMinimumHeight());
        view.setCompoundDrawables(drawableLeft, null, drawableEnter, null);
    }

    public void onResume() {
        setConnectTypeUI();
    }
}
