/*
 * Wraps the static native recording calls with one process-wide started flag, so data fed before
 * start or after stop is dropped and stopRecord runs once per start.
 */
package com.drasano.avi;

public class AviRecorder {
    static {
        System.loadLibrary("ffmpeg");
    }

    private static boolean isStart=false;

    public static void start(String path, int width, int height){
        isStart=true;
        startRecord(path,width,height);
    }

    public static void addData(byte[] data){
        if(isStart){
            feedData(data,data.length);
        }
    }

    /**
     * Clearing the flag first keeps later addData calls from reaching feedData.
     */
    public static void stop(){
        if(isStart){
            isStart=false;
            stopRecord();
        }
    }

    public static boolean isStart() {
        return isStart;
    }

    public native static void feedData(byte[] data, int length);

    public native static void startRecord(String path, int width, int height);

    public native static void stopRecord();
}
