// Stand-in for the USB camera helper library's UVCCameraHelper: one USB camera behind a singleton,
// handing on to the UVC camera stand-in (USBMonitor, UVCCamera). Device callbacks run on the main
// thread; preview frames come on the camera's thread.
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.OnSizeCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.nio.ByteBuffer;
import java.util.List;

public class UVCCameraHelper {
    private static volatile UVCCameraHelper instance;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    private USBMonitor usbMonitor;
    private USBMonitor.UsbControlBlock ctrlBlock;
    private UVCCamera camera;
    private CameraViewInterface cameraView;
    private AbstractUVCCameraHandler.OnPreViewResultListener previewListener;
    private int frameFormat;
    private int previewWidth;
    private int previewHeight;

    private UVCCameraHelper() {
    }

    public static UVCCameraHelper getInstance() {
        if (instance == null) {
            synchronized (UVCCameraHelper.class) {
                if (instance == null) {
                    instance = new UVCCameraHelper();
                }
            }
        }
        return instance;
    }

    public void createUVCCamera(CameraViewInterface view) {
        cameraView = view;
    }

    public void initUSBMonitor(Activity activity, final OnMyDevConnectListener listener) {
        usbMonitor = new USBMonitor(activity, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                listener.onAttachDev(device);
            }

            @Override
            public void onDettach(UsbDevice device) {
                listener.onDettachDev(device);
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock block, boolean createNew) {
                // This stub only keeps the block and reports true; the library's helper also opens
                // the camera and starts the preview itself when a device connects, which here is
                // left to later openCamera and startPreview calls.
                ctrlBlock = block;
                listener.onConnectDev(device, true);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock block) {
                listener.onDisConnectDev(device);
            }

            @Override
            public void onCancel(UsbDevice device) {
            }
        });
    }

    public void registerUSB() {
        usbMonitor.register();
    }

    public void unregisterUSB() {
        usbMonitor.unregister();
    }

    public boolean hasPermission(UsbDevice device) {
        return usbMonitor.hasPermission(device);
    }

    // index into the plugged-in devices.
    public void requestPermission(int index) {
        List<UsbDevice> devices = usbMonitor.getDeviceList();
        if (index >= 0 && index < devices.size()) {
            usbMonitor.requestPermission(devices.get(index));
        }
    }

    /**
     * Opens the connected device and reports its modes.
     */
    public void openCamera(OnSizeCallback callback) {
        closeCamera();
        camera = new UVCCamera();
        camera.open(ctrlBlock);
        callback.onSupportSizes(camera.getSupportedSizeList());
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public void setDefaultFrameFormat(int format) {
        frameFormat = format;
    }

    public void setDefaultPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        previewListener = listener;
    }

    public void startPreview(CameraViewInterface view) {
        if (camera == null) {
            return;
        }
        final int width = previewWidth;
        final int height = previewHeight;
        camera.setPreviewSize(width, height, frameFormat);
        camera.setPreviewDisplay(view.getSurface());
        camera.setFrameCallback(new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                byte[] data = new byte[frame.capacity()];
                frame.get(data);
                if (previewListener != null) {
                    previewListener.onPreviewResult(data, width, height);
                }
            }
        }, 4); // the stream's own bytes, as UsbCameraReceiver asks
        camera.startPreview();
    }

    // Restarts the preview at the given size and frame format.
    public void updateResolution(int width, int height, int format) {
        previewWidth = width;
        previewHeight = height;
        frameFormat = format;
        if (camera != null) {
            camera.stopPreview();
            startPreview(cameraView);
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.destroy();
            camera = null;
        }
    }

    public void release() {
        closeCamera();
        if (usbMonitor != null) {
            usbMonitor.unregister();
        }
    }
}
