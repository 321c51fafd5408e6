package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.serenegiant.usb.USBMonitor;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;

import standins.CameraStandin;

/**
 * What the phone does with a USB (UVC) camera on the Robolectric host: it supports OTG, the camera is
 * plugged in and out (the system's device list and its attach/detach broadcasts), the user answers the
 * permission prompt, and the system starts the app's attach activity. What the camera films is set on
 * the UVC stand-in (UVCCamera.setSupportedSizes / setJpegFiles). Also the Wi-Fi side the USB screen hands
 * over to: the Wi-Fi camera stand-in on loopback and the phone joined to its network.
 */
public class UsbHost {

    private static final String CAMERA_PATH = "/dev/bus/usb/001/002";

    private static UsbManager usbManager() {
        return (UsbManager) Host.app().getSystemService(Context.USB_SERVICE);
    }

    /** Whether the phone can be a USB host (OTG). */
    public static void setOtg(boolean supported) {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, supported);
    }

    /** A UVC camera as the system describes it: a video control and a video streaming interface. */
    public static UsbDevice camera(String productName) {
        UsbInterface control = new UsbInterface(0, 0, "UVC Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbInterface streaming = new UsbInterface(1, 0, "UVC Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        streaming.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "UVC", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{control, streaming});
        return new UsbDevice.Builder(CAMERA_PATH, 0x0BDA, 0x5830, 0xEF, 2, 1, "Host", productName, "1.00",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    /** Plugs a UVC camera in; with granted, the app already has permission for it (as after "always"). */
    public static UsbDevice plug(boolean granted) {
        return plug(camera("USB Camera"), granted);
    }

    public static UsbDevice plug(UsbDevice device, boolean granted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.idle();
        return device;
    }

    /** Pulls the camera out; its frames stop. */
    public static void unplug(UsbDevice device) {
        if (!usbManager().getDeviceList().containsKey(device.getDeviceName())) {
            return;
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        // the camera stops streaming at once; the system's broadcast comes after
        for (long deadline = System.currentTimeMillis() + 2000; streaming() && System.currentTimeMillis() < deadline; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.idle();
    }

    private static boolean streaming() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UVCCamera-preview") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The user's answer to the system's USB permission prompt, sent back as the app asked for it. */
    public static void answerPermission(UsbDevice device, boolean allow) {
        if (allow) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        }
        Host.app().sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(Host.app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        Host.idle();
    }

    /** The intent the system starts the app's attach activity with (its filter matches a UVC camera). */
    public static Intent attachIntent(UsbDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setClassName(Host.app(), "com.drasano.idepstech.UsbAttachedActivity")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The Wi-Fi camera stand-in on loopback (HTTP on a free port, control port 8888), where the app looks. */
    public static CameraStandin startWifiCamera() throws IOException, InterruptedException {
        return CameraWifiHost.startCamera(null);
    }

    /**
     * The phone's Wi-Fi: joined to the camera's network (gateway 127.0.0.1) or not joined, then the
     * system's connectivity broadcast.
     */
    public static void setWifi(boolean joined) {
        DhcpInfo dhcp = new DhcpInfo();
        if (joined) {
            dhcp.gateway = dhcp.serverAddress = 0x0100007F;
        }
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(joined
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        Host.idle();
        if (joined) {
            // the network the app asked for (requestNetwork, Wi-Fi) is there
            Network network = cm.getActiveNetwork();
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                callback.onAvailable(network);
            }
            Host.idle();
        }
    }
}
