/*
 * Displays one bundled PDF asset full-screen with the PDFView library. The integer "type" extra
 * picks the document: 0 is the help guide for the current connection type and language, 1 the
 * agreement, 2 the user protocol, 3 the registration document. The last three choose between
 * Chinese and English files by the device language. Any exception thrown while loading is caught
 * and ignored.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.torrelin.baselib.SPHelper;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.utils.UnitUtil;

public class HelpActivity extends BaseActivity {
    private PDFView pdfView;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // When the extra is absent, type defaults to 0, the help guide.
        type = getIntent().getIntExtra("type", 0);
        pdfView = findViewById(R.id.pdfView);
        ImageButton btnReturn = findViewById(R.id.btn_return);
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A failure here leaves the screen showing an empty view rather than crashing.
        try {
            loadPdf();
        } catch (Exception e) {

        }
    }

    private void loadPdf() {
        String pdf = null;
        // isChinese only affects types 1 to 3. The help guide instead takes its language suffix
        // from the R.string.language resource.
        boolean isChinese = MultiLanguageUtil.isChinese(this);
        if (type == 0) {
            // Connect type 1 selects the USB guide and any other value the Wi-Fi guide. If the
            // language string were "en", the USB case would load DepstechView_help_usb_en.pdf.
            if (SPHelper.getInstance().getConnectType() == 1) {
                pdf = "DepstechView_help_" + "usb" + "_" + getString(R.string.language) + ".pdf";
            } else {
                pdf = "DepstechView_help_" + "wifi" + "_" + getString(R.string.language) + ".pdf";
            }
        } else if (type == 1) {
            if (FlavorUtils.isEutto()) {
                pdf = isChinese ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf";
            } else {
                pdf = isChinese ? "depstech_agreement_ch.pdf" : "depstech_agreement_en.pdf";
            }
        } else if (type == 2) {
            // In the Eutto flavour, types 1 and 2 open the same agreement file.
            if (FlavorUtils.isEutto()) {
                pdf = isChinese ? "eutto_agreement_ch.pdf" : "eutto_agreement_en.pdf";
            } else {
                pdf = isChinese ? "depstech_user_protocol_ch.pdf" : "depstech_user_protocol_en.pdf";
            }
        } else if (type == 3){
            pdf = isChinese ? "DepstechViewRegisterCN.pdf" : "DepstechViewRegisterEn.pdf";
        }
        // Opens at the first page with no scroll handle and 10 dp between pages, renders
        // annotations, and scales each page to the view width. The page-change, load and
        // page-error callbacks do nothing.
        pdfView.fromAsset(pdf)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    @Override
    protected void onDestroy() {
        // The PDF view is recycled before super.onDestroy so its rendering resources are released
        // with the screen.
        pdfView.recycle();
        super.onDestroy();
    }
}
