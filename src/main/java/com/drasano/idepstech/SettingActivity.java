/*
 * Settings screen for a camera reached over USB or Wi‑Fi, chosen by the stored connect type (1 for
 * USB, 0 for Wi‑Fi as this code reads it). It offers resolution and language pickers, help and
 * agreement pages, and for a connected Wi‑Fi device a channel switch and a panel to change the
 * device's Wi‑Fi name and password. A Wi‑Fi resolution is sent to the device at once, while a USB
 * pick is only held in `size` and handed back as the activity result when the screen closes.
 * `isChangeUI` switches between the main table and the change-Wi‑Fi panel, and every back path
 * goes through `toBack`. The activity registers as a `WifiDeviceConfig` callback in `onCreate` and
 * removes itself in `onDestroy`; `onGetInfo` shows or hides the channel and Wi‑Fi rows.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    private EditText editWifiName, editPassword;
    private TableRow trChannel, trWifiConnect;//通道和更改wifi行
    private Button btnReset;
    private TextView tvResolution, tvLanguage, tvSwitchChannel, tvWifiConnect, tvHelp, tvTitle, tvWifiSetting, tvAgreement;
    /**
     * Resolution labels offered by the picker, as "widthxheight" for USB or the device's own list
     * for Wi‑Fi; they stay null when none are known, and then the resolution row does nothing.
     */
    private List<String> resolutions;
    private List<String> languages = MultiLanguageUtil.getSupportLanguages();
    private TableLayout layoutChangeWifi;//修改wifi名称密码UI
    private TableLayout layoutMain;
    private boolean isChangeUI = false;//是否切换到修改wifi名称和密码
    /**
     * USB size picked in the resolution dialog, or null until one is picked;
     * `returnToCameraActivity` reads it.
     */
    private Size size = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        //注册监听
        WifiDeviceConfig.get().addCallback(this);
    }

    private void initView() {
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        editWifiName = findViewById(R.id.edit_set_wifi_name);
        editWifiName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editPassword = findViewById(R.id.edit_set_wifi_password);
        editPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        //频道
        trChannel = findViewById(R.id.view_channel_switch);
        // Hidden by default; `onGetInfo` shows it only for a Wi‑Fi device whose info has been read
        // and that is not `isWMS010`.
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);

        tvSwitchChannel = findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);
        layoutChangeWifi = findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);

        ImageView ivReturn = findViewById(R.id.btn_return);
        ivReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        ivReturn.setOnClickListener(this);

        tvHelp = findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        // In the Eutto flavor the help link stays hidden; `setChangeWifiUI` checks the flavor
        // again so leaving the panel does not bring it back.
        if (FlavorUtils.isEutto()) {
            tvHelp.setVisibility(View.GONE);
        }
        tvResolution = findViewById(R.id.tv_resolution);
        tvLanguage = findViewById(R.id.tv_language);
        tvWifiConnect = findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        tvAgreement.setVisibility(GlobalState.isYingYongBao ? View.VISIBLE : View.GONE);
        tvResolution.setOnClickListener(this);

        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);

        // The label must match an entry of `languages` for the selector to preselect it, since
        // `indexOf` is used on it.
        String curLanguage = MultiLanguageUtil.getCurLanguage(this);
        tvLanguage.setText(curLanguage);
    }

    private void initData() {
        DDLog.w("init :" + SPHelper.getInstance().getConnectType());
        // USB mode: the Wi‑Fi row is hidden whether or not a camera is attached, and resolutions
        // are built only when sizes are known, e.g. width 1280 and height 720 become "1280x720",
        // in the same order as `getSupportSizes()`.
        if (SPHelper.getInstance().getConnectType() == 1) {
            if (UsbCameraReceiver.getInstance().isConnect()) {
                trWifiConnect.setVisibility(View.GONE);
                if (UsbDeviceConfig.get().getSupportSizes() != null) {
                    int len = UsbDeviceConfig.get().getSupportSizes().size();
                    resolutions = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        Size size = UsbDeviceConfig.get().getSupportSizes().get(i);
                        resolutions.add(size.width + "x" + size.height);
                    }
                    Size size = UsbDeviceConfig.get().getCurSize();
                    if (size != null)
                        tvResolution.setText(size.width + "x" + size.height);
                }
            } else {
                trWifiConnect.setVisibility(View.GONE);
            }
        } else if (SPHelper.getInstance().getConnectType() == 0) {
            if (GlobalState.isWifiDeviceConnected) {
                tvWifiConnect.setText(getResources().getString(R.string.txt_change_password));
                trWifiConnect.setVisibility(View.VISIBLE);
                // The device's resolution list exists only after its info has been read, so before
                // that `resolutions` stays null.
                if (WifiDeviceConfig.get().isGetDeviceInfo) {
                    if (WifiDeviceConfig.get().wifiSupportResolutionList != null) {
                        resolutions = WifiDeviceConfig.get().wifiSupportResolutionList;
                        if (WifiDeviceConfig.get().curWifiResolution != null) {
                            tvResolution.setText(WifiDeviceConfig.get().curWifiResolution);
                        }
                    }
                }
                tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_setting));
                tvWifiConnect.setText(getResources().getString(R.string.txt_one_key_reset));
            }
        }
    }

    @Override
    public void onBackPressed() {
        toBack();
    }

    /**
     * Returns the picked size with RESULT_OK only when a USB camera is connected, a size was picked
     * and the current size differs. Otherwise it returns RESULT_CANCELED, and the screen always
     * finishes.
     */
    private void returnToCameraActivity() {
        if (UsbCameraReceiver.getInstance().isConnect() && size != null && UsbDeviceConfig.get().getCurSize() != null && !UsbDeviceConfig.get().getCurSize().equal(size)) {
            Intent intent = new Intent();
            intent.putExtra("size", size);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_reset) {
            // Both fields are trimmed and then checked: the name must be 4 to 24 characters and
            // the password exactly 8. For example, "cam1" with "12345678" is sent, while "abc"
            // gets the name-error dialog and a 7-character password the format-error dialog.
            String name = editWifiName.getText().toString().trim();
            String pwd = editPassword.getText().toString().trim();
            if (!TextUtils.isEmpty(name) && name.length() >= 4 && name.length() <= 24) {
                if (TextUtils.isEmpty(pwd) || pwd.length() != 8) {
                    CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_password_format_error));
                    dialog.show();
                } else {
                    // The loading dialog covers the asynchronous request and is dismissed in the
                    // response. On success `toBack` closes the change panel, since `isChangeUI` is
                    // true while this button is shown.
                    showLoadingDialog();
                    WifiDeviceConfig.get().setWifiNameAndPassword(name, pwd, new OnResponseListener<Boolean>() {
                        @Override
                        public void onResponse(Boolean isSuccess) {
                            if (isSuccess) {
                                MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_success));
                                toBack();
                            } else {
                                dismissLoadingDialog();
                                MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_failed));
                            }
                            dismissLoadingDialog();
                        }
                    });
                }
            } else {
                CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_name_error));
                dialog.show();
            }
        } else if (id == R.id.btn_return) {
            toBack();
        } else if (id == R.id.tv_agreement) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("type", 1);
            startActivity(intent);
        } else if (id == R.id.tv_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);
        } else if (id == R.id.tv_language) {
            // Opens preselected on the current language; on dismiss the item the dialog reports is
            // applied and shown, even if it is the same language.
            SelectorDialog selectorDialog = new SelectorDialog(this, languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(this)));
            selectorDialog.show();
            selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectorDialog.getSelectId();
                    String itemName = selectorDialog.getItemName();
                    MultiLanguageUtil.changeLanguage(SettingActivity.this, itemName);
                    tvLanguage.setText(itemName);
                }
            });
        } else if (id == R.id.tv_resolution) {
            if (resolutions == null || resolutions.size() <= 0)
                return;
            // Preselects the entry that matches the label, or falls back to the first entry.
            int defaultPosition = 0;
            String txt = tvResolution.getText().toString();
            if (resolutions.contains(txt)) {
                defaultPosition = resolutions.indexOf(txt);
            }
            SelectorDialog selectDialog = new SelectorDialog(this, resolutions, defaultPosition);
            selectDialog.show();
            selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    int selectId = selectDialog.getSelectId();
                    String itemName = selectDialog.getItemName();
                    DDLog.i("select :" + selectId + "," + itemName);
                    // Which device gets the pick depends on whether Wi‑Fi device info has been
                    // read, not on the stored connect type.
                    if (WifiDeviceConfig.get().isGetDeviceInfo) {
                        // Picking the resolution the device already uses does nothing.
                        if (itemName.equals(WifiDeviceConfig.get().curWifiResolution)) {
                            return;
                        }
                        // The label changes before the device answers; only the cached value in
                        // `WifiDeviceConfig` waits for success.
                        tvResolution.setText(itemName);
                        if (GlobalState.isWifiDeviceConnected) {
                            WifiDeviceConfig.get().setResolution(itemName, new OnResponseListener<Boolean>() {
                                @Override
                                public void onResponse(Boolean aBoolean) {
                                    // The cached current resolution and its index are updated from
                                    // the response callback, only when the device reports success.
                                    if (aBoolean) {
                                        WifiDeviceConfig.get().setCurWifiResolution(itemName);
                                        WifiDeviceConfig.get().curWifiResolutionIndex = selectId;
                                    }
                                }
                            });
                        }
                    } else {
                        if (UsbCameraReceiver.getInstance().isConnect()) {
                            // `selectId` indexes `getSupportSizes()` directly, which works because
                            // `resolutions` was built from that list in the same order. The size
                            // is applied only when the screen closes, through the result set in
                            // `returnToCameraActivity`.
                            size = UsbDeviceConfig.get().getSupportSizes().get(selectId);
                            tvResolution.setText(itemName);
                            DDLog.i("设置当前size:" + UsbDeviceConfig.get().getCurSize());
                        }
                    }
                }
            });
        } else if (id == R.id.tv_switch_channel) {
            if (WifiDeviceConfig.get().isGetDeviceInfo) {
                int channel;
                //这里低于最大信道才+5
                if (WifiDeviceConfig.get().curChannel < 7) {
                    channel = WifiDeviceConfig.get().curChannel + 5;
                } else {
                    channel = WifiDeviceConfig.get().curChannel - 5;
                }
                final int newChannel = channel;
                // The dialog and toast are posted with `runOnUiThread` so they run on the main
                // thread whichever thread delivers the response; the cached channel changes only
                // on success.
                WifiDeviceConfig.get().setChannel(channel, new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {
                        DDLog.e("设置信道是否成功:" + aBoolean);
                        if (aBoolean) {
                            WifiDeviceConfig.get().curChannel = newChannel;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // If the dialog cannot be shown, the error is logged and the
                                    // channel change stands.
                                    try {
                                        CommonDialog dialog = new CommonDialog(SettingActivity.this, getString(R.string.txt_tips), getString(R.string.txt_setting_channel_success));
                                        dialog.show();
                                    } catch (Exception e) {
                                        DDLog.e("显示弹窗提示失败:" + e.getMessage());
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyToast.showFail(SettingActivity.this, getString(R.string.str_set_setfail));
                                }
                            });
                        }
                    }
                });
            }
        } else if (id == R.id.tv_wifi_connect) {
            // With a device connected this opens the name and password panel; otherwise a dialog
            // is shown instead.
            if (GlobalState.isWifiDeviceConnected) {
                setChangeWifiUI(true);
            } else {
                ToWifiSettingDialog dialog = new ToWifiSettingDialog(this);
                dialog.show();
            }
        }
    }

    /**
     * Back works in two levels: from the change-Wi‑Fi panel it returns to the main table, and from
     * the main table it ends the screen with a result.
     */
    private void toBack() {
        if (isChangeUI) {
            setChangeWifiUI(false);
        } else {
            returnToCameraActivity();
        }
    }

    /**
     * Keeps the two tables, help link, title and `isChangeUI` in step, so `toBack` can tell which
     * level is showing.
     */
    private void setChangeWifiUI(boolean isSet) {
        layoutMain.setVisibility(isSet ? View.GONE : View.VISIBLE);
        layoutChangeWifi.setVisibility(isSet ? View.VISIBLE : View.GONE);
        tvHelp.setVisibility(isSet || FlavorUtils.isEutto() ? View.GONE : View.VISIBLE);
        isChangeUI = isSet;
        tvTitle.setText(getString(isSet ? R.string.txt_change_wifi_name_password : R.string.txt_related_setting));
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        if (config.isGetDeviceInfo && SPHelper.getInstance().getConnectType() == 0) {
            if (WifiDeviceConfig.get().isWMS010()) {
                trChannel.setVisibility(View.GONE);
                trWifiConnect.setVisibility(View.GONE);
            } else {
                trChannel.setVisibility(View.VISIBLE);
                trWifiConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the `addCallback` in `onCreate`, so the config stops calling into this screen
        // once it is destroyed.
        WifiDeviceConfig.get().removeCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
