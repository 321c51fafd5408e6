package com.torrelin.baselib.http.user.data;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.Md5Util;

import java.io.File;
import java.util.HashMap;

/**
 * Body of the error upload: account id, UID, error code and app version, plus the name and MD5 of
 * the file when filePath names one that exists. toString() is the JSON body, toMap() the form
 * fields sent beside the file.
 */
public class SendExceptionData {
    private final HashMap<String, String> fields = new HashMap<>();

    public SendExceptionData(int errorCode, String filePath) {
        fields.put("id", SPHelper.getInstance().getID());
        fields.put("uid", SPHelper.getInstance().getUID());
        fields.put("error_code", String.valueOf(errorCode));
        fields.put("appname", GlobalState.appName);
        fields.put("appver", GlobalState.appVersion);
        if (filePath != null && new File(filePath).exists()) {
            File file = new File(filePath);
            fields.put("file_name", file.getName());
            fields.put("md5", Md5Util.getFileMd5(file));
        }
    }

    public HashMap<String, String> toMap() {
        return new HashMap<>(fields);
    }

    @Override
    public String toString() {
        return new JSONObject(new HashMap<String, Object>(fields)).toJSONString();
    }
}
