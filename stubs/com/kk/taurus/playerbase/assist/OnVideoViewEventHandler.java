/*
 * Stand-in for the PlayerBase library (not served by any registry): receives the covers' requests
 * (onAssistHandle) and the view's retry request after an error.
 */
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public class OnVideoViewEventHandler {

    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
    }

    /** Plays the source again from where it stopped. */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        videoView.rePlay(videoView.getCurrentPosition());
    }
}
