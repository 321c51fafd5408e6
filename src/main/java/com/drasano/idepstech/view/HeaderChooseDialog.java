package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Full-width dialog with take-photo, upload-photo and cancel buttons, all handled by one onClick
 * that reports the choice to the listener given at construction.
 */
public class HeaderChooseDialog extends AbsDialog implements View.OnClickListener {

    public interface OnDialogButtonClickedListener {
        void onTakePhotoClicked();

        void onUploadPhotoClicked();
    }

    private OnDialogButtonClickedListener listener;

    public HeaderChooseDialog(Context context, OnDialogButtonClickedListener listener) {
        super(context, R.layout.view_dialog_header_choose);
        this.listener = listener;
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(Context context) {
        Button btnTakePhoto = findViewById(R.id.btn_take_photo);
        Button btnUploadPhoto = findViewById(R.id.btn_upload_photo);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnTakePhoto.setOnClickListener(this);
        btnUploadPhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every tap closes the dialog after any listener call. Cancel matches no case, so it only
        // dismisses. The listener is called without a null check, so it must be non-null for the
        // two photo buttons.
        switch (v.getId()) {
            case R.id.btn_take_photo:
                this.listener.onTakePhotoClicked();
                break;
            case R.id.btn_upload_photo:
                this.listener.onUploadPhotoClicked();
                break;
        }
        this.dismiss();
    }

}
