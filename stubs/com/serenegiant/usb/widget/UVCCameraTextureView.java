// Stand-in for the UVC camera library's preview view: a TextureView whose preview surface is made
// when the view is attached to a window and released when it is detached.
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Makes the preview surface on attach and releases it on detach.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private Callback callback;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unlike the library's view, this texture is not the view's own, so frames drawn to the
        // surface never show on screen.
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);
        if (callback != null) {
            callback.onSurfaceCreated(this, surface);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (surface != null) {
            surfaceTexture.setDefaultBufferSize(w, h);
            if (callback != null) {
                callback.onSurfaceChanged(this, surface, w, h);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surface != null) {
            if (callback != null) {
                callback.onSurfaceDestroy(this, surface);
            }
            surface.release();
            surfaceTexture.release();
            surface = null;
            surfaceTexture = null;
        }
        super.onDetachedFromWindow();
    }
}
