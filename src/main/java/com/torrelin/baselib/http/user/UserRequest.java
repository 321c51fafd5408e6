/*
 * Sends user-account requests to the second backend: registering an email, binding the device, and
 * uploading an error report with an optional file. Each public method hands its work to a cached
 * thread pool; the task builds the request body from a data object and passes it to OkHttpUtil
 * with a callback that maps the JSON result field onto OnResultListener1. Result 0 and result 3
 * both count as success, other integers go to onOtherResult, and transport failures go to
 * onFailed. register also stores the returned id in SPHelper, which RequestThread polls.
 */
package com.torrelin.baselib.http.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.BuildConfig;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.http.user.data.SendBindingData;
import com.torrelin.baselib.http.user.data.SendExceptionData;
import com.torrelin.baselib.http.user.data.SendRegisterData;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.OkHttpUtil;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

public class UserRequest {
    /**
     * Same override scheme as HttpPresenter: the server.url property wins, else the test or
     * production host by build type; when the property is set, both backends resolve to the same
     * host.
     */
    public static final String BASE_URL= System.getProperty("server.url", BuildConfig.DEBUG?"https://test.service-two.example":"https://app.service-two.example");
    public static final String URL_REGISTER= BASE_URL + "/api/user/register";
    public static final String URL_BINDING=BASE_URL+ "/api/user/binding_device";
    public static final String URL_EXCEPTION=BASE_URL+ "/api/user/upload_error";

    /**
     * Result codes every handler here accepts as success; 3 is treated the same as 0.
     */
    public static final int RESULT_OK =0;
    public static final int RESULT_EMAIL_ALREADY_EXIST=3;

    //单例实现
    private volatile static UserRequest instance=null;
    private UserRequest(){}
    /**
     * Lazy double-checked creation; the field is volatile so other threads see a fully built
     * object.
     */
    public static UserRequest get(){
        if (instance==null){
            synchronized (UserRequest.class){
                if (instance==null){
                    instance=new UserRequest();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds its body and hands it off on a pool thread, so callers return at once; the
     * pool adds threads as needed and reuses idle ones.
     */
    private ExecutorService threadPool= Executors.newCachedThreadPool();

    /**
     * 注册用户
     */
    public void register(final String email, @NonNull
            final OnResultListener1 resultListener) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                SendRegisterData registerData=new SendRegisterData(email);
                // The body is whatever SendRegisterData.toString produces for this email.
                final String json=registerData.toString();
                DDLog.e("register请求："+json);
                // Request code 100 is used by all three calls here, and the callbacks ignore it.
                OkHttpUtil.getInstance().postJsonFromServer(100, URL_REGISTER, json, new CallBackUtil.CallBackString() {

                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        resultListener.onFailed( e);
                    }

                    @Override
                    public void onResponse(int requestCode, String response) {
                        DDLog.e("注册结果:"+response);

                        JSONObject jsonObject= JSONObject.parseObject(response);
                        // The id is saved before the result is checked, so it is written for every
                        // parsed response whatever its result; a missing id passes null to setID.
                        String id=jsonObject.getString("id");
                        SPHelper.getInstance().setID(id);
                        int result= jsonObject.getInteger("result");
                        // Example: result 3 (email already exists) still calls onSuccess, while
                        // result 1 goes to onOtherResult(1).
                        if (result==RESULT_OK||result==RESULT_EMAIL_ALREADY_EXIST){
                            resultListener.onSuccess();
                        }else {
                            resultListener.onOtherResult(result);
                        }

                    }
                });
            }
        });
    }

    /**
     * 绑定
     */

    public void binding(@NonNull final OnResultListener1 resultListener){

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The binding body takes no arguments; its content comes entirely from
                // SendBindingData.
                SendBindingData bindingData=new SendBindingData();
                final String json=bindingData.toString();
                DDLog.e("binding请求："+json);
                OkHttpUtil.getInstance().postJsonFromServer(100, URL_BINDING, json, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        resultListener.onFailed( e);
                    }

                    @Override
                    public void onResponse(int requestCode, String response) {
                        DDLog.e("绑定结果："+response);
                        JSONObject jsonObject= JSONObject.parseObject(response);
                        int result= jsonObject.getInteger("result");
                        if (result==RESULT_OK||result==RESULT_EMAIL_ALREADY_EXIST){
                            resultListener.onSuccess();
                        }else {
                            resultListener.onOtherResult(result);
                        }
                    }
                });

            }
        });
    }

    public void uploadException( int errorCode, @Nullable final String filePath,@NonNull final OnResultListener1 resultListener){

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Built first so that both upload branches below report through the same callback.
                CallBackUtil.CallBackString callBackString=new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int requestCode, Call call, Exception e) {
                        resultListener.onFailed( e);
                    }
                    @Override
                    public void onResponse(int requestCode, String response) {
                        JSONObject jsonObject= JSONObject.parseObject(response);
                        int result= jsonObject.getInteger("result");
                        if (result==RESULT_OK||result==RESULT_EMAIL_ALREADY_EXIST){
                            resultListener.onSuccess();
                        }else {
                            resultListener.onOtherResult(result);
                        }
                    }
                };

                SendExceptionData exceptionData=new SendExceptionData(errorCode,filePath);
                // The file is attached only when a path is given and the file exists at this
                // moment; a null path or a missing file falls back to the JSON-only request.
                if (filePath!=null&&new File(filePath).exists()){//有异常文件，上传JSON+file形式
                    HashMap<String,String> map=exceptionData.toMap();
                    DDLog.e("uploadException 请求:"+map.toString());
                    // The map from toMap and the file, under the name error_file, are sent
                    // together in one request.
                    OkHttpUtil.getInstance().postJsonAndFileFromServer(100, URL_EXCEPTION, map, "error_file",new File(filePath),
                            callBackString);
                }else {//只上传出错信息

                    final String json=exceptionData.toString();
                    DDLog.e("uploadException 请求:"+json);
                    OkHttpUtil.getInstance().postJsonFromServer(100, URL_EXCEPTION, json, callBackString);
                }
            }
        });

    }
}
