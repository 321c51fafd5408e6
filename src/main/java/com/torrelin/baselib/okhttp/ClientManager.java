package com.torrelin.baselib.okhttp;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient that the server and camera requests share.
 */
public class ClientManager {

    private static volatile ClientManager instance = null;

    private final OkHttpClient client = new OkHttpClient();

    private ClientManager() {
    }

    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * A socket stays on the network it was opened on, so pooled connections are dropped and the
     * next requests open new ones on the network the process is now bound to.
     */
    public void onNetworkChanged() {
        client.connectionPool().evictAll();
    }
}
