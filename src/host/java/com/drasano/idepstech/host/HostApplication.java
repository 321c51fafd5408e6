package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.drasano.idepstech.MyApplication;

/**
 * The app's own application class as the host starts it: before MyApplication.onCreate runs, the host
 * gives the device what a phone has (an H.264 encoder, a DHCP record), where Robolectric's device has none, and points
 * the app's fixed addresses at this machine.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        // server.url and camera.host point at this machine before the app's server classes load
        WifiHost.settings();
        // the runtime's own last handler, fresh for each process the host starts
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        Host.installEncoder();
        // a phone off Wi-Fi reports an empty DHCP record, where Robolectric's default is none
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifi.getDhcpInfo() == null) {
            shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        }
        super.onCreate();
    }
}
