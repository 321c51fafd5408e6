package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * dkplayer's bottom control bar that also reports when the controller shows or hides it, so a
 * screen can keep its own top bar in step.
 */
public class VodControlView extends xyz.doikki.videocontroller.component.VodControlView {

    public interface OnVodControllerViewChangeListener {
        /**
         * View.VISIBLE or View.GONE
         */
        void onBottomViewVisible(int visibility);
    }

    private OnVodControllerViewChangeListener viewChangeListener;

    public VodControlView(Context context) {
        super(context);
    }

    public void setViewChangeListener(OnVodControllerViewChangeListener listener) {
        viewChangeListener = listener;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        super.onVisibilityChanged(isVisible, anim);
        if (viewChangeListener != null) {
            viewChangeListener.onBottomViewVisible(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
