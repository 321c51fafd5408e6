/*
 * Encodes incoming YUV frames through SoftRecorder on two worker threads. addYuvData puts frames
 * into yuvFrames. scaleThread converts each frame to YUV420, scales it to the record size when the
 * sizes differ, and passes it on through encodeFrames. encodeThread stamps each frame with the
 * milliseconds since startRecord and sends it to the encoder. Both queues are capped near five
 * entries, so frames are dropped rather than buffered when a stage falls behind. The volatile
 * isRecord flag starts and stops both loops, and endRecord joins them before closing the encoder.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.ffmpeg.SoftRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FFmpegRecorder1 implements IRecorder {
    private int recordWidth;
    private int recordHeight;
    private int yuvWidth;
    private int yuvHeight;
    private long timeStart;
    private OnRecordingStateListener recordingStateListener;

    /**
     * Must run at most once per instance, because both threads are created with the object and a
     * Thread can be started only once. timeStart is set before the threads start, so every
     * timestamp and every progress value counts from this call.
     */
    @Override
    public void startRecord(String path, int width, int height, OnRecordingStateListener recordingStateListener) throws Exception {
        this.recordWidth = width;
        this.recordHeight = height;
        this.recordingStateListener = recordingStateListener;
        timeStart = System.currentTimeMillis();
        SoftRecorder.initRecorder(width,height,0,path);
        isRecord = true;
        encodeThread.start();
        scaleThread.start();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    private volatile Queue<Object[]> yuvFrames = new LinkedBlockingQueue<>();
    private volatile Queue<byte[]> encodeFrames = new LinkedBlockingQueue<>();


    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        try {
            // Drops the frame when 5 are already waiting, so the capture side never blocks. Each
            // frame is queued with its own size, which scaleThread reads it with.
            if (yuvFrames.size()<5){
                yuvFrames.add(new Object[]{y, u, v, width, height});
            }
        }catch (Exception e){

        }
    }

    private volatile boolean isRecord = false;
    /**
     * Busy-polls with 5 ms sleeps while the queue is empty. A frame sent 2500 ms after start gets
     * timestamp 2500 and reports progress 2, in whole seconds.
     */
    private Thread encodeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (isRecord) {
                if (encodeFrames.size() > 0) {
                    byte[] encodeBytes = encodeFrames.remove();
                    long timeStamp =  System.currentTimeMillis() - timeStart;
                    DDLog.e("开始编码");
                    SoftRecorder.sendFrame(encodeBytes,timeStamp);
                    recordingStateListener.OnRecordProgress((int) (timeStamp / 1000));
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    });


    private Thread scaleThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (isRecord) {
                if (yuvFrames.size() > 0) {
                    // The frame is taken off the queue before the size check below, so when
                    // encodeFrames already holds 5 entries it is lost, not kept for later.
                    Object[] tempYuv = yuvFrames.remove();
                    if (encodeFrames.size() < 5) {
                        yuvWidth = (Integer) tempYuv[3];
                        yuvHeight = (Integer) tempYuv[4];
                        byte[] yuv420 = YuvTransformer.yuv420To(
                                (byte[]) tempYuv[0], (byte[]) tempYuv[1], (byte[]) tempYuv[2], yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                        byte[] encodeBytes;
                        if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                            encodeBytes = yuv420;
                        } else {
                            // The 3/2 factor fits a 4:2:0 frame: full-size luma plus two
                            // quarter-size chroma planes. For example, 1280x720 needs 1,382,400
                            // bytes.
                            encodeBytes = new byte[recordWidth * recordHeight * 3 / 2];
                            DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                            NativeRecorder.yuvScale(yuv420, yuvWidth, yuvHeight, encodeBytes, recordWidth, recordHeight, 0);

                        }
                        encodeFrames.add(encodeBytes);

                    }
                } else {
                    try {
                        Thread.sleep(3);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    });


    @Override
    public void endRecord() {
        try {
            isRecord = false;
            // Joining both loops before stopRecord ensures no sendFrame call overlaps the
            // encoder's shutdown. Frames still queued at that point are discarded by the clears
            // that follow.
            encodeThread.join();
            scaleThread.join();
            SoftRecorder.stopRecord();
            encodeFrames.clear();
            yuvFrames.clear();
        }catch (Exception e){

        }

    }

    @Override
    public int getRecordTime() {
        return (int) (System.currentTimeMillis() - timeStart) / 1000;
    }
}
