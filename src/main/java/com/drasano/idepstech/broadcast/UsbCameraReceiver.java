/*
 * Keeps one process-wide USB camera pipeline. USBMonitor callbacks record the connected device's
 * control block and wake a long-lived worker thread. The worker opens a UVC camera, saves its
 * supported sizes in UsbDeviceConfig, and previews into an offscreen surface. Each frame is copied
 * into a new array and fanned out to registered listeners. The callbacks and the worker share
 * `lock`, `ctrlBlock` and `updateSize`: each caller sets its field under the lock and notifies,
 * and the worker acts on it after waking. State changes are deduplicated and delivered on the main
 * looper.
 */
package com.drasano.idepstech.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbCameraReceiver implements OnUsbCameraListener {

    /**
     * Volatile because it is written inside the synchronized onStateChanged but read without
     * locking by isConnect, getState and addUsbCallback.
     */
    private volatile UsbState state;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private volatile static UsbCameraReceiver instance;
    /**
     * Product name of the last accepted attached device, used as the prefix in saveModel; while it
     * is null nothing is saved.
     */
    private String usbName;

    /**
     * The normal flow is NONE, ATTACHED on attach, CONNECTED on permission/connect, then
     * PREVIEWING on the first frame; removal reports DISCONNECT and DETACHED.
     */
    public enum UsbState {
        STATE_NONE,//未初始化
        STATE_ATTACHED,//枚举完成
        STATE_CONNECTED,//usb连接
        STATE_PREVIEWING,//正在预览
        STATE_DISCONNECT,//usb断开
        STATE_DETACHED,//未枚举
    }

    /**
     * Started in the constructor, not here, because the constructor body runs after every field
     * initializer, including lock and handler declared further down, which run() uses.
     */
    private CameraThread cameraThread = new CameraThread();

    private UsbCameraReceiver() {
        state = UsbState.STATE_NONE;
        cameraThread.start();
    }

    public static UsbCameraReceiver getInstance() {
        if (instance == null) {
            synchronized (UsbCameraReceiver.class) {
                if (instance == null) {
                    instance = new UsbCameraReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * True from onConnect until a disconnect or detach replaces the state, whether or not frames
     * have arrived yet.
     */
    public boolean isConnect() {
        return state == UsbState.STATE_CONNECTED || state == UsbState.STATE_PREVIEWING;
    }

    /**
     * Inner, non-static class, so it uses the outer instance's lock, handler, flags and listener
     * fan-out directly.
     */
    public class CameraThread extends Thread {

        /**
         * Written by onConnect and onDettach while they hold lock, and read by run() under the
         * same lock.
         */
        private USBMonitor.UsbControlBlock ctrlBlock;
        /**
         * Posted for TIMEOUT each time preview starts or a step fails, and removed by the first
         * frame. If no frame arrives, the notify wakes the thread, which destroys and reopens the
         * camera.
         */
        private Runnable reConnectRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {//5秒后未回调则重新连接
                    lock.notify();
                }
            }
        };

        public void setCtrlBlock(USBMonitor.UsbControlBlock block) {
            ctrlBlock = block;
        }

        @Override
        public void run() {
            // The lock is held for the whole loop and is released only inside lock.wait(), so
            // every synchronized(lock) caller enters only while the worker is idle.
            synchronized (lock) {
                isRunning.set(true);
                // A size request made before the loop took the lock is discarded here.
                isUpdateSize.set(false);
                UVCCamera uvcCamera = null;
                Surface surface = null;
                // Offscreen target that the preview needs; it is created once and reused for every
                // camera the loop opens.
                surface = new Surface(new SurfaceTexture(199106));
                while (isRunning.get()) {
                    try {
                        // Woken by onConnect, onDettach, updateSize or the reconnect timeout. The
                        // 200 ms sleep runs while still holding lock, so those callers block until
                        // the step ends.
                        lock.wait();
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A wake with neither a block nor an open camera does nothing and goes
                        // back to waiting.
                        if (ctrlBlock != null || uvcCamera != null) {
                            // Size changes are applied to the open camera without reopening it;
                            // the flag is consumed even when the requested size matches the
                            // current one.
                            if (uvcCamera != null && isUpdateSize.get()) {
                                isUpdateSize.set(false);
                                if (updateSize != null &&
                                        !updateSize.equal(UsbDeviceConfig.get().getCurSize())) {
                                    uvcCamera.stopPreview();
                                    DDLog.e("设置预览的surface ："+surface);
                                    uvcCamera.setPreviewDisplay(surface);
                                    // The current size is stored first so that the format and
                                    // dimensions captured below describe the new stream.
                                    UsbDeviceConfig.get().setCurSize(updateSize);
                                    // Captured as finals, so every frame from this preview reports
                                    // the size and format it was started with.
                                    final boolean isJpeg = UsbDeviceConfig.get().getCurSize().type == GlobalState.FORMAT_MJPEG;
                                    final int width = UsbDeviceConfig.get().getCurSize().width;
                                    final int height = UsbDeviceConfig.get().getCurSize().height;
                                    DDLog.e("设置预览的size:"+UsbDeviceConfig.get().getCurSize().toString());
                                    uvcCamera.setPreviewSize(
                                            UsbDeviceConfig.get().getCurSize().width,
                                            UsbDeviceConfig.get().getCurSize().height,
                                            UsbDeviceConfig.get().getCurSize().getStreamType());
                                    DDLog.e("更新设置预览的回调");
                                    handler.postDelayed(reConnectRunnable, TIMEOUT);
                                    uvcCamera.setFrameCallback(new IFrameCallback() {
                                        @Override
                                        public void onFrame(ByteBuffer frame) {
                                            // Copies the whole buffer, by capacity, into a fresh
                                            // array per frame, so listeners receive their own
                                            // array rather than the buffer.
                                            int len = frame.capacity();
                                            final byte[] yuvBuffer = new byte[len];
                                            frame.get(yuvBuffer);
                                            onFrameCallback(yuvBuffer, isJpeg, width, height);
                                            // Called for every frame; onStateChanged drops the
                                            // repeats, so listeners see PREVIEWING once per
                                            // transition.
                                            onStateChanged(UsbState.STATE_PREVIEWING);
                                            handler.removeCallbacks(reConnectRunnable);
                                        }
                                    }, 4);
                                    DDLog.e("更新分辨率开始预览");
                                    uvcCamera.startPreview();
                                }
                                // Skips the destroy-and-reopen below, even when the size was
                                // unchanged.
                                continue;
                            } else if (uvcCamera != null) {
                                DDLog.e("销毁镜头");
                                uvcCamera.destroy();
                                uvcCamera = null;
                            }
                            if (ctrlBlock == null) {
                                DDLog.e("ctrl block为空");
                                continue;
                            }
                            DDLog.e("开启镜头");
                            uvcCamera = new UVCCamera();
                            uvcCamera.open(ctrlBlock);
                            String sizeStr = uvcCamera.getSupportedSize();
                            DDLog.i("支持的分辨率:" + sizeStr);
                            List<Size> camerasize = uvcCamera.getSupportedSizeList();
                            // The camera is left open here with no timeout posted, so the next
                            // wake destroys it before trying again.
                            if (camerasize == null) {
                                DDLog.e("镜头的size为空");
                                continue;
                            }
                            saveModel(camerasize);
                            DDLog.e("更新配置");
                            UsbDeviceConfig.get().setSupportSizes(camerasize);
                            // Each open resets to the first supported size, so a size chosen
                            // through updateSize does not survive a reconnect.
                            UsbDeviceConfig.get().setCurSize(UsbDeviceConfig.get().getFirstSize());
                            DDLog.e("设置预览的size:"+UsbDeviceConfig.get().getCurSize().toString());
                            uvcCamera.setPreviewSize(
                                    UsbDeviceConfig.get().getCurSize().width,
                                    UsbDeviceConfig.get().getCurSize().height,
                                    UsbDeviceConfig.get().getCurSize().getStreamType());
                            DDLog.e("设置预览的surface ："+surface);
                            uvcCamera.setPreviewDisplay(surface);
                            DDLog.e("设置预览的回调");
                            final boolean isJpeg = UsbDeviceConfig.get().getCurSize().type == GlobalState.FORMAT_MJPEG;
                            final int width = UsbDeviceConfig.get().getCurSize().width;
                            final int height = UsbDeviceConfig.get().getCurSize().height;
                            handler.postDelayed(reConnectRunnable, TIMEOUT);
                            uvcCamera.setFrameCallback(new IFrameCallback() {
                                @Override
                                public void onFrame(ByteBuffer frame) {
                                    int len = frame.capacity();
                                    final byte[] yuvBuffer = new byte[len];
                                    frame.get(yuvBuffer);
                                    onFrameCallback(yuvBuffer, isJpeg, width, height);
                                    onStateChanged(UsbState.STATE_PREVIEWING);
                                    handler.removeCallbacks(reConnectRunnable);
                                }
                            }, 4);
                            DDLog.e("开始预览");
                            uvcCamera.startPreview();
                        }
                    } catch (Exception e) {
                        DDLog.e("打开镜头出错:" + e.getMessage());
                        // A failed step is retried as a missing frame is: after TIMEOUT the camera
                        // is destroyed and opened again.
                        handler.removeCallbacks(reConnectRunnable);
                        handler.postDelayed(reConnectRunnable, TIMEOUT);
                    }
                }
            }
        }
    }

    /**
     * Milliseconds: 5 * 1000 = 5000, the wait for a first frame before the camera is rebuilt.
     */
    private final int TIMEOUT = 5 * 1000;//5 second
    private USBMonitor usbMonitor;
    /**
     * Main-looper handler that runs state notifications and the reconnect timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isUpdateSize = new AtomicBoolean(false);
    /**
     * Monitor for the worker's wait/notify handshake and for the fields it shares with the USB
     * callbacks.
     */
    private Object lock = new Object();
    /**
     * Latest requested size; the worker reads it only after isUpdateSize is set.
     */
    private Size updateSize;

    /**
     * Must run before any camera events can arrive; register() comes last, so the listener is in
     * place when it is called.
     */
    public void initUsb(Context context) {
        usbMonitor = new USBMonitor(context, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                DDLog.e("USB ATTACH:" + device.toString());
                // Devices with no product name are accepted; those whose name contains the fixed
                // substring are ignored and get no state change or permission request.
                if (device != null &&
                        (device.getProductName() == null || !device.getProductName().contains("Qualcomm"))) {
                    onStateChanged(UsbState.STATE_ATTACHED);
                    DDLog.e("USB request permission");
                    try {
                        usbName = device.getProductName();
                    } catch (Exception e) {
                    }
                    // Only the permission request happens here; onConnect below then hands the
                    // control block to the worker.
                    usbMonitor.requestPermission(device);
                }
            }

            @Override
            public void onDettach(UsbDevice device) {
                // Clears the block and wakes the thread, which destroys a camera that is open.
                onStateChanged(UsbState.STATE_DETACHED);
                synchronized (lock) {
                    cameraThread.setCtrlBlock(null);
                    lock.notify();
                }
            }

            @Override
            public void onConnect(UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock,
                                  boolean createNew) {
                // CONNECTED is reported before the worker has opened anything; PREVIEWING follows
                // only when a frame arrives.
                onStateChanged(UsbState.STATE_CONNECTED);
                synchronized (lock) {
                    cameraThread.setCtrlBlock(ctrlBlock);
                    lock.notify();
                }
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                // Only the state changes here; the worker is not woken and the camera stays as it
                // is.
                onStateChanged(UsbState.STATE_DISCONNECT);
            }

            @Override
            public void onCancel(UsbDevice device) {

            }
        });
        usbMonitor.register();
    }

    /**
     * Only the last size set before the worker wakes is applied. The call blocks while the worker
     * holds lock, including its 200 ms sleep.
     */
    public void updateSize(Size size) {
        synchronized (lock) {
            updateSize = size;
            isUpdateSize.set(true);
            lock.notify();
        }
    }

    /**
     * Builds one string per camera open. Example: name "Cam" with sizes 640x480 and 1280x720 gives
     * Cam {"640,480";"1280,720";}. Failures are only logged.
     */
    private void saveModel(List<Size> camerasize) {
        try {
            if (usbName != null && camerasize != null) {
                StringBuilder buffer = new StringBuilder();
                buffer.append(usbName + " {");
                for (Size size : camerasize) {
                    buffer.append("\"" + size.width + "," + size.height + "\";");
                }
                buffer.append("}");
                SPHelper.getInstance().setDeviceModel(buffer.toString());
            }
        } catch (Exception e) {
            DDLog.e("上传失败:" + e.getMessage());
        }
    }

    /**
     * Copy-on-write, so the posted notifier and frame fan-out can iterate while other threads add
     * or remove listeners.
     */
    private Set<OnUsbCameraListener> callbacks = new CopyOnWriteArraySet<>();

    /**
     * A new listener is told the current state at once, on the caller's thread, not through the
     * handler; registering the same listener again is ignored.
     */
    public void addUsbCallback(OnUsbCameraListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            callback.onStateChanged(state);
        }
    }

    public void removeCallback(OnUsbCameraListener callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /**
     * The state field changes at once, but listeners hear about it later on the main looper, so
     * getState may already show the new state before they are notified.
     */
    @Override
    public synchronized void onStateChanged(final UsbState usbState) {
        // Repeated states are dropped; only real transitions are posted. Synchronized, since frames
        // report PREVIEWING on the camera thread; a late frame after a detach is not one, as only
        // a new connect makes the camera live again.
        if (state == usbState
                || (usbState == UsbState.STATE_PREVIEWING && state == UsbState.STATE_DETACHED)) {
            return;
        }
        state = usbState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUsbCameraListener callback : callbacks) {
                    callback.onStateChanged(usbState);
                }
            }
        });
    }

    /**
     * Called directly from onFrame, so listeners run on whatever thread delivers frames, not on
     * the main looper like state changes.
     */
    @Override
    public void onFrameCallback(byte[] frame, boolean isJpeg, int w, int h) {
        for (OnUsbCameraListener callback : callbacks) {
            callback.onFrameCallback(frame, isJpeg, w, h);
        }
    }

    public UsbState getState() {
        return state;
    }
}
