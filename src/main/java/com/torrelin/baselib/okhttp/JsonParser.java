package com.torrelin.baselib.okhttp;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads int fields from the camera's JSON answers. Text that is not a JSON object, or a missing
 * key, throws.
 */
public class JsonParser {

    public static int getResultCode(String json) {
        return getIntValue(json, "result");
    }

    public static int getIntValue(String json, String key) {
        return JSONObject.parseObject(json).getInteger(key);
    }
}
