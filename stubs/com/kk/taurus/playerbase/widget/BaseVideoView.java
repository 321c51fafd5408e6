/*
 * Stand-in for the PlayerBase library's video view (not served by any registry): plays a DataSource with
 * Android's MediaPlayer on a SurfaceView. States: -1 error, 0 idle, 1 initialized, 2 prepared,
 * 3 started, 4 paused, 5 stopped, 6 playback complete.
 */
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class BaseVideoView extends FrameLayout {

    private final SurfaceView surfaceView;
    private MediaPlayer player;
    private DataSource dataSource;
    private ReceiverGroup receiverGroup;
    private OnVideoViewEventHandler eventHandler = new OnVideoViewEventHandler();
    private OnPlayerEventListener playerEventListener;
    private int state = 0;
    private boolean retried;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        // Here a tap reaches only ControllerCover receivers, through onVideoViewTap. PlayerBase
        // instead passes touch gestures to every receiver that implements its touch gesture
        // listener.
        setOnClickListener(v -> {
            if (receiverGroup != null) {
                for (Object receiver : receiverGroup.getReceivers()) {
                    if (receiver instanceof ControllerCover) {
                        ((ControllerCover) receiver).onVideoViewTap();
                    }
                }
            }
        });
    }

    public void setReceiverGroup(ReceiverGroup receiverGroup) {
        this.receiverGroup = receiverGroup;
    }

    public void setEventHandler(OnVideoViewEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.playerEventListener = listener;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        retried = false;
    }

    public void start() {
        open(0);
    }

    /** Opens the data source again and starts at the given position in milliseconds. */
    public void rePlay(int msc) {
        if (dataSource != null) {
            open(msc);
        }
    }

    private void open(final int startMs) {
        releasePlayer();
        if (dataSource == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            state = 2;
            if (startMs > 0) {
                mp.seekTo(startMs);
            }
            mp.start();
            state = 3;
        });
        player.setOnCompletionListener(mp -> {
            state = 6;
            if (playerEventListener != null) {
                playerEventListener.onPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE, null);
            }
        });
        // This stub calls requestRetry on its own after the first error for each data source.
        // PlayerBase's view only passes errors on to its listeners and receivers, and a cover asks
        // for the retry.
        player.setOnErrorListener((mp, what, extra) -> {
            state = -1;
            // one retry per data source, through the handler, which may refuse it
            if (!retried) {
                retried = true;
                post(() -> eventHandler.requestRetry(this, null));
            }
            return true;
        });
        try {
            player.setDataSource(dataSource.getData());
            state = 1;
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                player.setDisplay(surfaceView.getHolder());
            }
            player.prepareAsync();
        } catch (Exception e) {
            state = -1;
        }
    }

    public void pause() {
        if (player != null && state == 3) {
            player.pause();
            state = 4;
        }
    }

    public void resume() {
        if (player != null && state == 4) {
            player.start();
            state = 3;
        }
    }

    public void stop() {
        if (player != null && isInPlaybackState()) {
            player.stop();
            state = 5;
        }
    }

    public void stopPlayback() {
        releasePlayer();
        state = 0;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getState() {
        return state;
    }

    /** Prepared, playing, paused or complete. */
    public boolean isInPlaybackState() {
        return state == 2 || state == 3 || state == 4 || state == 6;
    }

    public int getCurrentPosition() {
        return player != null && isInPlaybackState() ? player.getCurrentPosition() : 0;
    }
}
