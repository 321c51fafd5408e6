/*
 * Turns queued Y, U and V planes into bitmaps and repacked YUV buffers on one worker thread.
 * addYuvData queues plane references and wakes the worker. Holding the same lock, the worker
 * drains the queue, builds an NV21 buffer for the bitmap callback, then rewrites its chroma in the
 * layout GlobalState.supportFormat names for the YUV callback, and waits. stop clears the queue
 * and wakes the worker so its loop ends.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.NV21ToBitmap;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvDecodeThread {
    private OnDecodeCallback callback;
    private Bitmap callbackBitmap;
    private Thread decodeThread;
    private volatile Queue<byte[][]> yuvData = new LinkedBlockingQueue<>();
    private boolean isRunning = false;
    private byte[] lock = new byte[1];
    private int width, height;
    private NV21ToBitmap nv21ToBitmap;

    public YuvDecodeThread(NV21ToBitmap nv21ToBitmap, int width, int height, @NonNull OnDecodeCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.nv21ToBitmap = nv21ToBitmap;
    }

    public void start() {
        // A worker is made only when none exists or the last was stopped, so repeat calls while
        // running do nothing.
        if (null == decodeThread || !isRunning) {
            isRunning = true;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        synchronized (lock) {
                            try {
                                while (yuvData.size() > 0) {
                                    byte[][] data = yuvData.remove();
                                    // For 640x480, Y is 307200 bytes and each chroma plane 76800,
                                    // so outData is 460800; u and v must hold a quarter of
                                    // width*height.
                                    byte[] outData = new byte[width * height + width * height / 4 + width * height / 4];

                                    int y_size = width * height;
                                    int u_size = width * height / 4;
                                    int v_size = width * height / 4;

                                    System.arraycopy(data[0], 0, outData, 0, y_size);

                                    // Interleave V and U planes as NV21 for the bitmap conversion
                                    for (int i = 0; i < y_size / 4; i++) {
                                        outData[i * 2 + y_size] = data[2][i];
                                        outData[i * 2 + y_size + 1] = data[1][i];
                                    }
                                    callbackBitmap = nv21ToBitmap.nv21ToBitmap(outData, width, height);
                                    if (callbackBitmap != null) {
                                        // Callbacks run inside the lock, so addYuvData blocks
                                        // until the frame is handled, and the bitmap is made
                                        // before the switch rewrites the chroma.
                                        callback.onBitmapCallback(callbackBitmap);
                                    }

                                    // Any other format keeps the NV21 layout; outData is new per
                                    // frame.
                                    switch (GlobalState.supportFormat) {
                                        case YUV420:
                                            System.arraycopy(data[1], 0, outData, y_size, u_size);
                                            System.arraycopy(data[2], 0, outData, y_size + u_size, v_size);
                                            break;
                                        case NV12:
                                            for (int i = 0; i < y_size / 4; i++) {
                                                outData[i * 2 + y_size] = data[1][i];
                                                outData[i * 2 + y_size + 1] = data[2][i];
                                            }
                                            break;
                                        case YV12:
                                            System.arraycopy(data[2], 0, outData, y_size, u_size);
                                            System.arraycopy(data[1], 0, outData, y_size + u_size, v_size);
                                            break;
                                    }
                                    callback.onYuvCallback(outData);
                                }

                                // Releases lock while waiting, so addYuvData or stop can run and
                                // wake it.
                                lock.wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            decodeThread.start();
        }
    }

    public void addYuvData(byte[] y, byte[] u, byte[] v) {
        synchronized (lock) {
            // Accepts a frame while at most 5 are queued, so at most 6 wait; later frames are
            // dropped, and arrays are stored uncopied.
            if (yuvData.size() <= 5) {
                byte[][] data = new byte[3][];
                data[0] = y;
                data[1] = u;
                data[2] = v;
                yuvData.add(data);

                lock.notify();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            // The notify wakes a waiting worker so it sees isRunning false and exits.
            isRunning = false;
            yuvData.clear();
            lock.notify();
        }
    }

    public interface OnDecodeCallback {
        void onBitmapCallback(Bitmap bitmap);

        void onYuvCallback(byte[] yuvData);
    }
}
