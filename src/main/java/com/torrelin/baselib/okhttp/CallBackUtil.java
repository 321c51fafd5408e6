package com.torrelin.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.exceptions.DefaultException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback of one request. onParseResponse runs on the OkHttp worker thread and reads the body;
 * its value then reaches onResponse on the main thread. onFailure also runs on the main thread.
 * The request code given with the request is passed back in every call.
 */
public abstract class CallBackUtil<T> {

    /**
     * Error code of a DefaultException for a request that never got an answer.
     */
    public static final int ERROR_CODE_NETWORK = -10;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract T onParseResponse(int requestCode, Call call, Response response) throws Exception;

    public abstract void onResponse(int requestCode, T response);

    public abstract void onFailure(int requestCode, Call call, Exception e);

    /**
     * Runs the call. An answer that is not 2xx, or a parse that throws, ends in onFailure like a
     * network error.
     */
    void enqueue(final int requestCode, Call call) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(requestCode, call, new DefaultException(ERROR_CODE_NETWORK, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postFailure(requestCode, call, new DefaultException(response.code(), "HTTP " + response.code()));
                        return;
                    }
                    final T result = onParseResponse(requestCode, call, response);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CallBackUtil.this.onResponse(requestCode, result);
                        }
                    });
                } catch (Exception e) {
                    postFailure(requestCode, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postFailure(final int requestCode, final Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CallBackUtil.this.onFailure(requestCode, call, e);
            }
        });
    }

    /**
     * Hands the body over as text.
     */
    public abstract static class CallBackString extends CallBackUtil<String> {
        @Override
        public String onParseResponse(int requestCode, Call call, Response response) throws Exception {
            return response.body().string();
        }
    }
}
