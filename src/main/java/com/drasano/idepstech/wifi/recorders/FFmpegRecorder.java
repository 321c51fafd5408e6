/*
 * Records through the native SoftRecorder. addYuvData queues planar Y, U and V frames with their
 * size, at most 5 at once. An encode thread turns each frame into YUV420 with YuvTransformer and
 * scales it with NativeRecorder.yuvScale when its size differs from the record size. It then sends
 * the frame with a timestamp in ms since startRecord and reports whole seconds to the listener.
 * startRecord must come first. endRecord stops and joins the thread, then stops SoftRecorder and
 * clears the queues.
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

/**
 * 软编码录像
 */
public class FFmpegRecorder implements IRecorder {
    
    private volatile Queue<Object[]> yuvFrames = new LinkedBlockingQueue<>();

    private volatile Queue<byte[]> encodeFrames = new LinkedBlockingQueue<>();

    private volatile boolean isRecord = false;

    private long timeStart;

    private int recordHeight;

    private int recordWidth;

    private int yuvHeight;

    private int yuvWidth;

    private OnRecordingStateListener recordingStateListener;

    private Thread encodeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Object[] tempYuv = null;
            byte[] tempEncodeYuv = null;
            // The loop ends as soon as isRecord is cleared; frames still queued are not sent and
            // endRecord clears them.
            while (isRecord) {
                if( yuvFrames.size()>0  ){
                    tempYuv = yuvFrames.remove();
                    // Slots 0 to 2 hold the planes; slots 3 and 4 hold width and height.
                    yuvWidth = (Integer) tempYuv[3];
                    yuvHeight = (Integer) tempYuv[4];
                    byte[] yuv420 = YuvTransformer.yuv420To((byte[]) tempYuv[0],(byte[]) tempYuv[1],(byte[]) tempYuv[2],yuvWidth,yuvHeight,GlobalState.YUV_FORMAT.YUV420);
                    long time = System.currentTimeMillis();

                    if( yuvWidth != recordWidth || yuvHeight != recordHeight){
                        // A 4:2:0 buffer at the record size, for example 1,382,400 bytes for
                        // 1280x720.
                        tempEncodeYuv = new byte[recordWidth*recordHeight*3/2];
                        DDLog.w("开始转换 转换前："+yuvWidth+","+yuvHeight+" ; 转换后: "+recordWidth+","+recordHeight);
                        NativeRecorder.yuvScale(yuv420,yuvWidth,yuvHeight,tempEncodeYuv,recordWidth,recordHeight,0);
                        DDLog.e("转换耗时:"+(System.currentTimeMillis()-time));
                    }else{
                        tempEncodeYuv = yuv420;
                    }
                    // Milliseconds since startRecord; 2500 ms is reported to the listener as
                    // second 2.
                    long timeStamp = System.currentTimeMillis()-timeStart;
                    time = System.currentTimeMillis();
                    SoftRecorder.sendFrame(tempEncodeYuv,timeStamp);
                    DDLog.e("编码耗时:"+(System.currentTimeMillis()-time));
                    // Called on the encode thread for each frame sent.
                    recordingStateListener.OnRecordProgress((int)(timeStamp/1000));
                }else{
                    try {
                        // A 5 ms pause while the queue is empty.
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }

            }
        }
    });
    @Override
    public void startRecord(String path, int w, int h, OnRecordingStateListener listener) throws Exception {
        this.recordWidth = w;

        this.recordHeight = h;

        this.recordingStateListener = listener;

        this.timeStart = System.currentTimeMillis();

        // The native recorder is set up before isRecord is set and the thread starts, so sendFrame
        // only follows initRecorder.
        SoftRecorder.initRecorder(w,h,0,path);

        isRecord = true;

        encodeThread.start();
    }

    @Override
    public void addBitmap(Bitmap bmp) {

    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try{
            if( yuvFrames.size()<5 ){

                // Each frame is queued with its own size, which the encode thread reads it with.
                yuvFrames.add(new Object[]{yuvY,yuvU,yuvV,width,height});
            }
        }catch (Exception e){
        }
    }

    @Override
    public void endRecord() {
        try {
            isRecord = false;
            // Waiting for the thread before stopRecord means no sendFrame runs after the recorder
            // stops.
            encodeThread.join();
            SoftRecorder.stopRecord();
            encodeFrames.clear();
            yuvFrames.clear();

        } catch (Exception e) {

        }
    }

    @Override
    public int getRecordTime() {
        // Whole seconds since startRecord, rounded down: 2999 ms gives 2.
        return (int) (System.currentTimeMillis()-timeStart)/1000;
    }
}
