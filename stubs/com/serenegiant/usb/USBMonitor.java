// Stand-in for the UVC camera library's USBMonitor: reports the USB devices that the system's
// UsbManager holds and drives attach, permission, connect and disconnect callbacks from the USB
// broadcasts. Callbacks run on the main thread.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBMonitor {
    // Action of the PendingIntent given to UsbManager.requestPermission; the answer comes back as
    // this broadcast with UsbManager.EXTRA_DEVICE and UsbManager.EXTRA_PERMISSION_GRANTED.
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        // createNew is false when the device was already open and its block is handed out again.
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        // Permission was refused.
        void onCancel(UsbDevice device);
    }

    /**
     * An open device: its connection stays open until the device is detached.
     */
    public static class UsbControlBlock {
        private final UsbManager usbManager;
        private final UsbDevice device;
        private final UsbDeviceConnection connection;
        private volatile boolean closed;

        UsbControlBlock(UsbManager usbManager, UsbDevice device, UsbDeviceConnection connection) {
            this.usbManager = usbManager;
            this.device = device;
            this.connection = connection;
        }

        UsbDevice getDevice() {
            return device;
        }

        // Also true once the device is gone from the system's list (unplugged).
        boolean isClosed() {
            return closed || !usbManager.getDeviceList().containsKey(device.getDeviceName());
        }

        void close() {
            closed = true;
            connection.close();
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbControlBlock> ctrlBlocks = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block = ctrlBlocks.remove(device.getDeviceName());
                if (block != null) {
                    block.close();
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts listening; the devices already plugged in are reported as attached right after.
     */
    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : getDeviceList()) {
                    listener.onAttach(device);
                }
            }
        });
    }

    public void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && usbManager.hasPermission(device);
    }

    /**
     * With permission the device is opened at once; without it the system is asked, and its
     * answer comes back as the ACTION_USB_PERMISSION broadcast.
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block = ctrlBlocks.get(device.getDeviceName());
        if (block != null) {
            listener.onConnect(device, block, false);
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onCancel(device);
            return;
        }
        block = new UsbControlBlock(usbManager, device, connection);
        ctrlBlocks.put(device.getDeviceName(), block);
        listener.onConnect(device, block, true);
    }
}
