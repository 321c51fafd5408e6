package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the phone can act as USB host (OTG), which the USB camera needs.
 */
public class OTGChecker {

    public static boolean isSupportOTG(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
