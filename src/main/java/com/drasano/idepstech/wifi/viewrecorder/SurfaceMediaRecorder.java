package com.drasano.idepstech.wifi.viewrecorder;

import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * MediaRecorder fed from its input surface: with VideoSource.SURFACE, once started it draws a
 * frame through the VideoFrameDrawer onto getSurface() at the video frame rate, on the worker
 * looper's thread, until stop, reset or release.
 */
public class SurfaceMediaRecorder extends MediaRecorder {
    private int videoSource = -1;
    private int frameRate = 30;
    private Looper workerLooper;
    private Handler workerHandler;
    private VideoFrameDrawer videoFrameDrawer;
    private Surface inputSurface;
    private volatile boolean isDrawing = false;
    // stop, reset and release may come from another thread than the drawing one; a frame being
    // drawn is finished before the surface goes
    private final Object drawLock = new Object();

    /**
     * Draws one recorded frame onto the canvas of the recorder's input surface.
     */
    public interface VideoFrameDrawer {
        void onDraw(Canvas canvas);
    }

    @Override
    public void setVideoSource(int video_source) throws IllegalStateException {
        super.setVideoSource(video_source);
        videoSource = video_source;
    }

    @Override
    public void setVideoFrameRate(int rate) throws IllegalStateException {
        super.setVideoFrameRate(rate);
        frameRate = rate;
    }

    /**
     * True when the video comes from the input surface, so frames have to be drawn onto it.
     */
    public boolean isSurfaceAvailable() {
        return videoSource == VideoSource.SURFACE;
    }

    public void setWorkerLooper(Looper looper) {
        workerLooper = looper;
    }

    public void setVideoFrameDrawer(VideoFrameDrawer drawer) {
        videoFrameDrawer = drawer;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (isSurfaceAvailable() && videoFrameDrawer != null) {
            inputSurface = getSurface();
            workerHandler = new Handler(workerLooper);
            isDrawing = true;
            workerHandler.post(drawFrame);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        stopDrawing();
        super.stop();
    }

    @Override
    public void reset() {
        stopDrawing();
        super.reset();
    }

    @Override
    public void release() {
        stopDrawing();
        super.release();
    }

    private void stopDrawing() {
        synchronized (drawLock) {
            isDrawing = false;
            if (workerHandler != null) {
                workerHandler.removeCallbacks(drawFrame);
            }
        }
    }

    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (drawLock) {
                if (!isDrawing) return;
                Canvas canvas = inputSurface.lockCanvas(null);
                videoFrameDrawer.onDraw(canvas);
                inputSurface.unlockCanvasAndPost(canvas);
                workerHandler.postDelayed(this, 1000 / frameRate);
            }
        }
    };
}
