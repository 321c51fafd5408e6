/*
 * Full-screen dialog with two buttons. One opens a download page in the system browser, using one
 * of three links chosen by build flavor. The other closes the dialog. The back key does nothing,
 * so the return button is what closes it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.FlavorUtils;

import notchtools.geek.com.notchtools.NotchTools;

public class Android10NotSupportDialog extends AbsDialog {

    public Android10NotSupportDialog(Context context) {
        super(context, R.layout.view_dialog_android10_not_support, R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        findViewById(R.id.btn_jump_to_browser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flavor checks are tried in order, and a build that matches neither gets the
                // third link.
                if (FlavorUtils.isEutto()) {
                    jumpToBrowser(context, "https://vendor-one.example/andorid_download.html");
                } else if (FlavorUtils.isDepstech()) {
                    jumpToBrowser(context, "https://vendor-two.example/pages/app-vendor-download");
                } else {
                    jumpToBrowser(context, "https://vendor-two.example/pages/android-download");
                }
            }
        });

        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android10NotSupportDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void initView(Context context) {

    }

    /**
     * Left empty so that the back key does not dismiss the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 跳转系统浏览器
     *
     * @param context 用于启动浏览器的上下文
     * @param link    跳转路径
     */
    public void jumpToBrowser(Context context, String link) {
        // ACTION_VIEW with a web Uri lets the system choose a browser. If no app can handle the
        // link, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(link);
        intent.setData(contentUrl);
        context.startActivity(intent);
    }
}
