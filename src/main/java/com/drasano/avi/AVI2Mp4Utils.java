/*
 * Exposes native AVI to MP4 conversion from the ffmpeg library.
 */
package com.drasano.avi;

public class AVI2Mp4Utils {
    static {
        System.loadLibrary("ffmpeg");
    }

    public native static int aviToMp4(String inputPath, String outputPath);
}
