/*
 * Portrait variant of the photo viewer that pushes the top bar down by the status-bar height, so
 * the bar sits below the status area.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import notchtools.geek.com.notchtools.NotchTools;

/**
 * 图片预览
 * activity_photo_viewer.xml
 */
public class PhotoViewerActivity extends PhotoViewerLandscapeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());

        layoutTop.setPadding(0, statusHeight, 0, 0);
    }
}
