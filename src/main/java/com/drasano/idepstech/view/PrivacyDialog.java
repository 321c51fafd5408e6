/*
 * Modal privacy-terms dialog, two fifths of the screen width, whose two buttons each dismiss it
 * and then call the matching method of the listener passed in. Touching outside does not close it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Privacy terms on first start. Either button closes the dialog and then reports the choice.
 */
public class PrivacyDialog extends AbsDialog {

    public interface OnAgreeListener {
        void onAgree();

        void onDisagree();
    }

    /**
     * May be null; each click checks it, so the dialog still closes without a listener.
     */
    private OnAgreeListener listener;

    public PrivacyDialog(Context context, OnAgreeListener listener) {
        super(context, R.layout.view_dialog_privacy);
        this.listener = listener;
        setCanceledOnTouchOutside(false);
        setSize(GlobalState.screenWidth * 2 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means that a listener which opens another dialog
                // or finishes the activity does so with this one already gone.
                dismiss();
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDisagree();
                }
            }
        });
    }
}
