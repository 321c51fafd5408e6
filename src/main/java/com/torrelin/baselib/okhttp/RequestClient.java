package com.torrelin.baselib.okhttp;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * HTTP commands to the Wi-Fi camera. Every command is a GET under /api/ whose parameters carry
 * the names of the getinfo fields they change; the camera answers JSON with "result" (0 = done).
 * The request code is handed back to the callback.
 */
public class RequestClient {

    /**
     * The camera's address; the system properties camera.host and camera.http.port point it
     * elsewhere.
     */
    private static HttpUrl.Builder url(String command) {
        return new HttpUrl.Builder()
                .scheme("http")
                .host(System.getProperty("camera.host", "192.168.52.1"))
                .port(Integer.getInteger("camera.http.port", 80))
                .addPathSegment("api")
                .addPathSegment(command);
    }

    /**
     * Answer: version, resolution ("1280x720"), support_resolutions (array), wifissid, password,
     * channel, device_name, stream_url and exposure.
     */
    public static void getInfo(int requestCode, CallBackUtil callBack) {
        get(requestCode, url("getinfo"), callBack);
    }

    public static void setResolution(int requestCode, String resolution, CallBackUtil callBack) {
        get(requestCode, url("setresolution").addQueryParameter("resolution", resolution), callBack);
    }

    public static void setChannel(int requestCode, int channel, CallBackUtil callBack) {
        get(requestCode, url("setchannel").addQueryParameter("channel", String.valueOf(channel)), callBack);
    }

    public static void setWifiNameAndPassword(int requestCode, String name, String password, CallBackUtil<Integer> callBack) {
        get(requestCode, url("setwifi").addQueryParameter("wifissid", name).addQueryParameter("password", password), callBack);
    }

    public static void exposureAdd(int requestCode, CallBackUtil<Boolean> callBack) {
        get(requestCode, url("exposure").addQueryParameter("action", "add"), callBack);
    }

    public static void exposureReduce(int requestCode, CallBackUtil<Boolean> callBack) {
        get(requestCode, url("exposure").addQueryParameter("action", "reduce"), callBack);
    }

    public static void exposureRestore(int requestCode, CallBackUtil<Boolean> callBack) {
        get(requestCode, url("exposure").addQueryParameter("action", "restore"), callBack);
    }

    private static void get(int requestCode, HttpUrl.Builder url, CallBackUtil callBack) {
        Request request = new Request.Builder().url(url.build()).build();
        callBack.enqueue(requestCode, ClientManager.getInstance().getClient().newCall(request));
    }
}
