/*
 * Caches a wifi camera's state, parsed from its device-info HTTP reply, in a lazily created
 * singleton, and wraps the camera's HTTP commands for resolution, channel, wifi name and password,
 * and exposure, all sent through RequestClient. getDeviceInfo fills the public fields through
 * parseDeviceInfo while the reply is parsed, then hands the instance to every registered
 * OnWifiResponseListener in onResponse. Most command methods report their outcome to an
 * OnResponseListener from inside onParseResponse. releaseCamera drops the singleton so the next
 * get() starts from defaults, while listeners registered on the old object stay there.
 */
package com.torrelin.baselib.config;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Response;

public class WifiDeviceConfig {

    private static volatile WifiDeviceConfig instance = null;

    private WifiDeviceConfig() {}

    /**
     * Double-checked locking on the volatile field makes sure concurrent first callers share one
     * fully built object, and both return paths give the same instance.
     */
    public static WifiDeviceConfig get() {
        if (instance == null) {
            synchronized (WifiDeviceConfig.class) {
                if (instance == null) {
                    instance = new WifiDeviceConfig();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * These checks compare deviceName with a fixed model string, ignoring case, and return false
     * while deviceName is null.
     */
    public boolean isWMS010() {
        return "WMS010".equalsIgnoreCase(deviceName);
    }

    public boolean isWF070SJ() {
        return "WF070-SJ".equalsIgnoreCase(deviceName);
    }

    public boolean isWF060Three() {
        return "WF060Three".equalsIgnoreCase(deviceName);
    }

    /**
     * The string is stored first and then split on a lowercase 'x', so "1280x720" gives width 1280
     * and height 720, and "1x2x3" gives 1 and 2. Null, or a string with no 'x' such as "1280*720",
     * leaves the old width and height in place. A part that is not a number resets both to 0.
     */
    public void setCurWifiResolution(String resolution) {
        this.curWifiResolution = resolution;
        if (this.curWifiResolution != null) {
            try {
                String[] split = this.curWifiResolution.split("x");
                if (split.length > 1) {
                    wifiResolutionWidth = Integer.valueOf(split[0]);
                    wifiResolutionHeight = Integer.valueOf(split[1]);
                }
            } catch (Exception e) {
                wifiResolutionWidth = 0;
                wifiResolutionHeight = 0;
            }
        }
    }

    public boolean isGetDeviceInfo = false;
    public String wifiCameraVersion;
    public String curWifiResolution;
    public int curChannel = 6; // default is 6
    public int wifiResolutionWidth = 0;
    public int wifiResolutionHeight = 0;
    /**
     * Position of curWifiResolution in wifiSupportResolutionList, kept in step by parseDeviceInfo
     * and switchCamera.
     */
    public int curWifiResolutionIndex;

    public List<String> wifiSupportResolutionList;
    public String wifiSSid;
    public String wifiPassword;
    public String deviceName;
    public boolean isDeviceDetached;
    public String streamUrl;
    public int exposure;

    /**
     * A match on either word makes a name count as dual: both "X-Dual" and "WF060Three" return
     * true.
     */
    public boolean isDualCamera() {
        return deviceName != null &&
            (deviceName.toLowerCase().contains("dual".toLowerCase())
            || deviceName.toLowerCase().contains("three".toLowerCase()));
    }

    /**
     * Moves to the next supported resolution and wraps around, so with [a, b, c] and current c the
     * index becomes 0 and the resolution a. It returns false and changes nothing when the list is
     * null or lacks the current value. Only local fields change; setNextResolution sends the new
     * value to the camera.
     */
    public boolean switchCamera() {
        if (wifiSupportResolutionList != null
            && wifiSupportResolutionList.contains(curWifiResolution)) {
            int index = wifiSupportResolutionList.indexOf(curWifiResolution);
            curWifiResolutionIndex = index == wifiSupportResolutionList.size() - 1 ? 0 : index + 1;
            curWifiResolution = wifiSupportResolutionList.get(curWifiResolutionIndex);
            // Re-parses the width and height for the newly chosen string.
            setCurWifiResolution(curWifiResolution);
            return true;
        }
        return false;
    }

    /**
     * Clears the shared static, not this object, so code still holding the old object keeps
     * working on it.
     */
    public void releaseCamera() {
        this.instance = null;
    }

    @Override public String toString() {
        return "WifiDeviceConfig{"
            + "curChannel="
            + curChannel
            + ", wifiCameraVersion='"
            + wifiCameraVersion
            + '\''
            + ", curWifiResolution='"
            + curWifiResolution
            + '\''
            + ", wifiResolutionWidth="
            + wifiResolutionWidth
            + ", wifiResolutionHeight="
            + wifiResolutionHeight
            + ", curWifiResolutionIndex="
            + curWifiResolutionIndex
            + ", wifiSupportResolutionList="
            + wifiSupportResolutionList
            + ", wifiSSid='"
            + wifiSSid
            + '\''
            + ", wifiPassword='"
            + wifiPassword
            + '\''
            + ", deviceName='"
            + deviceName
            + '\''
            + ", isDeviceDetached="
            + isDeviceDetached
            + ", streamUrl='"
            + streamUrl
            + '\''
            + ", exposure="
            + exposure
            + '}';
    }

    /**
     * Copy-on-write iteration lets listeners add or remove themselves during onGetInfo from any
     * thread without breaking the loop, and adding the same listener twice keeps one entry.
     */
    private final Set<OnWifiResponseListener> mCallbacks = new CopyOnWriteArraySet<>();

    public void addCallback(OnWifiResponseListener listener) {
        mCallbacks.add(listener);
        // The new listener is called at once with whatever the instance holds, even before any
        // info has been fetched, and with null after releaseCamera.
        listener.onGetInfo(instance);
    }

    public void removeCallback(OnWifiResponseListener listener) {
        mCallbacks.remove(listener);
    }

    private void onGetInfo(WifiDeviceConfig wifiDeviceConfig) {
        for (OnWifiResponseListener listener : mCallbacks) {
            listener.onGetInfo(wifiDeviceConfig);
        }
    }

    /**
     * While the reply is parsed, the fields are filled, the flag is set, the device model is
     * stored and responseListener gets null as its success signal; onResponse then broadcasts the
     * instance to the callbacks. parseDeviceInfo swallows its own errors, so the flag becomes true
     * even when the body cannot be parsed. Only a failed request gives the listener false.
     */
    public void getDeviceInfo(@Nullable OnResponseListener responseListener) {
        RequestClient.getInfo(1, new CallBackUtil() {
            @Override public Object onParseResponse(int requestCode, Call call, Response response) {
                try {
                    parseDeviceInfo(response);
                    isGetDeviceInfo = true;
                    // Its own try means a failure while storing the model cannot skip the listener
                    // call or the log below.
                    try {
                        SPHelper.getInstance().setDeviceModel(deviceName);
                    } catch (Exception e) {
                    }

                    if (isGetDeviceInfo && responseListener != null) {
                        responseListener.onResponse(null);
                    }
                    DDLog.e("wifi 配置:" + toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onResponse ignores this value and broadcasts the static instance itself.
                return instance;
            }

            @Override public void onResponse(int requestCode, Object response) {
                onGetInfo(instance);
            }

            @Override public void onFailure(int requestCode, Call call, Exception e) {
                if (responseListener != null) {
                    responseListener.onResponse(false);
                }
            }
        });
    }

    /**
     * Sends curWifiResolution, normally just moved on by switchCamera. The listener gets true both
     * after a reply, whatever its result code, and after a failed request.
     */
    public void setNextResolution(OnResponseListener<Boolean> responseListener) {
        RequestClient.setResolution(1, curWifiResolution, new CallBackUtil() {
            @Override public Object onParseResponse(int requestCode, Call call, Response response) {
                try {
                    String s = response.body().string();
                    if (s != null) {
                        JsonParser.getResultCode(s);
                    }
                } catch (Exception e) {
                }
                if (responseListener != null) {
                    responseListener.onResponse(true);
                }
                return null;
            }

            @Override public void onResponse(int requestCode, Object response) {}

            @Override public void onFailure(int requestCode, Call call, Exception e) {
                if (responseListener != null) {
                    responseListener.onResponse(true);
                }
            }
        });
    }

    /**
     * The listener hears true only when the body is read and getResultCode does not throw. The
     * result code itself is not checked, a failed request calls nothing, and curWifiResolution is
     * not changed here.
     */
    public void setResolution(String resolution, OnResponseListener<Boolean> responseListener) {
        RequestClient.setResolution(1, resolution, new CallBackUtil() {
            @Override public Object onParseResponse(int requestCode, Call call, Response response) {
                try {
                    String s = response.body().string();
                    if (s != null) {
                        JsonParser.getResultCode(s);
                        DDLog.i("设置分辨率成功");
                        if (responseListener != null) {
                            responseListener.onResponse(true);
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }

            @Override public void onResponse(int requestCode, Object response) {}

            @Override public void onFailure(int requestCode, Call call, Exception e) {}
        });
    }

    public void setWifiNameAndPassword(
        String name, String pwd, OnResponseListener<Boolean> responseListener) {
        RequestClient.setWifiNameAndPassword(
            1001, name, pwd,
            new CallBackUtil<Integer>() {
                public Integer onParseResponse(
                    int requestCode, Call call, Response response) {
                    // Starts at -1, so a body that cannot be read or parsed returns -1 and the
                    // listener hears false.
                    int code = -1;
                    try {
                        String result = response.body().string();
                        code = JsonParser.getIntValue(result, "result");
                        DDLog.i("result:" + result);
                        return code;
                    } catch (Exception e) {
                        DDLog.e("设置密码错误:" + e.getMessage());
                    }
                    return code;
                }

                public void onResponse(int requestCode, Integer response) {
                    if (responseListener != null) {
                        // Only a result of 0 counts as success.
                        responseListener.onResponse(response == 0);
                    }
                }

                public void onFailure(int requestCode, Call call, Exception e) {
                    if (responseListener != null) {
                        responseListener.onResponse(false);
                    }
                }
            });
    }

    /**
     * The listener gets true when the result code is 0 and false when the request fails. An error
     * while reading the body calls nothing, and curChannel is not updated here.
     */
    public void setChannel(int channel, OnResponseListener<Boolean> responseListener) {
        RequestClient.setChannel(
            2, channel, new CallBackUtil() {
                @Override public Object onParseResponse(
                    int requestCode, Call call, Response response) {
                    try {
                        String s = response.body().string();
                        if (s != null) {
                            int resultCode = JsonParser.getResultCode(s);
                            DDLog.e("resultCode:" + resultCode);
                            if (responseListener != null) {
                                responseListener.onResponse(resultCode == 0);
                            }
                        }
                        return s;
                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override public void onResponse(int requestCode, Object response) {}

                @Override public void onFailure(int requestCode, Call call, Exception e) {
                    DDLog.e("切换失败:" + e.getMessage());
                    if (responseListener != null) {
                        responseListener.onResponse(false);
                    }
                }
            });
    }

    /**
     * The three exposure methods call their listener without a null check, so it must not be null,
     * and a failed request calls nothing. The exposure field keeps its parsed value.
     */
    public void addExposure(OnResponseListener<Boolean> responseListener) {
        RequestClient.exposureAdd(
            2, new CallBackUtil<Boolean>() {
                @Override public Boolean onParseResponse(
                    int requestCode, Call call, Response response) {
                    responseListener.onResponse(isOk(response));
                    return null;
                }

                @Override public void onResponse(int requestCode, Boolean response) {}

                @Override public void onFailure(int requestCode, Call call, Exception e) {}
            });
    }

    public void reduceExposure(OnResponseListener<Boolean> responseListener) {
        RequestClient.exposureReduce(
            3, new CallBackUtil<Boolean>() {
                @Override public Boolean onParseResponse(
                    int requestCode, Call call, Response response) {
                    responseListener.onResponse(isOk(response));
                    return null;
                }

                @Override public void onResponse(int requestCode, Boolean response) {}

                @Override public void onFailure(int requestCode, Call call, Exception e) {}
            });
    }

    public void restoreExposure(OnResponseListener<Boolean> responseListener) {
        RequestClient.exposureRestore(
            4, new CallBackUtil<Boolean>() {
                @Override public Boolean onParseResponse(
                    int requestCode, Call call, Response response) {
                    responseListener.onResponse(isOk(response));
                    return null;
                }

                @Override public void onResponse(int requestCode, Boolean response) {}

                @Override public void onFailure(int requestCode, Call call, Exception e) {}
            });
    }

    /**
     * Returns true only when the body is JSON whose "result" is 0. An unreadable body, bad JSON or
     * a missing key, whose null Integer throws when unboxed, all end in false. The body is read
     * here, so it cannot be read again afterwards.
     */
    private boolean isOk(Response response) {
        try {
            String string = response.body().string();
            JSONObject jsonObject = JSON.parseObject(string);
            int result = jsonObject.getInteger("result");
            return result == 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Each key is optional: a key that is present overwrites its field, and a missing key keeps
     * the old value. An exception stops parsing part way, leaving the fields set before it
     * updated.
     */
    private void parseDeviceInfo(Response response) {
        try {
            String json = response.body().string();
            JSONObject jsonObject = JSONObject.parseObject(json);
            String version = jsonObject.getString("version");
            if (version != null) {
                wifiCameraVersion = version;
            }
            String resolution = jsonObject.getString("resolution");
            if (resolution != null) {
                setCurWifiResolution(resolution);
            }
            String support_resolutions = jsonObject.getString("support_resolutions");
            List<String> list = JSON.parseArray(support_resolutions, String.class);
            if (list != null && list.size() > 0) {
                wifiSupportResolutionList = list;
                // The index is updated only when the reported resolution is in the new list;
                // otherwise it keeps its old value.
                if (list.contains(resolution)) {
                    curWifiResolutionIndex = list.indexOf(resolution);
                }
            }
            if (jsonObject.containsKey("wifissid")) {
                wifiSSid = jsonObject.getString("wifissid");
            }
            if (jsonObject.containsKey("password")) {
                wifiPassword = jsonObject.getString("password");
            }
            if (jsonObject.containsKey("channel")) {
                // A "channel" key with a null value throws on unboxing, which ends parsing before
                // the name, stream URL and exposure are read.
                curChannel = jsonObject.getInteger("channel");
            }

            if (jsonObject.containsKey("device_name")) {
                deviceName = jsonObject.getString("device_name");
            }

            if (jsonObject.containsKey("stream_url")) {
                streamUrl = jsonObject.getString("stream_url");
            }
            if (jsonObject.containsKey("exposure")) {
                exposure = jsonObject.getInteger("exposure");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
