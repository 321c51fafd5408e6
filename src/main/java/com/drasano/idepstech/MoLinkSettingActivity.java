/*
 * Settings screen for a connected MoLink Wi-Fi device: rename its Wi-Fi, change or reset the
 * password, reboot it, and choose and apply a stream resolution. Every device command goes through
 * MoLinkController with the shared setParamsListener, which shows a success or failure toast on
 * the UI thread. Resolution lists are cached in the MoLinkWifiDeviceConfig singleton and fetched
 * only when missing. The chosen resolution is held only as the text of tvCurrentResolution until
 * the set button sends that text to the device.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.ArrayList;

public class MoLinkSettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtWifiName, edtWifiPassword;
    private Button btnChangeWifiName, btnChangeWifiPassword;
    private ImageButton btnBack;
    private TextView tvCurrentResolution;
    private Button btnSetResolution, btnRebootWifi, btnClearPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mo_link);
        initView();
        initData();
    }

    private void initView() {
        edtWifiName = findViewById(R.id.edt_Change_Name);
        edtWifiPassword = findViewById(R.id.edt_Change_Password);
        // Stops the keyboard from opening a full-screen extract editor, typically in landscape, so
        // the password field stays visible.
        edtWifiPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        btnChangeWifiName = findViewById(R.id.btn_Change_Name);
        btnChangeWifiName.setOnClickListener(this);

        btnChangeWifiPassword = findViewById(R.id.btn_Change_Password);
        btnChangeWifiPassword.setOnClickListener(this);

        tvCurrentResolution = findViewById(R.id.tv_current_resolution);
        tvCurrentResolution.setOnClickListener(this);

        btnSetResolution = findViewById(R.id.btn_set_resolution);
        btnSetResolution.setOnClickListener(this);

        btnRebootWifi = findViewById(R.id.btn_reboot_wifi);
        btnRebootWifi.setOnClickListener(this);

        btnClearPassword = findViewById(R.id.btn_clear_password);
        btnClearPassword.setOnClickListener(this);

        btnBack = findViewById(R.id.btn_return);
        btnBack.setOnClickListener(this);
        // Left padding is 40dp, and top, right and bottom are 20dp each, which enlarges the back
        // button's touch area.
        btnBack.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0F), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
    }

    private void initData() {
        // Nothing is fetched or shown unless a Wi-Fi device is connected; the resolution label
        // then keeps its layout text.
        if (GlobalState.isWifiDeviceConnected) {
            if (MoLinkWifiDeviceConfig.get().resolutions == null) {
                MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                    @Override
                    public void onGetResolutions(ArrayList<String> resolutions) {
                        if (resolutions != null) {
                            // A null result leaves the cache empty, so a later tap on the
                            // resolution label fetches again.
                            MoLinkWifiDeviceConfig.get().resolutions = resolutions;
                        }
                    }

                    @Override
                    public void onRequestFailed() {

                    }
                });
            }
            // Shows the current stream size as width*height, for example 1280*720, which is also
            // the format the selector compares against.
            tvCurrentResolution.setText(MoLinkWifiDeviceConfig.get().streamWidth + "*" + MoLinkWifiDeviceConfig.get().streamHeight);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:   //返回
                finish();
                break;
            case R.id.btn_Change_Name: //修改Wi-Fi名称
                String wifiName = edtWifiName.getText().toString();
                // An empty name is rejected with a 4000 ms warning and nothing is sent to the
                // device.
                if (wifiName.length() > 0) {
                    MoLinkController.setWifiName(wifiName, setParamsListener);
                } else {
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_namenull), 4000);
                }
                break;
            case R.id.btn_Change_Password: //修改Wi-Fi密码
                String password = edtWifiPassword.getText().toString();
                // Passwords shorter than 8 characters are rejected locally. For example, a
                // 7-character entry only shows the warning.
                if (password.length() >= 8) {
                    MoLinkController.setWifiPassword(password, setParamsListener);
                } else {
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_lessthaneight), 4000);
                }
                break;
            case R.id.btn_clear_password:
                MoLinkController.resetPassword(setParamsListener);
                break;
            case R.id.btn_reboot_wifi:
                MoLinkController.rebootDevice(setParamsListener);
                break;
            case R.id.tv_current_resolution: //修改分辨率
                // The selector opens only when the device is both connected over Wi-Fi and a
                // MoLink device; otherwise the tap does nothing.
                if (GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice) {
                    if (MoLinkWifiDeviceConfig.get().resolutions == null) {
                        MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                            @Override
                            public void onGetResolutions(ArrayList<String> resolutions) {
                                // The fetched list is cached and the dialog is then built through
                                // runOnUiThread, since it creates and shows views.
                                MoLinkWifiDeviceConfig.get().resolutions = resolutions;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showResolutionSelectDialog();
                                    }
                                });
                            }

                            @Override
                            public void onRequestFailed() {

                            }
                        });
                    } else {
                        showResolutionSelectDialog();
                    }
                }
                break;
            case R.id.btn_set_resolution:
                try {
                    String curResolution = tvCurrentResolution.getText().toString();
                    // Sends exactly the label text, such as "1280*720", so the label must hold a
                    // value from the selector or from initData. Any exception is caught, so no
                    // toast appears in that case.
                    MoLinkController.setFakeResolution(curResolution, setParamsListener);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Picks the list to show and the initial selection: fakeResolutions when present, otherwise
     * resolutions, which must then be non-null. The index stays 0 when no entry matches; for
     * example, with ["1920*1080", "1280*720"] and a label of "1280*720", the index is 1.
     */
    private synchronized void showResolutionSelectDialog() {
        String curResolution = tvCurrentResolution.getText().toString();
        int index = 0;
        if (MoLinkWifiDeviceConfig.get().fakeResolutions != null) {  //遍历虚拟分辨率列表， 找出当前选中
            for (int i = 0; i < MoLinkWifiDeviceConfig.get().fakeResolutions.size(); i++) {
                if (curResolution.equals(MoLinkWifiDeviceConfig.get().fakeResolutions.get(i))) {
                    index = i;
                    break;
                }
            }
        } else {  //遍历实际分辨率列表， 找出当前选中
            for (int i = 0; i < MoLinkWifiDeviceConfig.get().resolutions.size(); i++) {
                if (curResolution.equals(MoLinkWifiDeviceConfig.get().resolutions.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        //优先显示虚拟分辨率
        final SelectorDialog selectDialog = new SelectorDialog(this, MoLinkWifiDeviceConfig.get().fakeResolutions != null ? MoLinkWifiDeviceConfig.get().fakeResolutions : MoLinkWifiDeviceConfig.get().resolutions, index);
        selectDialog.show();

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog only updates the label; the device is not changed until the
                // set button is pressed.
                int selectId = selectDialog.getSelectId();
                String itemName = selectDialog.getItemName();
                DDLog.i("select :" + selectId + "," + itemName);
                tvCurrentResolution.setText(itemName);
            }
        });
    }

    /**
     * One listener is shared by every command on this screen, and each callback posts its toast to
     * the UI thread.
     */
    private MoLinkController.SetParamsListener setParamsListener = new MoLinkController.SetParamsListener() {
        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showSucceed(MoLinkSettingActivity.this, getString(R.string.str_set_setok));
                }
            });
        }

        @Override
        public void onFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showFail(MoLinkSettingActivity.this, getString(R.string.str_set_setfail));
                }
            });
        }
    };
}
