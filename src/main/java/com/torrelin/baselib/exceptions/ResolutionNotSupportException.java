package com.torrelin.baselib.exceptions;

/**
 * No supported recording size matches the preview size.
 */
public class ResolutionNotSupportException extends Exception {
    public ResolutionNotSupportException(String message) {
        super(message);
    }
}
