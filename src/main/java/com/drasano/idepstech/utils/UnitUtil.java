/*
 * Converts dp to pixels by multiplying by the display density and adding 0.5 before truncation,
 * e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp to px, rounded to the nearest pixel.
 */
public class UnitUtil {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(float dp) {
        return dp2px(dp);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
