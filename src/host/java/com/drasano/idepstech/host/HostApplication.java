package com.drasano.idepstech.host;

import com.drasano.idepstech.MyApplication;

/**
 * The app's own application class as the host starts it: before MyApplication.onCreate runs, the host
 * gives the device what a phone has (an H.264 encoder), since Robolectric's device has none, and points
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
        super.onCreate();
    }
}
