/*
 * Supplies the user UID. When SPHelper already holds a stored value, that value is returned;
 * otherwise the UID is fetched through HttpPresenter and stored before it is handed on.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.text.TextUtils;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.utils.DDLog;

public class UidUtil {

    /**
     * Uses the cached UID when present; otherwise fetches it and caches it. A failure reaches
     * uidListener.onFailed; a null result never reaches uidListener.
     */
    public void getUid(Context context, OnResultListener<String> uidListener) {
        if (TextUtils.isEmpty(SPHelper.getInstance().getUID())) {
            DDLog.e("uid 不存在");
            HttpPresenter.getInstance().getUserUID(context, new OnResultListener<String>() {
                @Override
                public void onSuccess(String uid) {
                    if (uid != null) {
                        DDLog.e("获取uid:" + uid);
                        // The fetched UID is saved and delivered on a new background thread, so on
                        // this path uidListener.onSuccess runs off the caller's thread, unlike the
                        // cached branch below, which calls it synchronously. Saving comes before
                        // the callback, so code run from the callback already finds the stored
                        // UID.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //存到保存到SharedPreference里面
                                SPHelper.getInstance().setUID(uid);
                                uidListener.onSuccess(uid);
                            }
                        }).start();
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    uidListener.onFailed(e);
                }
            });
        } else {
            DDLog.e("uid 已存在");
            uidListener.onSuccess(SPHelper.getInstance().getUID());
        }
    }
}
