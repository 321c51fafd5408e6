/*
 * Activity base that registers an IntentSender launcher at construction and reports each result,
 * true when the result code is RESULT_OK, to whatever deleteResultListener is set at that moment.
 * The listener is cleared on destroy, so callbacks stop reaching it after that point.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torrelin.baselib.utils.MediaFileUtils;

/**
 * 带回调的基类
 */
public class BaseForResultActivity extends BaseActivity {

    /**
     * registerForActivityResult must run before the activity starts, which this field initializer
     * ensures. Callers should set deleteResultListener before launching, since a result that
     * arrives with no listener is dropped.
     */
    public ActivityResultLauncher<IntentSenderRequest> launcher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if(deleteResultListener != null){
                                deleteResultListener.onResult(result.getResultCode() == RESULT_OK);
                            }
                        }
                    });

    /**
     * 删除文件的回调
     */
    public MediaFileUtils.OnDeleteResultListener deleteResultListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        deleteResultListener = null;
        super.onDestroy();
    }

}
