/*
 * Sends log text to a remote listener through NettyClient and keeps reconnecting on failure.
 * connect, shutdown and print each run as a task on a cached thread pool. The status callback sets
 * isConnected, and print drops messages while it is false.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.DDLog;
import com.zxm.netty1.netty.NettyClient;
import com.zxm.netty1.netty.handler.NettyClientListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketLog {

    private static volatile SocketLog instance = null;
    private NettyClient nettyClient;
    private NettyClientListener nettyClientListener;
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private boolean isConnected = false;

    public static SocketLog getInstance() {
        if (instance == null) {
            synchronized (SocketLog.class) {
                if (instance == null) {
                    instance = new SocketLog();
                }
            }
        }
        return instance;
    }

    private SocketLog() {
        nettyClientListener = new NettyClientListener<byte[]>() {
            @Override
            public void onMessageResponseClient(byte[] msg) {
            }

            @Override
            public void onClientStatusConnectChanged(int statusCode) {
                // Status 1 means connected. Any other value shuts the client down, waits one
                // second on the callback's thread and reconnects, so a lost host is retried about
                // every second with no limit.
                isConnected = statusCode == 1;
                if (isConnected) {
                    DDLog.w("连接成功");
                } else {
                    DDLog.w("连接失败");

                    shutdown();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignore) {

                    }

                    DDLog.w("开始重连");
                    connect();
                }

            }
        };
    }

    public void connect() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                nettyClient = NettyClient.getInstance();
                // The host comes from the socketlog.host system property, with a built-in default;
                // port 8088 is the one SocketServer listens on.
                nettyClient.connect(System.getProperty("socketlog.host", "192.168.101.196"), 8088, nettyClientListener);
            }
        });
    }

    private void shutdown() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (nettyClient != null)
                    nettyClient.onShutDown();
            }
        });
    }

    /**
     * Each message is its own pool task and is encoded with the platform default charset.
     */
    public void print(final String msg) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (nettyClient != null && isConnected) {
                    nettyClient.onPostCommand(msg.getBytes());
                }
            }
        });
    }
}
