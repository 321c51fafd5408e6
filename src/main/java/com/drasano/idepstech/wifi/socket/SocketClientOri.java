/*
 * Camera client over TcpClient: it registers itself as TcpClient's listener and reacts to two of
 * the single-byte commands that TcpClient's receive thread passes in. Code 0x00 marks the link as
 * connected, code 0x04 calls every listener, and all other codes, the heartbeat reply included,
 * are ignored. TcpClient.close clears the connected flag through onClosed.
 */
package com.drasano.idepstech.wifi.socket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SocketClientOri implements TcpClient.OnTcpListener {
    public static final byte MSG_CONNECT_SUCCESS = 0x00;
    public static final byte MSG_TAKE_PHOTO = 0x01;
    public static final byte MSG_START_RECORD = 0x02;
    public static final byte MSG_STOP_RECORD = 0x03;
    public static final byte MSG_LOW_POWER_WARNING = 0x04;
    public static final byte MSG_SCALE_BIG = 0x05;
    public static final byte MSG_SCALE_SMALL = 0x06;
    public static final byte HEARTBEAT_RECV = 0x65;
    private static volatile SocketClientOri instance = null;
    private final String IP = "192.168.52.1";
    private final int PORT = 8888;
    private volatile boolean isSocketConnected = false;

    private Set<OnSocketListener> callbacks = new CopyOnWriteArraySet<>();

    public static SocketClientOri getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClientOri();
                }
            }
        }
        return instance;
    }

    private SocketClientOri() {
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
     * isSocketConnected turns true only when the device sends 0x00, so before that each call
     * reaches TcpClient.connect, which returns early on its own while a connection is open or
     * running.
     */
    public void connect() {
        if (!isSocketConnected) {
            TcpClient.getInstance().connect(IP, PORT);
            TcpClient.getInstance().setTcpListener(this);
        }
    }

    /**
     * Does nothing until 0x00 has been received, even if the socket is open.
     */
    public void shutdown() {
        if (isSocketConnected) {
            TcpClient.getInstance().close();
        }
    }


    /**
     * Runs on TcpClient's receive thread, so listeners are called there, not on the main thread.
     */
    @Override
    public void onReceived(byte command) {
        switch (command) {
            case MSG_CONNECT_SUCCESS:
                isSocketConnected = true;
                break;
            case MSG_LOW_POWER_WARNING:
                for (OnSocketListener socketListener : callbacks) {
                    socketListener.onLowPowerWarning();
                }
                break;
        }
    }

    @Override
    public void onClosed() {
        isSocketConnected = false;
    }

    public interface OnSocketListener {
        void onLowPowerWarning();
    }
}
