/*
 * Stand-in for the netty1 client library (not served by any registry): a plain TCP client with the members
 * SocketLog calls. It connects, reports the status to the listener, sends byte commands and hands every
 * chunk it receives to the listener.
 */
package com.zxm.netty1.netty;

import com.zxm.netty1.netty.handler.NettyClientListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Keeps one shared socket: connect reports 1 or 0 to the listener, a daemon thread passes each
 * received chunk on, and only a socket that is still current reports its own loss.
 */
public class NettyClient {

    private static final NettyClient INSTANCE = new NettyClient();
    private Socket socket;
    private NettyClientListener<byte[]> listener;

    public static NettyClient getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void connect(String host, int port, NettyClientListener listener) {
        this.listener = listener;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            closeQuietly(s);
            listener.onClientStatusConnectChanged(0);
            return;
        }
        synchronized (this) {
            socket = s;
        }
        listener.onClientStatusConnectChanged(1);
        Thread reader = new Thread(() -> read(s), "NettyClient-read");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                listener.onMessageResponseClient(Arrays.copyOf(buffer, n));
            }
        } catch (IOException ignore) {
        }
        boolean current;
        synchronized (this) {
            current = socket == s;
        }
        if (current) {
            onShutDown();
            listener.onClientStatusConnectChanged(0);
        }
    }

    public synchronized boolean onPostCommand(byte[] command) {
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(command);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void onShutDown() {
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {
        }
    }
}
