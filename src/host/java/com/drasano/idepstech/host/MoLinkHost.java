package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.wifiview.nativelibs.NativeLibs;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A MoLink box beside the phone: the box's camera frames (JPEG files for the NativeLibs stand-in), the
 * phone joining the box's Wi-Fi, and the phone's free storage. The box's address 192.168.10.1 is only
 * reported as the DHCP gateway; nothing connects to it (the stand-in holds the box itself).
 */
public class MoLinkHost {

    /** 192.168.10.1 as DhcpInfo holds it (first byte lowest). */
    private static final int BOX_GATEWAY = (1 << 24) | (10 << 16) | (168 << 8) | 192;

    /**
     * Writes one JPEG frame in color for each size (width, height pairs), in that order, into dir, and
     * gives the box that folder as molink.frames does; the box then offers those sizes as resolutions.
     */
    public static void giveFrames(File dir, int color, int... sizes) throws IOException {
        dir.mkdirs();
        for (int i = 0; i + 1 < sizes.length; i += 2) {
            Bitmap bitmap = Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(new File(dir, i / 2 + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        NativeLibs.frames = dir.getPath();
    }

    /** The phone's external storage has 500 MB free, enough for photos and videos. */
    public static void freeStorage() {
        int blocks = 500 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /**
     * The phone joins the box's Wi-Fi: Wi-Fi is on and active with the box as DHCP gateway, the system's
     * connectivity broadcast reaches the app's NetworkStateReceiver, and the app's request for the Wi-Fi
     * network is answered with it.
     */
    public static void joinBoxWifi() {
        Context app = Host.app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = dhcp.serverAddress = BOX_GATEWAY;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        deliverConnectivityChange(app);
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(scm.getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        Host.idle();
    }

    /** The phone leaves the box's Wi-Fi: no active network and no DHCP lease. */
    public static void leaveWifi() {
        Context app = Host.app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        deliverConnectivityChange(app);
    }

    /**
     * Delivered to the receiver itself: it registers once per process, with the first test's
     * application only.
     */
    private static void deliverConnectivityChange(Context app) {
        NetworkStateReceiver.getInstance().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }
}
