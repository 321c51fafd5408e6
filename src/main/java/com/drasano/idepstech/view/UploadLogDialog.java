/*
 * Dialog that takes, at construction, the log paths FileManager reports for the last 12 hours and
 * shows how many there are. The upload button sends each path through UserRequest.uploadException,
 * and each success also posts a record with the file's name through HttpPresenter. The success and
 * failure counters are reset for each run and shown after every answer. The button stays disabled
 * until every log has an answer.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.FileManager;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.http.user.OnResultListener1;
import com.torrelin.baselib.http.user.UserRequest;

import java.io.File;
import java.util.ArrayList;

/**
 * Debug tool: uploads every log file of the last 12 hours as an error report with its file, and
 * after each upload posts a statistics record naming that log.
 */
public class UploadLogDialog extends AbsDialog {
    private TextView tvContent;
    private View btnUpload;
    private ArrayList<String> logs;
    /**
     * uploaded plus failed reaching logs.size() marks the run as finished; both are zeroed at the
     * start of each run.
     */
    private int uploaded;
    private int failed;

    public UploadLogDialog(Context context) {
        super(context, R.layout.view_dialog_upload_log);
        tvContent = findViewById(R.id.tv_content);
        btnUpload = findViewById(R.id.btn_upload);
        logs = FileManager.getInstance().get12HoursLogs();
        // A null list from FileManager is shown as 0, and later makes upload return at once.
        tvContent.setText(context.getString(R.string.txt_upload_log_count, logs == null ? 0 : logs.size()));
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload();
            }
        });
    }

    /**
     * The answers arrive on the main thread, so the counters need no lock.
     */
    private void upload() {
        // With no logs nothing is sent and the button stays enabled, as no answer would ever
        // arrive to enable it again.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        btnUpload.setEnabled(false);
        uploaded = 0;
        failed = 0;
        showProgress();
        // The loop only starts the requests, one per log; the results are counted as they arrive.
        for (final String path : logs) {
            UserRequest.get().uploadException(ErrorCode.ERROR_CODE_UPLOAD_LOG.getCode(), path, new OnResultListener1() {
                @Override
                public void onSuccess() {
                    uploaded++;
                    showProgress();
                    // The result of the statistics post is ignored either way, so it never changes
                    // the counters.
                    HttpPresenter.getInstance().postBadState(getContext(), ErrorCode.ERROR_CODE_UPLOAD_LOG, new File(path).getName(),
                            new OnResultListener<String>() {
                                @Override
                                public void onSuccess(String data) {
                                }

                                @Override
                                public void onFailed(Exception e) {
                                }
                            });
                }

                @Override
                public void onOtherResult(int result) {
                    // A result code other than success counts as a failure, the same as an
                    // exception.
                    failed++;
                    showProgress();
                }

                @Override
                public void onFailed(Exception e) {
                    failed++;
                    showProgress();
                }
            });
        }
    }

    private void showProgress() {
        tvContent.setText(getContext().getString(R.string.txt_upload_log_progress, uploaded, logs.size(), failed));
        // The button comes back once every log has an answer.
        if (uploaded + failed == logs.size()) {
            btnUpload.setEnabled(true);
        }
    }
}
