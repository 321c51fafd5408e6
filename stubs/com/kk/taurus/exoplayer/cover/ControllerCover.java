/*
 * Stand-in for the PlayerBase demo's controller cover (not served by any registry): a tap on the video
 * view shows or hides the controller and tells the listener whether it is now showing.
 */
package com.kk.taurus.exoplayer.cover;

public class ControllerCover {

    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean isShowing);
    }

    private onVideoViewTapListener listener;
    private boolean showing;

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        this.listener = listener;
    }

    public void onVideoViewTap() {
        showing = !showing;
        if (listener != null) {
            listener.onVideoViewTap(showing);
        }
    }
}
