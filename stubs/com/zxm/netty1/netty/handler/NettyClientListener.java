/*
 * Stand-in for the netty1 client library's listener (not served by any registry): the two callbacks
 * SocketLog implements.
 */
package com.zxm.netty1.netty.handler;

public interface NettyClientListener<T> {

    void onMessageResponseClient(T msg);

    /** Status code 1 means connected, any other value disconnected. */
    void onClientStatusConnectChanged(int statusCode);
}
