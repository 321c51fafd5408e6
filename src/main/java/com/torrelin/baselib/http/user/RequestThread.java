/*
 * Runs a background loop that first registers the stored email with the user service and then
 * binds the device. Each pass reads the stored ID: while it is absent it asks UserRequest to
 * register, whose response handler saves the ID; once it is present it asks for binding and ends
 * the loop. The listeners do nothing, so progress depends only on the ID written to SPHelper.
 */
package com.torrelin.baselib.http.user;

import android.content.Context;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.utils.DDLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class RequestThread {

    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public void start(Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String email =SPHelper.getInstance().getEmail();
                // No stored email means nothing to register; the thread ends without touching
                // isRunning.
                if (email==null){
                    return;
                }
                isRunning.set(true);
                while (isRunning.get()){
                    try{
                        DDLog.e("网络可用");
                        String id=SPHelper.getInstance().getID();
                        // 没有ID时先注册，有ID后绑定并结束循环
                        if (id==null){
                            DDLog.e("注册ID为空");
                            // register is asynchronous, so this pass only starts it; each 5 s pass
                            // that still finds no ID starts another request.
                            UserRequest.get().register(email, new OnResultListener1() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onOtherResult(int result) {

                                }

                                @Override
                                public void onFailed(Exception e) {

                                }
                            });
                        }else{
                            DDLog.e("注册ID已存在");
                            UserRequest.get().binding(new OnResultListener1() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onOtherResult(int result) {

                                }

                                @Override
                                public void onFailed(Exception e) {

                                }
                            });
                            // Clearing the flag ends the loop after the sleep below, so binding is
                            // requested only once.
                            isRunning.set(false);
                        }
                        Thread.sleep(5000);
                    }catch (Exception e){
                        // Errors, including an interrupt during the sleep, are only logged and the
                        // loop goes on.
                        DDLog.e("注册报错:"+e.getMessage());
                    }
                }
            }
        }).start();
    }
}
