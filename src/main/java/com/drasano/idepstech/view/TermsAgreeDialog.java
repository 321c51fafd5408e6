/*
 * Shows a full-screen confirmation image that fades out and then closes the dialog by itself. The
 * fade starts in show, and its end listener calls dismiss, so no button is needed.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

import notchtools.geek.com.notchtools.NotchTools;

public class TermsAgreeDialog extends AbsDialog {
    private ImageView imgAgree;

    public TermsAgreeDialog(Context context) {
        super(context, R.layout.view_dialog_terms_agree);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
    }

    @Override
    protected void initView(Context context) {
        imgAgree = findViewById(R.id.img_agree);
    }

    @Override
    public void show() {
        // Showing first puts the dialog on screen, so the fade can be seen; the dialog then stays
        // open only as long as the animation runs.
        super.show();
        AnimationUtil.fadeOut(imgAgree, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closes the dialog as soon as the fade finishes.
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
