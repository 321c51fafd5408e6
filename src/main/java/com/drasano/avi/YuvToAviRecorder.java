/*
 * Records frames at a fixed rate. Callers keep replacing the latest frame with addData, and a
 * worker thread feeds that frame to the native recorder once per interval, so one frame may be
 * written several times or skipped. start opens the native recorder and launches the worker, and
 * stop ends its loop and closes the recorder.
 */
package com.drasano.avi;

import com.torrelin.baselib.utils.DDLog;

public class YuvToAviRecorder {
    static {
        System.loadLibrary("ffmpeg");
    }

    private volatile boolean isStart=false;
    private int fps=0;
    private byte[] yuvData=null;
    private Thread runningThread=new Thread(new Runnable() {
        @Override
        public void run() {
            long frameStart=System.currentTimeMillis();
            // Read when the thread begins, after start has set fps, which must be nonzero; at 25
            // fps the interval is 1000/25 = 40 ms.
            long frameInterval=1000/fps;

            // Feed the latest frame at a fixed rate, sleeping out the rest of each frame interval
            while (isStart) {
                try {
                    if(yuvData!=null) {
                        feedData(yuvData, yuvData.length);
                        long frameTime=System.currentTimeMillis() - frameStart;
                        DDLog.w("one frame Time :" + frameTime);
                        if (frameTime < frameInterval) {
                            Thread.sleep(frameInterval - frameTime);
                        }
                    }else {
                        Thread.sleep(frameInterval);
                    }
                    // Reset after the sleep, so a feed taking 15 ms at a 40 ms interval leaves a
                    // 25 ms sleep.
                    frameStart=System.currentTimeMillis();
                } catch (Exception e) {

                }
            }
        }
    });

    public  void start(String path, int width, int height, int yuvFps){
        isStart=true;
        this.fps=yuvFps;
        startRecord(path,width,height,yuvFps);
        runningThread.start();
    }

    public  void addData(byte[] data){
        if(isStart){
            yuvData=data;
        }
    }

    public  void stop(){
        if(isStart){
            isStart=false;
            yuvData=null;
            stopRecord();
        }
    }

    public boolean isStart() {
        return isStart;
    }

    private native static void feedData(byte[] data, int length);

    private native static void startRecord(String path, int width, int height, int fps);

    private native static void stopRecord();
}
