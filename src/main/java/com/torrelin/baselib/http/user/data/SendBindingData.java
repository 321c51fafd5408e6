package com.torrelin.baselib.http.user.data;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.SPHelper;

/**
 * Body of the binding request: binds this phone (its UID from the UID service, and its model) to
 * the account id that register returned. Both are read from SPHelper when it is built.
 */
public class SendBindingData {
    private final String id;
    private final String uid;
    private final String phone;

    public SendBindingData() {
        id = SPHelper.getInstance().getID();
        uid = SPHelper.getInstance().getUID();
        // Same "brand--model" form as the statistics report.
        phone = Build.BRAND + "--" + Build.MODEL;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("uid", uid);
        json.put("phone", phone);
        return json.toJSONString();
    }
}
