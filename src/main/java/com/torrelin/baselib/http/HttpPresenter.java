/*
 * Wraps three calls to the first backend: fetching a device UID, uploading a dump log file, and
 * reporting an error state. Each public method builds a bean from stored and global app state,
 * serializes it (fastjson JSON, or a string map for the file upload), hands it to the shared
 * OkHttpUtil with its own request code, and turns the raw response into onSuccess or onFailed on
 * the given OnResultListener. The success test differs: the UID call needs a non-blank sn, while
 * the two uploads need code 0. Callers reach it through getInstance, which creates one shared
 * instance with no per-call state.
 */
package com.torrelin.baselib.http;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.BuildConfig;
import com.torrelin.baselib.http.bean.BadStateBean;
import com.torrelin.baselib.http.bean.DumpLogBean;
import com.torrelin.baselib.http.bean.GetUidBean;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.OkHttpUtil;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.util.HashMap;

import okhttp3.Call;

public class HttpPresenter {

    /**
     * Request codes are passed to OkHttpUtil and echoed back to the callbacks, which ignore them.
     */
    private static final int REQUEST_CODE_GET_UID=100;
    private static final int REQUEST_CODE_POST_DUMP=101;
    private static final int REQUEST_CODE_POST_BAD_STATE=102;

    /**
     * The server.url system property, when set, overrides the host; otherwise debug builds use the
     * test host and release builds the production one. It is read once when the class is
     * initialized, so setting the property later does not change these URLs.
     */
    private static final String BASE_URL= System.getProperty("server.url", BuildConfig.DEBUG?"https://test.service-one.example":"https://app.service-one.example");

    /**
     * Paths are appended to whatever BASE_URL resolved to, so an override ending in a slash yields
     * a double slash before index.php.
     */
    private static final String URL_GET_UID=BASE_URL+ "/index.php/api/phone/getuid";
    private static final String URL_POST_DUMP=BASE_URL+ "/index.php/api/app/uploadappdumplog";
    private static final String URL_POST_BAD_STATE=BASE_URL+"/index.php/api/phone/statistics";

    private static HttpPresenter instance;
    private HttpPresenter(){

    }

    /**
     * Double-checked lazy creation under the class lock; since the object holds no state, every
     * caller shares the same one.
     */
    public static HttpPresenter getInstance() {
        if (instance==null){
            synchronized (HttpPresenter.class){
                if (instance==null){
                    instance= new HttpPresenter();
                }
            }
        }
        return instance;
    }

    //获取设备UID
    public void getUserUID(Context context,final OnResultListener<String> listener){
        // The request body is the JSON of GetUidBean, that is its brandcode and packetname
        // getters, and it is logged before sending.
        GetUidBean getUidBean=new GetUidBean(context);
        String json= JSONObject.toJSONString(getUidBean);
        DDLog.e("request json:"+json);
        OkHttpUtil.getInstance().postJsonFromServer(REQUEST_CODE_GET_UID, URL_GET_UID,
                json, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        // Transport errors reach the listener unchanged.
                        listener.onFailed(e);
                    }

                    @Override
                    public void onResponse(int requestCode, String response) {
                        try {

                            // A parse error, or a missing or null "sn" field (trim on null
                            // throws), lands in the catch and is reported through onFailed, as
                            // is a blank one.
                            JSONObject obj = JSONObject.parseObject(response);
                            String uid=obj.getString("sn");
                            if (!TextUtils.isEmpty(uid.trim())){
                                // Success passes the untrimmed value, so any surrounding spaces
                                // from the server reach the listener as sent.
                                listener.onSuccess(uid);
                            }else {
                                listener.onFailed(new Exception("blank sn"));
                            }

                        } catch (Exception e) {
                            listener.onFailed(e);
                        }
                    }
                });
    }

    //上传DUMP文件
    public void postDumpFile(Context context,String dumpFilePath,final OnResultListener<String> resultListener){
        // Building the bean hashes the file at dumpFilePath; a null path throws here, on the
        // caller's thread, before any request is made.
        DumpLogBean dumpLogBean=new DumpLogBean(context,dumpFilePath);
        HashMap<String,String> map=dumpLogBean.getMap();
        // The string map and the file, under the name dumplog, are handed to OkHttpUtil together
        // in one request.
        OkHttpUtil.getInstance().postJsonAndFile(REQUEST_CODE_POST_DUMP, URL_POST_DUMP, map, "dumplog",
                new File(dumpFilePath), new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        DDLog.e("上传日志文件失败："+e.getMessage());
                        resultListener.onFailed(e);
                    }
                    @Override
                    public void onResponse(int requestCode, String response) {
                        DDLog.e("上传日志文件："+response);
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            // getInteger returns a boxed value, so a missing "code" throws when
                            // unboxed, and the catch turns that into onFailed, as any code but 0.
                            int code=obj.getInteger("code");
                            if (code==0){
                                // Success carries no value; listeners get null rather than the
                                // response text.
                                resultListener.onSuccess(null);
                            }else {
                                resultListener.onFailed(new Exception("code "+code));
                            }
                        } catch (Exception e) {
                            resultListener.onFailed(e);
                        }

                    }
                });

    }


    //上传出错信息
    public void postBadState(Context context, ErrorCode errorCode, String logName,
                             final OnResultListener<String> resultListener){


        // comment_type and comment are read from errorCode, so a null errorCode throws here before
        // anything is sent.
        BadStateBean badStateBean=new BadStateBean(context,errorCode,logName);
        String json=JSONObject.toJSONString(badStateBean);
        DDLog.w("提交 json:"+json);
        // Sent with postJson rather than postJsonFromServer; the response is judged by the same
        // code-0 rule as the dump upload.
        OkHttpUtil.getInstance().postJson(REQUEST_CODE_POST_BAD_STATE, URL_POST_BAD_STATE,
                json, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        resultListener.onFailed(e);
                    }

                    @Override
                    public void onResponse(int requestCode, String response) {
                        try {
                            JSONObject obj = JSONObject.parseObject(response);
                            int code=obj.getInteger("code");
                            if (code==0){
                                resultListener.onSuccess(null);
                            }else {
                                resultListener.onFailed(new Exception("code "+code));
                            }
                        } catch (Exception e) {
                            resultListener.onFailed(e);
                        }
                    }
                });


    }

}
