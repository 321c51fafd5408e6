package com.torrelin.baselib.listeners;

/**
 * One answer of a request.
 */
public interface OnResponseListener<T> {
    void onResponse(T result);
}
