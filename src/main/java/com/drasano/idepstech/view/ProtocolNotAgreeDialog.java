/*
 * Notice dialog, two fifths of the screen width, whose single button only dismisses it and reports
 * nothing back to the caller.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Notice shown after the privacy terms were declined.
 */
public class ProtocolNotAgreeDialog extends AbsDialog {

    public ProtocolNotAgreeDialog(Context context) {
        super(context, R.layout.view_dialog_protocol_not_agree);
        // Integer division: a width of 1080 px gives 1080 * 2 / 5 = 432 px; the height follows the
        // content.
        setSize(GlobalState.screenWidth * 2 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
