/*
 * Stand-in for the PlayerBase library (not served by any registry): player events.
 * BaseVideoView sends PLAYER_EVENT_ON_PLAY_COMPLETE when playback reaches the end.
 */
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

public interface OnPlayerEventListener {

    int PLAYER_EVENT_ON_PLAY_COMPLETE = -99016;

    void onPlayerEvent(int eventCode, Bundle bundle);
}
