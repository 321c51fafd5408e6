/*
 * Drives a native ffmpeg player and relays its output to listeners held in static fields.
 * startPlay and stopPlay toggle a shared stop flag around the native play and stop calls. The
 * three synchronized callbacks feed one shared per-second rate log: bitmaps are copied to the
 * frame listener, YUV planes go to the YUV listener, and RGBA buffers are packed into a bitmap.
 * The other natives convert and scale between NV21, YUYV, YUV422, I420, RGBA and bitmaps.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.listeners.OnYuvListener;

import java.io.File;
import java.io.FileOutputStream;

public class NativePlayer {
    private static final int TYPE_JPEG = 0;
    private static final int TYPE_RGBA = 1;

    private static Handler handler;

    static {
        System.loadLibrary("ffmpeg");
        // Assigned before its declaration, which Java allows; it passes bitmaps to the current
        // frame listener uncopied and drops YUV output.
        yuvCallbackListener = new YuvDecodeThread.OnDecodeCallback() {
            @Override
            public void onBitmapCallback(Bitmap bitmap) {
                if (frameCallbackListener != null) {
                    frameCallbackListener.onFrame(bitmap);
                }
            }

            @Override
            public void onYuvCallback(byte[] yuvData) {

            }
        };
    }

    /**
     * frameBitmap is set by the RGBA path of callback and copyBitmap by onBitmapCallback;
     * getFrameBitmap returns only copyBitmap.
     */
    private static Bitmap frameBitmap, copyBitmap;

    private static OnYuvListener yuvListener;

    public static void setYuvListener(OnYuvListener yuvListener) {
        NativePlayer.yuvListener = yuvListener;
    }

    /**
     * Keeps the handler in a static field, then returns native init's result unchanged.
     */
    public static int init(Context context, Handler handler) {
        NativePlayer.handler = handler;
        return init();
    }


    public static int startPlay(String path) {
        isStop = false;
        return play(path);
    }

    /**
     * Sets the stop flag first so callbacks during teardown return early, then stops any decode
     * thread before the native stop.
     */
    public static int stopPlay() {
        isStop = true;
        if (yuvDecodeThread != null) {
            yuvDecodeThread.stop();
            yuvDecodeThread = null;
        }
        return stop();
    }

    private static OnFrameCallbackListener frameCallbackListener;
    private static YuvDecodeThread yuvDecodeThread;
    private static BitmapFactory.Options options;

    private native static int init();

    private native static int play(String path);

    private native static int stop();

    public native static void setSurface(Surface surface);

    public native static void decodeJpeg(String path, Bitmap bitmap);

    public static int fps = 0;
    private static long fpsStart = 0;
    private static boolean isStop = false;

    /**
     * The listener gets a new mutable ARGB_8888 copy, separate from the bitmap passed in; the
     * count still advances when stopped or given a null or recycled bitmap.
     */
    public synchronized static void onBitmapCallback(Bitmap bitmap) {
        fps++;
        // fps and fpsStart are shared by all three callbacks, so the logged rate counts every
        // callback kind. As fpsStart is 0 at first, the first call logs at once.
        if (System.currentTimeMillis() - fpsStart >= 1000) {
            DDLog.w("bitmap real fps:" + fps);
            fps = 0;
            fpsStart = System.currentTimeMillis();
        }
        if (isStop) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {

            copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (frameCallbackListener != null && copyBitmap != null) {
                frameCallbackListener.onFrame(copyBitmap);
            }
        } catch (Exception e) {
            // If copy throws, copyBitmap keeps its previous value.
            DDLog.w("缩放出错:" + e.getMessage());
        }
    }

    /**
     * Forwards the planes even while stopped, then counts toward the shared rate.
     */
    public synchronized static void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (yuvListener != null)
            yuvListener.onYuvCallback(y, u, v, width, height);

        fps++;
        if (System.currentTimeMillis() - fpsStart >= 1000) {
            DDLog.w("yuv real fps:" + fps);
            fps = 0;
            fpsStart = System.currentTimeMillis();
        }
    }

    /**
     * isSave is never reset, so only the first RGBA frame of the process is dumped.
     */
    private static boolean isSave = false;
    private static boolean isDecode = false;

    /**
     * Returns before counting when stopped; JPEG frames are ignored, and RGBA data must hold
     * width*height*4 bytes.
     */
    public synchronized static void callback(byte[] data, int width, int height, int type) {
        if(isStop) {
            return;
        }
        fps++;
        if (System.currentTimeMillis() - fpsStart >= 1000) {
            DDLog.w("rgb real fps:" + fps);
            fps = 0;
            fpsStart = System.currentTimeMillis();
        }

        switch (type) {
            case TYPE_JPEG:
                break;
            case TYPE_RGBA:
                if (!isSave) {
                    isSave = true;
                    // Open or write failures are ignored and conversion continues.
                    try (FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "rtsp.yuv")) {
                        fos.write(data);
                    } catch (Exception e) {
                    }
                }
                // Pack the RGBA bytes into ARGB ints with full alpha
                int[] colors = new int[width * height];
                for (int m = 0; m < height; m++) {
                    for (int n = 0; n < width; n++) {
                        int r = data[(m * width + n) * 4 + 0] & 0xff;
                        int g = data[(m * width + n) * 4 + 1] & 0xff;
                        int b = data[(m * width + n) * 4 + 2] & 0xff;
                        int a = 0xff;
                        // Alpha is shifted up past each channel: r=0x12, g=0x34, b=0x56 give
                        // 0xFF123456.
                        colors[m * width + n] = a;
                        colors[m * width + n] = (colors[m * width + n] << 8) + r;
                        colors[m * width + n] = (colors[m * width + n] << 8) + g;
                        colors[m * width + n] = (colors[m * width + n] << 8) + b;
                    }
                }
                frameBitmap = Bitmap.createBitmap(colors,
                        width, height, Bitmap.Config.ARGB_8888);
                break;
        }
    }

    /**
     * Null until onBitmapCallback has made its first copy.
     */
    public synchronized static Bitmap getFrameBitmap() {
        return copyBitmap;
    }

    public static void setFrameCallbackListener(OnFrameCallbackListener frameCallbackListener) {
        NativePlayer.frameCallbackListener = frameCallbackListener;
    }

    /**
     * No initializer, so the listener built in the static block stays.
     */
    private static YuvDecodeThread.OnDecodeCallback yuvCallbackListener;

    public static native void nv21ToI420(byte[] nv21, int width, int height, byte[] y, byte[] u, byte[] v);

    public static native void i420ToBitmap(byte[] i420, int width, int height, @NonNull Bitmap outBitmap);

    public static native void bitmapToI420(Bitmap bitmap, int width, int height);

    public static native void i420ToRgba(byte[] y, byte[] u, byte[] v, byte[] rgba, int width, int height);

    public static native void yuyvToI420(byte[] yuyv, int width, int height, byte[] y, byte[] u, byte[] v);

    public static native void yuv422ToI420(byte[] yuv422, int width, int height, byte[] y, byte[] u, byte[] v);

    public static native void scaleYUV420(byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight, byte[] i420OUT, int outWidth, int outHeight);

    public interface OnFrameCallbackListener {
        void onFrame(Bitmap bitmap);
    }
}
