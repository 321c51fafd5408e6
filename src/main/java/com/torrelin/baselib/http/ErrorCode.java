package com.torrelin.baselib.http;

/**
 * Reasons of a statistics report: the code goes out as comment_type, the detail as comment.
 */
public enum ErrorCode {
    ERROR_CODE_OTG_NOT_SUPPORT(1, "OTG not supported"),
    ERROR_CODE_PLUGIN_NO_PREVIEW(2, "Camera connected but no image"),
    ERROR_CODE_UPLOAD_LOG(3, "Log uploaded");

    private final int code;
    private final String detail;

    ErrorCode(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
