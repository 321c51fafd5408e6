/*
 * Records bitmaps into a video file by passing them to a FrameEncoder built from an
 * AvcEncoderConfig. startRecord has to come first: it sets up and starts the encoder, raises the
 * recording flag and starts the encode thread. addBitmap queues frames only while that flag is
 * set. The thread takes each queued frame, scales it to the record size and encodes it. endRecord
 * clears the flag and waits for the thread, which encodes any frames still queued and then
 * releases the encoder. Exceptions in the thread are passed to the listener's onError.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.homesoft.encoder.AvcEncoderConfig;
import com.homesoft.encoder.EncoderConfig;
import com.homesoft.encoder.FrameEncoder;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapRecorder implements IRecorder {

    /**
     * The caller's thread adds to this queue and the encode thread removes from it;
     * LinkedBlockingQueue makes that safe across threads.
     */
    private volatile Queue<Bitmap> bitmaps = new LinkedBlockingQueue<>();

    private EncoderConfig encoderConfig;

    private FrameEncoder frameEncoder;

    /**
     * Gates both addBitmap and the encode loop.
     */
    private AtomicBoolean isRecord = new AtomicBoolean(false);


    private int recordWidth;

    private int recordHeight;

    private Bitmap tempBitmap;

    private OnRecordingStateListener recordingStateListener;
    private Thread encodeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // isRecord is set by startRecord before this thread starts; frames still queued when
            // endRecord clears it are encoded before the thread ends.
            try {
                while (isRecord.get() || bitmaps.size() > 0) {
                    while (bitmaps.size() > 0) {
                        tempBitmap = bitmaps.remove();

                        // Frames are scaled without filtering, so a 1280x720 frame recorded at
                        // 640x360 is resized before encoding.
                        if( tempBitmap.getWidth()!=recordWidth || tempBitmap.getHeight()!=recordHeight ){
                            tempBitmap = Bitmap.createScaledBitmap(tempBitmap,recordWidth,recordHeight,false);
                        }

                        frameEncoder.createFrame(tempBitmap);
                    }
                    // A 1 ms pause between checks of an empty queue.
                    Thread.sleep(1);
                }
                DDLog.e("录制结束:"+encoderConfig.getPath());
            } catch (Exception e) {
                if (recordingStateListener != null) {
                    recordingStateListener.onError(e.toString());
                }
            } finally {
                // Runs after a normal end and after an error, so the encoder is released in both
                // cases.
                frameEncoder.release();
            }
        }
    });


    @Override
    public void startRecord(String path, int w, int h, OnRecordingStateListener listener) throws Exception {
        DDLog.i("录制分辨率:"+w+","+h);
        recordWidth = w;
        recordHeight = h;
        encoderConfig = new AvcEncoderConfig(path, w, h);
        frameEncoder = new FrameEncoder(encoderConfig);

        // The encoder is started before the flag is set and the thread starts, so frames are
        // encoded only by a running encoder.
        frameEncoder.start();
        recordingStateListener = listener;
        isRecord.set(true);
        encodeThread.start();
    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {

    }

    @Override
    public void addBitmap(Bitmap bmp) {
        // At most 5 frames wait at once; when full, or when not recording, the new frame is
        // dropped and the caller does not block.
        if( isRecord.get() && bitmaps.size()<5 ){
            bitmaps.add(bmp);
        }
    }

    @Override
    public void endRecord() {
        isRecord.set(false);
        try {
            // Once join returns, the thread has encoded what was left and released the encoder; an
            // interrupt during the wait is ignored.
            encodeThread.join();
        } catch (Exception e) {
        }
    }

    @Override
    public int getRecordTime() {
        return 0;
    }
}
