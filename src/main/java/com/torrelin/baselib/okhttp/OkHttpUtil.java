package com.torrelin.baselib.okhttp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts to the app's servers: a JSON body, or form fields plus one file as multipart. Answers
 * come back through the CallBackString given with each request.
 */
public class OkHttpUtil {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream");

    private static volatile OkHttpUtil instance = null;

    private OkHttpUtil() {
    }

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtil.class) {
                if (instance == null) {
                    instance = new OkHttpUtil();
                }
            }
        }
        return instance;
    }

    public void postJson(int requestCode, String url, String json, CallBackUtil.CallBackString callBack) {
        postJsonFromServer(requestCode, url, json, callBack);
    }

    public void postJsonFromServer(int requestCode, String url, String json, CallBackUtil.CallBackString callBack) {
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        post(requestCode, url, body, callBack);
    }

    public void postJsonAndFile(int requestCode, String url, HashMap<String, String> map, String fileKey,
                                File file, CallBackUtil.CallBackString callBack) {
        postJsonAndFileFromServer(requestCode, url, map, fileKey, file, callBack);
    }

    /**
     * Each map entry becomes a form field; the file goes in the part named fileKey, under its own
     * name.
     */
    public void postJsonAndFileFromServer(int requestCode, String url, HashMap<String, String> map, String fileKey,
                                          File file, CallBackUtil.CallBackString callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // A null value is sent as an empty field.
            builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MEDIA_TYPE_FILE, file));
        post(requestCode, url, builder.build(), callBack);
    }

    private void post(int requestCode, String url, RequestBody body, CallBackUtil callBack) {
        Request request = new Request.Builder().url(url).post(body).build();
        callBack.enqueue(requestCode, ClientManager.getInstance().getClient().newCall(request));
    }
}
