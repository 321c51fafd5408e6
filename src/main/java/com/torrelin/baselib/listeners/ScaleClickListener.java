/*
 * Gives press feedback by shrinking the view to 90% in 80 ms and growing it back in another 80 ms.
 * click(v) runs right away, before the animation ends.
 */
package com.torrelin.baselib.listeners;

import android.view.View;

/**
 * Click listener that shrinks the view briefly as press feedback, then calls click(View).
 */
public abstract class ScaleClickListener implements View.OnClickListener {

    private static final float PRESS_SCALE = 0.9f;
    private static final long HALF_DURATION = 80;

    @Override
    public void onClick(final View v) {
        // Stops a running press animation, so a quick second tap starts from the current scale.
        v.animate().cancel();
        v.animate().scaleX(PRESS_SCALE).scaleY(PRESS_SCALE).setDuration(HALF_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(HALF_DURATION);
                    }
                });
        click(v);
    }

    public abstract void click(View view);
}
