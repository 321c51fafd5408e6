package com.torrelin.baselib.exceptions;

/**
 * A request the server answered with a result code other than success.
 */
public class RequestException extends Exception {
    private final int requestCode;
    private final int resultCode;

    public RequestException(int requestCode, int resultCode) {
        super("request " + requestCode + " result " + resultCode);
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
