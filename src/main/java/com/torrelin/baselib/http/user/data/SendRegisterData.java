package com.torrelin.baselib.http.user.data;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.config.GlobalState;

/**
 * Body of the register request: the e-mail and the app it comes from. toString() is the JSON
 * sent.
 */
public class SendRegisterData {
    private final String email;
    private final String appname;

    public SendRegisterData(String email) {
        this.email = email;
        this.appname = GlobalState.appName;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("appname", appname);
        return json.toJSONString();
    }
}
