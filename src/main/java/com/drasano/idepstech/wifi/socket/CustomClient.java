package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.DDLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP link to the camera's control port. connect returns at once and connects on a worker
 * thread, which then reads until the link ends; the listener hears the connect, every chunk of
 * received bytes and the disconnect.
 */
public class CustomClient {
    private static volatile CustomClient instance = null;
    private final int TIMEOUT = 5 * 1000;

    private Socket socket;
    private OutputStream sendStream;
    private boolean isConnected = false;
    private OnCustomSocketListener socketListener;

    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private CustomClient() {
    }

    public static CustomClient getInstance() {
        if (instance == null) {
            synchronized (CustomClient.class) {
                if (instance == null) {
                    instance = new CustomClient();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing while a socket is open or being opened.
     */
    public void connect(final String ip, final int port) {
        final Socket s;
        synchronized (this) {
            if (socket != null) {
                return;
            }
            s = new Socket();
            socket = s;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(ip, port), TIMEOUT);
                    InputStream revStream = s.getInputStream();
                    OnCustomSocketListener listener;
                    synchronized (CustomClient.this) {
                        if (socket != s) {
                            return;
                        }
                        sendStream = s.getOutputStream();
                        isConnected = true;
                        listener = socketListener;
                    }
                    DDLog.w("socket connected " + ip + ":" + port);
                    if (listener != null) {
                        listener.onConnected();
                    }
                    byte[] buffer = new byte[256];
                    int len;
                    while ((len = revStream.read(buffer)) != -1) {
                        // Each chunk gets its own array, as the listener may read it later on
                        // another thread.
                        byte[] data = Arrays.copyOf(buffer, len);
                        listener = socketListener;
                        if (listener != null) {
                            listener.onReceivedData(data, len);
                        }
                    }
                } catch (IOException e) {
                    DDLog.e("socket error:" + e.getMessage());
                }
                closeSocket(s);
            }
        });
    }

    /**
     * A listener set while the link is already up hears onConnected at once.
     */
    public void setSocketListener(OnCustomSocketListener socketListener) {
        boolean connected;
        synchronized (this) {
            this.socketListener = socketListener;
            connected = isConnected;
        }
        if (connected && socketListener != null) {
            socketListener.onConnected();
        }
    }

    /**
     * A write that fails ends the link.
     */
    public void send(byte[] data) {
        Socket s;
        OutputStream out;
        synchronized (this) {
            s = socket;
            out = sendStream;
        }
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            DDLog.e("socket send error:" + e.getMessage());
            closeSocket(s);
        }
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        closeSocket(s);
    }

    /**
     * Closes s if it is still the current socket; onDisconnected follows only when it had
     * connected.
     */
    private void closeSocket(Socket s) {
        boolean wasConnected;
        OnCustomSocketListener listener;
        synchronized (this) {
            if (s == null || socket != s) {
                return;
            }
            socket = null;
            sendStream = null;
            wasConnected = isConnected;
            isConnected = false;
            listener = socketListener;
        }
        try {
            s.close();
        } catch (IOException ignore) {
        }
        if (wasConnected && listener != null) {
            listener.onDisconnected();
        }
    }

    public interface OnCustomSocketListener {
        void onConnected();

        void onDisconnected();

        void onReceivedData(byte[] data, int len);
    }
}
