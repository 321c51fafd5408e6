/*
 * Holds one raw socket to the camera. connect opens it on a pool thread and, on success, starts
 * two loops on the same pool. One loop reads bytes and hands each to the listener; the other
 * writes a one-byte heartbeat every second. Both loops run while isRunning is true. close clears
 * that flag, notifies the listener and closes the streams and the socket, and either loop calls it
 * on failure.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.ParseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpClient {
    private static volatile TcpClient instance = null;
    private final int TIMEOUT = 5 * 1000;
    /**
     * Same value as SocketClient.HEARTBEAT_SEND.
     */
    private final byte[] HEARTBEAT = new byte[]{SocketClient.HEARTBEAT_SEND};
    private Socket socket;
    private InputStream revStream;
    private OutputStream sendStream;
    private OnTcpListener tcpListener;

    /**
     * Set before the socket is created so that a second connect returns early; only close clears
     * it.
     */
    private boolean isRunning = false;
    /**
     * Each byte read is passed on as one command. The end of the stream or any exception closes the
     * whole connection, which also notifies the listener.
     */
    private Runnable revRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                revStream = socket.getInputStream();
                // A one-byte buffer, so each byte reaches the listener as a separate command.
                byte[] data = new byte[1];
                while (isRunning) {
                    if (revStream != null && revStream.read(data) != -1) {
                        DDLog.i("socket收到数据:" + ParseUtil.byteToHexString(data));
                        if (tcpListener != null) {
                            tcpListener.onReceived(data[0]);
                        }
                    } else {
                        // End of stream: the device closed its end, so this end closes too.
                        close();
                    }
                }
            } catch (Exception e) {
                close();
                DDLog.e("接收失败 :" + e.getMessage());
            }
        }
    };
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendStream = socket.getOutputStream();
                // Writes before sleeping, so the first heartbeat goes out as soon as the loop
                // starts; a write error closes the connection.
                while (isRunning) {
                    if (sendStream != null) {
                        sendStream.write(HEARTBEAT);
                        sendStream.flush();
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                close();
                DDLog.e("发送失败 :" + e.getMessage());
            }
        }
    };
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private TcpClient() {

    }

    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                }
            }
        }
        return instance;
    }


    public void connect(final String ip, final int port) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // An open socket or a running session makes the call do nothing.
                try {
                    // 先检查是否已经连接上了,如果是,则不进入
                    if (socket != null && socket.isConnected()) {
                        return;
                    } else {
                        if (isRunning) {
                            return;
                        }
                        isRunning = true;
                        // Blocks until the connection is made or fails; a failure lands in the
                        // catch below.
                        socket = new Socket(ip, port);
                        if (socket.isConnected()) {
                            DDLog.w("连接成功");
                            threadPool.execute(revRunnable);
                            threadPool.execute(heartbeatRunnable);
                        } else {
                            DDLog.e("连接失败1");
                        }
                    }
                } catch (Exception e) {
                    // close resets isRunning, so a later connect can try again; it also calls the
                    // listener's onClosed.
                    close();
                    DDLog.e("连接失败2 :" + e.getMessage());
                }
            }
        });
    }


    /**
     * The flag is cleared first so both loops stop, then the listener is told, then each resource
     * closes in its own try so one failure does not skip the rest. Fields are set to null, so a
     * second call finds nothing to close but still calls onClosed again.
     */
    public void close() {
        isRunning = false;

        if (tcpListener != null) {
            tcpListener.onClosed();
        }
        try {
            if (sendStream != null) {
                sendStream.close();
                sendStream = null;
            }
        } catch (Exception ignore) {
        }

        try {
            if (revStream != null) {
                revStream.close();
                revStream = null;
            }
        } catch (Exception ignore) {
        }

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Without a listener, received bytes are dropped and close notifies nobody.
     */
    public void setTcpListener(OnTcpListener tcpListener) {
        this.tcpListener = tcpListener;
    }

    public interface OnTcpListener {
        void onReceived(byte command);

        void onClosed();
    }
}
