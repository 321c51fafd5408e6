package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.listeners.OnRecordingStateListener;

/**
 * Lifecycle: startRecord once, feed frames with addBitmap or addYuvData, then endRecord.
 */
public interface IRecorder  {

    /**
     * 录像开始
     * @param path 录像存储路径
     * @param width 录像宽度
     * @param height 录像高度
     */
    public void startRecord(String path,int width,int height, OnRecordingStateListener recordingStateListener) throws Exception;

    /**
     * 用户录制：bitmap 录制
     */
    public void addBitmap(Bitmap originBitmap);

    /**
     * 用户录制：yuv 数据录制
     */
    public void addYuvData(byte[] y,byte[] u,byte[] v,int width ,int height);


    /**
     * 录像结束
     */
    public void endRecord();

    /**
     * Elapsed recording time in whole seconds.
     */
    public int getRecordTime();
}
