/*
 * Three-way outcome of a user request: accepted, another server result code, or an exception.
 */
package com.torrelin.baselib.http.user;

public interface OnResultListener1 {
    void onSuccess();
    void onOtherResult(int result);
    void onFailed(Exception e);
}
