package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.drasano.idepstech.UsbAttachedActivity;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.CameraStandin;

/**
 * What the phone does for the settings screens: runs the Wi-Fi camera (the stand-in on loopback,
 * control port 8888) and joins or leaves its Wi-Fi, delivering the network broadcast to the app's
 * NetworkStateReceiver as the system would; plugs and unplugs a USB camera (UVC stand-in).
 */
public class SettingsHost {

    /**
     * Starts the camera stand-in and points the app at it. The control port is the app's fixed
     * 8888, so while another run on this machine holds it, this waits (up to 2 minutes).
     */
    public static CameraStandin startCamera() throws IOException, InterruptedException {
        return CameraWifiHost.startCamera(null);
    }

    /** Joins the camera's Wi-Fi (gateway 127.0.0.1); returns once the app holds the camera's info. */
    public static void joinCameraWifi() {
        Context app = Host.app();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = dhcp.serverAddress = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        networkChanged();
        // The Wi-Fi network is never delivered here, so the app's 2 s timeout asks the camera
        await(() -> GlobalState.isWifiDeviceConnected, Duration.ofSeconds(3));
    }

    /** Leaves the camera's Wi-Fi: the app drops the link and the camera's info. */
    public static void leaveCameraWifi() {
        Context app = Host.app();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        networkChanged();
    }

    /**
     * Plugs a UVC camera with these modes, permission granted: the attach broadcast, and the app's
     * attach screen the system starts; returns once the app has opened it.
     */
    public static UsbDevice plugUsbCamera(Size... sizes) {
        UVCCamera.setSupportedSizes(Arrays.asList(sizes));
        UsbDevice device = UsbHost.camera("USB Camera");
        shadowOf((UsbManager) Host.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        List<Size> before = UsbDeviceConfig.get().getSupportSizes();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        Host.app().sendBroadcast(attach);
        Robolectric.buildActivity(UsbAttachedActivity.class, attach).setup().pause().stop().destroy();
        shadowOf(Host.app()).getNextStartedActivity();
        await(() -> UsbCameraReceiver.getInstance().isConnect() && UsbDeviceConfig.get().getSupportSizes() != before,
                Duration.ofSeconds(2));
        return device;
    }

    public static void unplugUsbCamera(UsbDevice device) {
        shadowOf((UsbManager) Host.app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.idle();
    }

    private static void networkChanged() {
        NetworkStateReceiver.getInstance().onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    /** Runs the main looper (its clock too) until done holds, for at most limit; true if it did. */
    public static boolean await(BooleanSupplier done, Duration limit) {
        long end = System.currentTimeMillis() + limit.toMillis() + 5000;
        long steps = limit.toMillis() / 20;
        for (long i = 0; !done.getAsBoolean() && System.currentTimeMillis() < end; i++) {
            if (i < steps) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done.getAsBoolean();
    }
}
