/*
 * Passes YUV frames straight to NativeRecorder, with no queue or thread. startRecord opens the
 * native recording. addYuvData converts the three planes to YUV420 and adds them only while
 * NativeRecorder reports a recording in progress. endRecord stops the recording under the same
 * check, so calls made before start or after stop are ignored.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

public class NativeYuvToMp4Muxer implements IRecorder {

    private int recordWidth;
    private int recordHeight;

    @Override
    public void startRecord(String path, int width, int height,OnRecordingStateListener stateListener) throws Exception {
        this.recordWidth = width;
        this.recordHeight = height;
        NativeRecorder.startRecord(path, width, height);
    }

    @Override
    public void addBitmap(Bitmap originBitmap) {

    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (NativeRecorder.isRecordStart()){
            byte[] i420 = YuvTransformer.yuv420To(y,u,v,width,height, GlobalState.YUV_FORMAT.YUV420);
            NativeRecorder.addFrame(i420, width, height);
        }
    }

    @Override
    public void endRecord() {
        if (NativeRecorder.isRecordStart()){
            NativeRecorder.stopRecord();
        }
    }

    @Override
    public int getRecordTime() {

        // No elapsed time is tracked here.
        return 0;
    }
}
