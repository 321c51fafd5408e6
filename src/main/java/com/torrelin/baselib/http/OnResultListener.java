/*
 * Callback pair for one asynchronous result: a value of type T or an exception.
 */
package com.torrelin.baselib.http;

public interface OnResultListener<T> {
    void onSuccess(T t);
    void onFailed(Exception e);
}
