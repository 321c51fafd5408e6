package com.torrelin.baselib.utils;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Replaces the left (start) compound drawable; the other three stay as they are.
     */
    public static void setDrawableLeft(TextView textView, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(textView.getContext(), drawableRes);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] drawables = textView.getCompoundDrawablesRelative();
        textView.setCompoundDrawablesRelative(drawable, drawables[1], drawables[2], drawables[3]);
    }
}
