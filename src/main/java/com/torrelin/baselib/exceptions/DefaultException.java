package com.torrelin.baselib.exceptions;

/**
 * A request that failed with an error code: -10 when no answer came (network), otherwise the
 * HTTP status of the answer.
 */
public class DefaultException extends Exception {
    private final int errorCode;

    public DefaultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
