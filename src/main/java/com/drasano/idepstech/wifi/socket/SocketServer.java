/*
 * Stand-alone test server, started by main on its own thread. It listens on port 8088, serves one
 * client at a time and prints each chunk it reads as UTF-8 text until the client closes.
 */
package com.drasano.idepstech.wifi.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer implements Runnable {

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(8088);
        } catch (IOException e) {
            e.printStackTrace();
            // The port is taken: there is nothing to accept on.
            return;
        }

        // 等待客户端请求
        while (true) {
            try {
                // Clients are served one after another; a second client waits here until the first
                // disconnects.
                Socket socket = serverSocket.accept();  // 监听等待请求

                System.out.println("客户端连接");

                DataInputStream in = new DataInputStream(socket.getInputStream());
                try {
                    byte[] buffer = new byte[1024];
                    int count;
                    while (((count = in.read(buffer)) != -1)) {
                        // Each read is decoded on its own, so a character split across two reads
                        // prints garbled.
                        System.out.println("收到：" + new String(buffer, 0, count, "UTF-8"));
                        buffer = new byte[1024];
                    }
                } catch (Exception e) {
                } finally {
                    // Closing the socket's input stream also closes the socket.
                    in.close();
                }
                System.out.println("断开连接");
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

        }

    }

    public static void main(String[] args) {
        Thread desktopServerThread = new Thread(new SocketServer());
        desktopServerThread.start();
    }
}
