/*
 * Keeps one connection to the camera through CustomClient and turns its incoming bytes into
 * listener calls. connect hands the connection to a pool thread and registers this object for
 * CustomClient's callbacks. onConnected then starts a heartbeat loop on the same pool, and
 * onDisconnected or shutdown stops it. Received bytes are read on the main thread, one code per
 * byte, and each code calls one method on every registered listener.
 */
package com.drasano.idepstech.wifi.socket;

import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.ParseUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient implements CustomClient.OnCustomSocketListener {
    /**
     * SEND goes out once a second; the other three heartbeat codes are recognised in received
     * data.
     */
    public static final byte HEARTBEAT_SEND = 0x64;
    public static final byte HEARTBEAT_RECV = 0x65;
    public static final byte HEARTBEAT_LOW_POWER = 0x66;
    public static final byte HEARTBEAT_CAMERA_DETACHED = 0x67;

    /**
     * Some actions have two codes that reach the same listener method, such as 0x01 and 0x79 for
     * taking a photo; the two connect-success codes trigger nothing.
     */
    public static final byte MSG_CONNECT_SUCCESS = 0x00;
    public static final byte MSG_CONNECT_SUCCESS1 = 0x78;
    public static final byte MSG_TAKE_PHOTO = 0x01;
    public static final byte MSG_TAKE_PHOTO1 = 0x79;
    public static final byte MSG_START_RECORD = 0x02;
    public static final byte MSG_START_RECORD1 = 0x7A;
    public static final byte MSG_STOP_RECORD = 0x03;
    public static final byte MSG_STOP_RECORD1 = 0x7B;
    public static final byte MSG_LOW_POWER_WARNING = 0x04;
    public static final byte MSG_SCALE_BIG = 0x05;
    public static final byte MSG_SCALE_SMALL = 0x06;
    public static final byte MSG_CHANGE_RESOLUTION = 0x07;

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile SocketClient instance = null;
    private final int PORT = 8888;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by onConnected and onDisconnected; connect and the heartbeat loop read it.
     */
    private volatile boolean isSocketConnected = false;

    private volatile boolean isRunning=true;
    /**
     * Counts the heartbeat loops started; a loop ends once a newer one has started.
     */
    private volatile int heartbeatRound = 0;

    /**
     * Copy-on-write so that listeners can be added or removed while the main thread iterates;
     * adding the same listener twice keeps one entry.
     */
    private Set<OnSocketListener> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Sleeps first, then sends HEARTBEAT_SEND only while connected. An exception is logged and the
     * loop continues. The loop ends when isRunning is cleared or a newer loop has started.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            int round = heartbeatRound;
            while (isRunning && round == heartbeatRound) {
                try {
                    // Because the loop sleeps first, the first heartbeat goes out a second after
                    // connecting.
                    Thread.sleep(1000);
                    if (isSocketConnected) {
                        CustomClient.getInstance().send(new byte[]{HEARTBEAT_SEND});
                    }
                } catch (Exception e) {
                    DDLog.e("socket 心跳发送错误:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Each onConnected submits another heartbeat loop to this cached pool, which ends the one
     * before it.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    private SocketClient() {
    }

    /**
     * Skipped once connected, but until onConnected runs, every call submits another connection
     * task. The listener is set after CustomClient's connect call returns.
     */
    public void connect() {
        if (!isSocketConnected) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The host comes from the camera.host system property, with a built-in
                    // default.
                    CustomClient.getInstance().connect(System.getProperty("camera.host", "192.168.52.1"), PORT);
                    CustomClient.getInstance().setSocketListener(SocketClient.this);
                }
            });
        }
    }

    public void addCallback(OnSocketListener socketListener) {
        callbacks.add(socketListener);
    }

    public void removeCallback(OnSocketListener socketListener) {
        if (callbacks.contains(socketListener)) {
            callbacks.remove(socketListener);
        }
    }

    /**
     * Ignores null or empty arrays. len must not exceed msg.length, and msg is read later on the
     * main thread without a copy, so its bytes must not change after this call. Example: bytes
     * 0x65 0x01 call onNotifyNormalHeartbeat, then onNotifyTakePhoto; unknown values are skipped.
     */
    public void onMessageResponseClient(final byte[] msg, final int len) {
        if (msg == null || msg.length == 0) {
            return;
        }
        DDLog.i("socket 收到消息:" + ParseUtil.byteToHexString(msg,len));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < len; i++) {
                    switch (msg[i]) {
                        case MSG_CONNECT_SUCCESS:
                            break;
                        case MSG_CONNECT_SUCCESS1:
                            break;
                        case MSG_TAKE_PHOTO:
                        case MSG_TAKE_PHOTO1:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyTakePhoto();
                            }
                            break;
                        case MSG_START_RECORD:
                        case MSG_START_RECORD1:
                        // Start and stop share one callback, so listeners cannot tell them apart
                        // from it.
                        case MSG_STOP_RECORD:
                        case MSG_STOP_RECORD1:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyRecord();
                            }
                            break;
                        case MSG_LOW_POWER_WARNING:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyLowPowerWarning();
                            }
                            break;
                        case MSG_SCALE_BIG:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyScaleToBig();
                            }
                            break;
                        case MSG_SCALE_SMALL:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyScaleToSmall();
                            }
                            break;
                        case MSG_CHANGE_RESOLUTION:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyChangeResolution();
                            }
                            break;
                        case HEARTBEAT_RECV:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyNormalHeartbeat();
                            }
                            break;
                        case HEARTBEAT_LOW_POWER:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyLowPowerHeartbeat();
                            }
                            break;
                        case HEARTBEAT_CAMERA_DETACHED:
                            for (OnSocketListener socketListener : callbacks) {
                                socketListener.onNotifyCameraDetached();
                            }
                            break;
                    }
                }
            }
        });

    }

    /**
     * Clearing isRunning ends the heartbeat loop within about a second; isSocketConnected is left
     * to onDisconnected.
     */
    public void shutdown() {
        isRunning=false;
        CustomClient.getInstance().close();
    }

    /**
     * isRunning is set before heartbeatRound is raised, so the new loop starts with both
     * conditions true while any older loop sees a different round and ends.
     */
    @Override
    public void onConnected() {
        isSocketConnected = true;
        DDLog.w("Socket连接状态改变:" + isSocketConnected);
        isRunning=true;
        heartbeatRound++;
        threadPool.execute(heartbeatRunnable);
    }

    /**
     * Clearing isRunning stops the heartbeat loop; the next onConnected starts a fresh one.
     */
    @Override
    public void onDisconnected() {
        isSocketConnected = false;
        DDLog.w("Socket连接状态改变:" + isSocketConnected);
        isRunning=false;
    }

    /**
     * Forwards CustomClient's data unchanged.
     */
    @Override
    public void onReceivedData(byte[] data, int len) {
        onMessageResponseClient(data, len);
    }

    /**
     * All methods are called on the main thread, in the order the codes were received.
     */
    public interface OnSocketListener {
        void onNotifyTakePhoto();

        void onNotifyRecord();

        void onNotifyLowPowerHeartbeat();

        void onNotifyLowPowerWarning();

        void onNotifyNormalHeartbeat();

        void onNotifyCameraDetached();

        void onNotifyScaleToBig();

        void onNotifyScaleToSmall();

        void onNotifyChangeResolution();
    }
}
