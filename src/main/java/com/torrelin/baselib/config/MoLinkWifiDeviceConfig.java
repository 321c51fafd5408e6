/*
 * Lazily created singleton holding public stream settings (a dual flag, the stream size and two
 * resolution lists) that callers fill. get() builds it under double-checked locking, and
 * releaseCamera() drops it so the next get() returns a fresh object with default values.
 */
package com.torrelin.baselib.config;

import java.util.ArrayList;

public class MoLinkWifiDeviceConfig {

    private static volatile MoLinkWifiDeviceConfig instance = null;

    private MoLinkWifiDeviceConfig() {
    }

    public static MoLinkWifiDeviceConfig get() {
        if (instance == null) {
            synchronized(MoLinkWifiDeviceConfig.class) {
                if (instance == null) {
                    instance = new MoLinkWifiDeviceConfig();
                    return instance;
                }
            }
        }
        return instance;
    }
    public void releaseCamera() {
        this.instance = null;
    }

    public boolean isDual = false;
    public int streamWidth;
    public int streamHeight;
    public ArrayList<String> resolutions;
    public ArrayList<String> fakeResolutions;
}
