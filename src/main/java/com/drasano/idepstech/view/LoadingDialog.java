package com.drasano.idepstech.view;

import android.content.Context;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Modal spinner shown while the screen waits for work to finish.
 */
public class LoadingDialog extends AbsDialog {

    public LoadingDialog(Context context) {
        super(context, R.layout.view_dialog_loading);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context context) {
    }
}
