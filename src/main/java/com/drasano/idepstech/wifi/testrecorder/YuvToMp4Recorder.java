/*
 * Records raw YUV frames into an MP4 file through a VideoEncoder. startRecord picks the output
 * path, starts the encoder with the frame format from GlobalState and stamps the start time. Each
 * addYuvData call then queues a frame on the Handler's thread, where it is encoded and the elapsed
 * whole seconds are reported to the listener. endRecord stops the encoder, so startRecord must run
 * before any frame or end call.
 */
package com.drasano.idepstech.wifi.testrecorder;

import android.graphics.Bitmap;
import android.os.Handler;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.recorders.IRecorder;

import java.io.File;

public class YuvToMp4Recorder implements IRecorder {
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * recorder, and frames are encoded there in posting order.
     */
    private Handler handler = new Handler();
    private VideoEncoder videoEncoder;

    private long recordTime;

    private long timeBegin;

    private boolean isHandleYuv = false;

    private OnRecordingStateListener recordingStateListener;

    @Override
    public void startRecord(final String videoPath, int videoWidth, int videoHeight, OnRecordingStateListener listener) throws Exception {
        recordingStateListener = listener;
        // From Android 11 (API R) on, the videoPath argument is ignored and a timestamped .mp4
        // name under the media path is used; either way the path goes into the static
        // FileManager.videoPath.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            String filename = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = File.separator + FileManager.getInstance().getMEDIA_PATH() + File.separator + filename;
        } else {
            FileManager.videoPath = videoPath;
        }
        int yuvFormat = GlobalState.supportFormat.getFormat();
        videoEncoder = new VideoEncoder(FileManager.videoPath, videoWidth, videoHeight, yuvFormat);
        videoEncoder.start();
        timeBegin = System.nanoTime();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(final byte[] yuvY,final byte[] yuvU,final byte[] yuvV, final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isHandleYuv) {
                    return;
                } else {
                    isHandleYuv = true;
                    videoEncoder.encode(yuvY, yuvU, yuvV, width, height);
                    // elapsed recording time in seconds
                    int curTime = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000000);
                    if (recordingStateListener != null) {
                        // recordTime starts at 0, so the first callback comes after one full
                        // second; 2,500,000,000 ns elapsed gives 2, and each new second is
                        // reported once.
                        if (curTime != recordTime) {
                            recordingStateListener.OnRecordProgress(curTime);
                            recordTime = curTime;
                        }
                    }
                    isHandleYuv = false;
                }
            }
        });
    }

    @Override
    public void endRecord() {
        videoEncoder.stop();
    }

    @Override
    public int getRecordTime() {
        // Returns the last whole second reported to the listener, or 0 before the first report.
        return (int) recordTime;
    }
}
