package com.torrelin.baselib.listeners;

import com.torrelin.baselib.config.WifiDeviceConfig;

/**
 * Told when the Wi-Fi camera's info has arrived.
 */
public interface OnWifiResponseListener {
    void onGetInfo(WifiDeviceConfig wifiDeviceConfig);
}
