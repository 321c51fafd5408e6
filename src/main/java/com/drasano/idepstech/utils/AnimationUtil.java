package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations: slide in/out at an edge, blink, spin, fade out.
 * transIn* shows the view; transOut* without a listener hides it (it stays drawn until the slide
 * ends), with a listener the caller hides it in onAnimationEnd.
 */
public class AnimationUtil {

    private static final long TRANS_DURATION = 300;

    public static void transInTop(View view) {
        transIn(view, 0f, -1f);
    }

    public static void transInBottom(View view) {
        transIn(view, 0f, 1f);
    }

    public static void transInRight(View view) {
        transIn(view, 1f, 0f);
    }

    public static void transOutTop(View view) {
        transOut(view, 0f, -1f, null);
        view.setVisibility(View.GONE);
    }

    public static void transOutBottom(View view) {
        transOut(view, 0f, 1f, null);
        view.setVisibility(View.GONE);
    }

    public static void transOutBottom(View view, Animation.AnimationListener listener) {
        transOut(view, 0f, 1f, listener);
    }

    public static void transOutRight(View view) {
        transOut(view, 1f, 0f, null);
        view.setVisibility(View.GONE);
    }

    /**
     * Endless blink (e.g. the low-power icon); clearAnimation stops it.
     */
    public static void alpha(View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * Endless turn about the view's centre (loading spinner).
     */
    public static void selfRotate(View view) {
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }

    public static void fadeOut(View view, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(1500);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Slides from the offset (fractions of the view's own size) to its place.
     */
    private static void transIn(View view, float fromX, float fromY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(TRANS_DURATION);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Slides from its place to the offset.
     */
    private static void transOut(View view, float toX, float toY, Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(TRANS_DURATION);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
