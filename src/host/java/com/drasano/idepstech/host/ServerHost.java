package com.drasano.idepstech.host;

import java.io.IOException;
import java.net.ServerSocket;

import standins.ServerStandin;

/**
 * The app's two servers on the host: one ServerStandin for the whole JVM, at server.url (a free loopback port
 * unless already set). HttpPresenter and UserRequest read server.url once, when they load, so a test that may
 * reach them calls get() first (in a static initialiser).
 */
public class ServerHost {

    private static ServerStandin standin;

    public static synchronized ServerStandin get() {
        if (standin == null) {
            try {
                if (System.getProperty("server.url") == null) {
                    try (ServerSocket free = new ServerSocket(0)) {
                        System.setProperty("server.url", "http://127.0.0.1:" + free.getLocalPort());
                    }
                }
                String url = System.getProperty("server.url");
                standin = ServerStandin.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return standin;
    }
}
