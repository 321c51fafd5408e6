package com.torrelin.baselib.exceptions;

/**
 * The encoder offers no colour format the muxer can feed.
 */
public class ColorFormatNotSupportException extends Exception {
    public ColorFormatNotSupportException(String message) {
        super(message);
    }
}
