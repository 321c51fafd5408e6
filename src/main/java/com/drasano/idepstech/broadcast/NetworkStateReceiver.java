/*
 * Singleton receiver that follows connectivity, Wi-Fi and USB-detach broadcasts and decides
 * whether the phone is connected to the Wi-Fi camera, storing the answer in
 * GlobalState.isWifiDeviceConnected. Network broadcasts go through checkNetwork to checkConnect,
 * which compares the Wi-Fi gateway address with the camera host and the MoLink subnet. On a match
 * it requests a Wi-Fi network, binds the process to it and then runs onDeviceConnected. Otherwise
 * it clears the process binding and runs onDeviceDisconnect. Each change of connection state goes
 * out through callback() to the registered listeners and to ClientManager.
 */
package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private volatile static NetworkStateReceiver instance = null;

    /**
     * Guards register and unRegister, both synchronized, so the receiver is registered with the
     * system at most once at a time.
     */
    private boolean isRegister = false;

    private NetworkStateReceiver() {
    }

    public static NetworkStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                }
            }
        }

        return instance;
    }

    /**
     * A second call does nothing until unRegister has run.
     */
    public synchronized void register(Context activity) {
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
            filter.addAction("android.net.ethernet.STATE_CHANGE");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            //监听wifi是开关变化的消息
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            //监听wifi连接状态广播,是否连接了一个有效路由
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Registers the singleton instance, which is this same object once getInstance has
            // created it.
            activity.registerReceiver(instance, filter);
        }
    }

    public synchronized void unRegister(Context activity) {
        if (isRegister) {
            isRegister = false;
            activity.unregisterReceiver(instance);
        }
    }

    /**
     * Duplicate listeners are ignored; each call still pushes the current state at once, so the
     * caller need not wait for the next change.
     */
    public void addWifiCameraConnectListener(onWifiCameraConnectListener wifiCameraConnectListener) {
        if (!callbacks.contains(wifiCameraConnectListener)) {
            callbacks.add(wifiCameraConnectListener);
        }

        wifiCameraConnectListener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
    }

    public void removeCallback(onWifiCameraConnectListener wifiCameraConnectListener) {
        if (callbacks.contains(wifiCameraConnectListener))
            callbacks.remove(wifiCameraConnectListener);
    }


    /**
     * Copy-on-write lets callback() iterate while listeners add or remove themselves without a
     * ConcurrentModificationException.
     */
    private Set<onWifiCameraConnectListener> callbacks = new CopyOnWriteArraySet<>();


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action == null) {
            return;
        }

        // One network change can bring both broadcasts, so checkNetwork may run twice;
        // checkConnect skips the connect path when already connected, and onDeviceDisconnect only
        // acts once per disconnect.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {//wifi连接上与否
            checkNetwork(context);
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            checkNetwork(context);
        }

        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            DDLog.e("usb 拔出");
            GlobalListener.onUsbDetach();
        }//USB拔出

    }

    /**
     * 检查网络状态
     *
     * @param context 上下文
     */
    public void checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // 判断网络是否可用（包括有线网络和无线网络）
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            int type = activeNetInfo.getType();
            // Active networks of any other type trigger neither a connect nor a disconnect check.
            switch (type) {
                // 无线网络
                case ConnectivityManager.TYPE_WIFI: {
                    checkConnect(context);
                }
                break;
                // 移动网络
                case ConnectivityManager.TYPE_MOBILE:
                    DDLog.d("有网络");
                    checkConnect(context);
                    break;
                // 有线网络
                case ConnectivityManager.TYPE_ETHERNET:
                    DDLog.d("网线连接");
                    checkConnect(context);
                    break;
                default:
                    break;
            }

        } else {
            checkConnect(context);
        }
    }

    /**
     * 当设备连接
     */
    private void onDeviceConnected() {

        // Records Wi-Fi as the connection type, writing the preference only when it differs.
        if (SPHelper.getInstance().getConnectType() != GlobalState.TYPE_WIFI) {
            SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
        }

        SPHelper.getInstance().setMoLinkDevice(GlobalState.isMoLinkDevice);

        // A MoLink device is marked connected without any request, and the key-button thread
        // starts only on the change from disconnected to connected.
        if (GlobalState.isMoLinkDevice) {
            if (!GlobalState.isWifiDeviceConnected) {
                DDLog.e("设备已连接");

                GlobalState.isWifiDeviceConnected = true;
                MoLinkController.startKeyButtonStateThread();
                callback();
            }

        } else {
            //已连接wifi,看是不是我们的设备,尝试请求一次
            DDLog.e("开始请求设备信息3");
            // For other devices one device-info request decides: a Boolean false means the request
            // failed and the state is left unchanged; any other result, including a non-Boolean,
            // marks the device connected.
            WifiDeviceConfig.get().getDeviceInfo(new OnResponseListener() {
                @Override
                public void onResponse(Object result) {
                    DDLog.e("开始请求设备信息结果");
                    //请求失败时返回false
                    if ((result instanceof Boolean) && (!(boolean) result)) {

                        if (GlobalState.isWifiDeviceConnected) {
                            DDLog.e("设备断开1");
                        }
                    } else {
                        if (!GlobalState.isWifiDeviceConnected) {
                            GlobalState.isWifiDeviceConnected = true;
                            callback();
                        }
                    }
                }
            });
        }
    }

    private void onDeviceDisconnect() {
        // Acts only on a connected-to-disconnected change, so repeated broadcasts do not release
        // the cameras or notify listeners again.
        if (GlobalState.isWifiDeviceConnected) {
            DDLog.e("设备断开6");
            GlobalState.isWifiDeviceConnected = false;
            GlobalState.isMoLinkDevice = false;
            DDLog.w("断开 wifi重置null");
            WifiDeviceConfig.get().releaseCamera();
            MoLinkWifiDeviceConfig.get().releaseCamera();
            callback();
        }
    }

    private void checkConnect(Context context) {
        // Also requires that no USB camera is connected; while one is, the Wi-Fi path always goes
        // to disconnect.
        if (isConnectDeviceIp(context) && !UsbCameraReceiver.getInstance().isConnect()) {
            // Already connected means no new network request and no new timeout.
            if (!GlobalState.isWifiDeviceConnected) {
                DDLog.w("connect to molink:" + GlobalState.isMoLinkDevice);
                // onDeviceConnected runs after the process is bound to the Wi-Fi network, or from
                // the timeout if that binding does not arrive in time.
                setDefaultNet(context, true, () -> onDeviceConnected());
            }
        } else {
            //设置为系统默认的网络
            setDefaultNet(context, false, null);
            onDeviceDisconnect();
        }
    }

    /**
     * Sends the current state to every listener, then tells ClientManager that the network
     * changed.
     */
    private void callback() {
        for (onWifiCameraConnectListener wifiCameraConnectListener : callbacks) {
            wifiCameraConnectListener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
        }
        ClientManager.getInstance().onNetworkChanged();
    }

    /**
     * 判断当前连接的wifi是不是我们的设备,是的话返回true,开始尝试连接设备,否则返回false
     */
    public boolean isConnectDeviceIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
        DDLog.w("ip address:" + intToIp(wifiManager.getConnectionInfo().getIpAddress()));
        DDLog.w("dhcpinfo:" + dhcpinfo.toString());
        // The DHCP gateway is taken as the device's address.
        String wifiIpAddress = intToIp(dhcpinfo.gateway);//网关地址

        if ("0.0.0.0".equals(wifiIpAddress)
                && wifiManager.isWifiEnabled() && !intToIp(wifiManager.getConnectionInfo().getIpAddress()).equals("0.0.0.0")) {
            //有时网关地址会获取失败，改用备选地址
            wifiIpAddress = intToIp(dhcpinfo.serverAddress);
        }
        DDLog.i("wifi ip:" + wifiIpAddress);

        // The camera's address must match whole and a MoLink box's subnet to its last dot, so a
        // router at 192.168.100.1 is neither. isMoLinkDevice is set as a side effect on every call,
        // including calls that return false.
        GlobalState.isMoLinkDevice = wifiIpAddress.trim().startsWith("192.168.10.");

        return wifiIpAddress.trim().equals(System.getProperty("camera.host", "192.168.52.1")) || wifiIpAddress.trim().startsWith("192.168.10.");

    }

    private String intToIp(int ipAddr) {
        return (ipAddr & 0xFF) + "." +
                ((ipAddr >> 8) & 0xFF) + "." +
                ((ipAddr >> 16) & 0xFF) + "." +
                (ipAddr >> 24 & 0xFF);
    }

    //设置默认网络超时处理
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback when requestNetwork has not reported onAvailable within 2000 ms: the device is
     * treated as connected without binding the process.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DDLog.e("设置默认WiFi timeout ");
            onDeviceConnected();
        }
    };

    //设置系统默认的网络
    private void setDefaultNet(Context context, boolean isConnectDeviceIp, onDefaultNetworkSetListener networkSetListener) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Cancels any timeout left by an earlier call so it cannot fire after a newer
            // decision.
            mainHandler.removeCallbacks(timeoutRunnable);
            if (!isConnectDeviceIp) {
                // API 23 and above use bindProcessToNetwork and older releases
                // setProcessDefaultNetwork; null returns the process to the system default
                // network.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
                return;
            }

            // Armed before the request so the timeout covers the wait for onAvailable.
            mainHandler.postDelayed(timeoutRunnable, 2000);
            NetworkRequest.Builder req = new NetworkRequest.Builder();
            req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Asks for any network with Wi-Fi transport.
            cm.requestNetwork(req.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    try {
                        // Cancelled first so the timeout cannot also run onDeviceConnected.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                cm.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }

                            if (networkSetListener != null)
                                networkSetListener.onDefaultNetworkSet();

                        } catch (Exception e) {
                            DDLog.e("设置wifi网络失败: " + e.getMessage());
                        }
                        DDLog.w("设置wifi网络成功");
                        // Unregisters after the first onAvailable, so the binding and listener run
                        // once per request.
                        cm.unregisterNetworkCallback(this);
                    } catch (Exception e) {
                        DDLog.e("解绑网络出错:" + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            DDLog.e("绑定网络出错:" + e.getMessage());
        }
    }

    /**
     * Called only after the process has been bound to the requested Wi-Fi network.
     */
    private interface onDefaultNetworkSetListener {
        void onDefaultNetworkSet();
    }

    /**
     * onWifiConnectStateChanged receives GlobalState.isWifiDeviceConnected on every change and
     * also once when the listener is added.
     */
    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean connectState);

        void onConnectError();
    }
}
