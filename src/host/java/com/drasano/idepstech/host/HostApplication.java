package com.drasano.idepstech.host;

import com.drasano.idepstech.MyApplication;

/**
 * The app's own application class as the host starts it: before MyApplication.onCreate runs, the host
 * gives the device what a phone has (an H.264 encoder), since Robolectric's device has none.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        Host.installEncoder();
        super.onCreate();
    }
}
