/*
 * Message dialog built from view_dialog_common in two modes. The first two constructors make a
 * one-button dialog: its OK button just closes it, and the cancel button and its divider are
 * hidden. The third constructor shows both buttons with caller-supplied labels and passes their
 * clicks to an OnButtonClickedListener set afterwards.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class CommonDialog extends AbsDialog {

    public CommonDialog(Context context, String title, String msg) {
        super(context, R.layout.view_dialog_common);
        // The width is four fifths of GlobalState.screenHeight in pixels, so a screenHeight of
        // 1080 gives 1080 * 4 / 5 = 864. The height follows the content.
        setSize(GlobalState.screenHeight * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = findViewById(R.id.tv_title);
        // A null title hides the title view instead of showing empty text.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        TextView tvMsg = findViewById(R.id.tv_msg);
        tvMsg.setText(msg);

        TextView tvOk = findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog.this.dismiss();
            }
        });
        findViewById(R.id.line_center).setVisibility(View.GONE);
        findViewById(R.id.tv_cancel).setVisibility(View.GONE);
    }

    /**
     * Same as the one-button constructor above, plus a Gravity value applied to the message text.
     */
    public CommonDialog(Context context, String title, String msg, int gravity) {
        super(context, R.layout.view_dialog_common);
        setSize(GlobalState.screenHeight * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = findViewById(R.id.tv_title);
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        TextView tvMsg = findViewById(R.id.tv_msg);
        tvMsg.setText(msg);
        tvMsg.setGravity(gravity);

        TextView tvOk = findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog.this.dismiss();
            }
        });
        findViewById(R.id.line_center).setVisibility(View.GONE);
        findViewById(R.id.tv_cancel).setVisibility(View.GONE);
    }

    /**
     * Two-button form; the title is set as given, with no null check. Neither button dismisses the
     * dialog by itself, so the listener has to call dismiss(). With no listener set, both buttons
     * do nothing.
     */
    public CommonDialog(Context context, String title, String msg, String leftButton, String rightButton) {
        super(context, R.layout.view_dialog_common);
        setSize(GlobalState.screenHeight * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);

        TextView tvMsg = findViewById(R.id.tv_msg);
        tvMsg.setText(msg);

        TextView tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setText(leftButton);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftButtonClicked();
                }
            }
        });
        TextView tvOk = findViewById(R.id.tv_ok);
        tvOk.setText(rightButton);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightButtonClicked();
                }
            }
        });
    }

    @Override
    protected void initView(Context context) {

    }

    /**
     * Read at click time, so it can be set after construction, as long as that happens before the
     * user taps a button.
     */
    private OnButtonClickedListener listener;

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }


    public enum TYPE {
        TYPE_SUCCESS, TYPE_NORMAL, TYPE_ERROR
    }

}
