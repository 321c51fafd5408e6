/*
 * Picks a video size the encoder can accept and a concrete recorder, then forwards frames to it.
 * startRecord asks getSupportSize for a size the device's H.264 encoder accepts and tells the
 * listener when that differs from the requested size. It then starts ViewRecorder when the
 * manufacturer check passes at API 30 or later, and YuvToMp4Muxer otherwise. Frames and time
 * queries go to whichever recorder is current, and endRecord stops it on a background thread and
 * clears it. The recorder field is shared between these calls, which is why readers copy it into a
 * local first.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.wifi.viewrecorder.ViewRecorder;
import com.serenegiant.usb.Size;

public class RecordManager implements IRecorder {
    private IRecorder recorder;
    private OnRecordingStateListener recordListener;

    /**
     * Chooses the fallback list in getSupportSize: 1 uses the USB camera's sizes and 0 the Wi-Fi
     * device's, while any other value uses only the scaled search. Set it with setType before
     * startRecord.
     */
    private int recordType;
    private int[] recordSize;

    public void setType(int type) {
        this.recordType = type;
    }

    @Override
    public void startRecord(String path, int width, int height, OnRecordingStateListener stateListener) throws Exception {
        recordListener = stateListener;
        // A null result, including one caused by any exception during the search, ends the start
        // here, before any recorder exists.
        recordSize = getSupportSize(width, height, recordType);
        if (recordSize == null) {
            throw new ResolutionNotSupportException("not support");
        }
        DDLog.e("real width:" + width);
        DDLog.e("real height:" + height);
        DDLog.e("support width:" + recordSize[0]);
        DDLog.e("support height:" + recordSize[1]);
        if (recordListener != null && (recordSize[0] != width || recordSize[1] != height)) {
            recordListener.onRecordResolutionChanged();
        }
        if ((Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("google")) && Build.VERSION.SDK_INT >= 30 ) {
            recorder = new ViewRecorder();
        } else {
            recorder = new YuvToMp4Muxer();
        }
        // The recorder gets the adjusted size, not the one the caller asked for.
        recorder.startRecord(path, recordSize[0], recordSize[1], recordListener);
        if (recordListener != null) {
            // OnRecordStart fires only after the recorder has started without throwing.
            recordListener.OnRecordStart();
        }
    }

    @Override
    public synchronized void addBitmap(Bitmap originBitmap) {
        IRecorder recorder = this.recorder;
        if (recorder == null) {
            return;
        }
        recorder.addBitmap(originBitmap);

    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        // A local copy, as in addBitmap, since endRecord may clear the field in between.
        IRecorder recorder = this.recorder;
        if (recorder == null) {
            return;
        }
        recorder.addYuvData(y, u, v, width, height);
    }

    @Override
    public void endRecord() {
        // Stopping runs on a new thread so the caller does not wait for the recorder to finish.
        // endRecord returns at once, and OnRecordEnd comes later from that thread. With no current
        // recorder nothing happens and no callback is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (recorder != null) {
                        recorder.endRecord();
                        recorder = null;

                        if (recordListener != null) {
                            recordListener.OnRecordEnd();
                        }
                    }
                } catch (Exception e) {
                    // On an exception the recorder is dropped and the listener gets onError
                    // instead of OnRecordEnd.
                    DDLog.e("录像失败2");
                    recorder = null;
                    recordError(e.toString());
                }
            }
        }).start();
    }

    /**
     * Null before the first start and after an end has completed.
     */
    public IRecorder getRecorder() {

        return recorder;
    }

    /**
     * Returns {width, height} in three stages. First comes the requested size, if the encoder
     * accepts it. Next comes the largest scaled-down size with the same aspect ratio that the
     * encoder accepts. Last comes the widest accepted size from the device's own list, chosen by
     * type. Null means nothing fit.
     */
    private int[] getSupportSize(int realWidth, int realHeight, int type) {
        try {
            if (isSizeSupport(realWidth, realHeight)) {
                return new int[]{realWidth, realHeight};
            }
            MediaCodec encoder = null;

            String FORMAT = "video/avc";
            encoder = MediaCodec.createEncoderByType(FORMAT);

            MediaCodecInfo codecInfo = encoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities caps = codecInfo
                    .getCapabilitiesForType(FORMAT);
            MediaCodecInfo.VideoCapabilities vcs = caps.getVideoCapabilities();
            encoder.release();
            int tempWidth = 0;
            int tempHeight = 0;

            // step the width down by 4 while keeping the aspect ratio
            for (int width = realWidth - 4; width > 100; width = width - 4) {
                // Integer division truncates: for 1920x1080 the first try is 1916 x 1077, since
                // 2,069,280 / 1920 = 1077.75. For this input the lowest width tried is 104,
                // because the loop ends once the width reaches 100 or less.
                int height = width * realHeight / realWidth;
                boolean support = vcs.isSizeSupported(width, height);
                if (support) {
                    tempWidth = width;
                    tempHeight = height;
                    break;

                }

            }

            // Both values stay 0 unless the loop found a size, so this test tells a hit from a
            // miss.
            if (tempWidth != 0 && tempHeight != 0) {
                return new int[]{tempWidth, tempHeight};
            }
            if (type == 1) {
                DDLog.w("查找可录制的分辨率 usb");

                if (UsbDeviceConfig.get().getSupportSizes() == null) {
                    return null;
                }
                int tempSize = 0;

                // Among the accepted sizes the widest wins. On a tie the first entry seen is kept,
                // since the test is strictly greater than.
                for (Size size : UsbDeviceConfig.get().getSupportSizes()) {
                    int uWidth = size.width;
                    int uHeight = size.height;
                    boolean isSupport = isSizeSupport(uWidth, uHeight);
                    if (isSupport) {
                        if (uWidth > tempSize) {
                            tempSize = uWidth;
                            tempWidth = uWidth;

                            tempHeight = uHeight;
                        }
                    }
                }
            } else if (type == 0) {
                DDLog.w("查找可录制的分辨率 wifi");
                if (GlobalState.isMoLinkDevice && GlobalState.isWifiDeviceConnected
                        && MoLinkWifiDeviceConfig.get().resolutions != null) {
                    int tempSize = 0;
                    for (String resolution : MoLinkWifiDeviceConfig.get().resolutions) {
                        // Entries here are written as width*height, unlike the other Wi-Fi list
                        // below, which uses an x.
                        int index = resolution.indexOf("*");
                        int uWidth = Integer.parseInt(resolution.substring(0, index));
                        int uHeight = Integer.parseInt(resolution.substring(index + 1, resolution.length()));
                        if (isSizeSupport(uWidth, uHeight)) {
                            if (uWidth > tempSize) {
                                tempSize = uWidth;
                                tempWidth = uWidth;

                                tempHeight = uHeight;
                            }
                        }
                    }
                } else {
                    if (WifiDeviceConfig.get().isGetDeviceInfo || WifiDeviceConfig.get().wifiSupportResolutionList == null) {
                        return null;
                    }
                    int tempSize = 0;
                    for (String size : WifiDeviceConfig.get().wifiSupportResolutionList) {
                        // A malformed entry makes parsing throw, and the catch below turns that
                        // into null for the whole search.
                        String[] sizes = size.split("x");
                        int uWidth = Integer.valueOf(sizes[0]);
                        int uHeight = Integer.valueOf(sizes[1]);
                        boolean isSupport = isSizeSupport(uWidth, uHeight);
                        if (isSupport) {
                            if (uWidth > tempSize) {
                                tempSize = uWidth;
                                tempWidth = uWidth;
                                tempHeight = uHeight;
                            }
                        }
                    }
                }
            }
            if (tempWidth != 0 && tempHeight != 0) {
                return new int[]{tempWidth, tempHeight};
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a fresh H.264 encoder on each call only to read its capabilities, and releases it
     * before the check. Exceptions go to the caller.
     */
    private boolean isSizeSupport(int realWidth, int realHeight)
            throws Exception {
        MediaCodec encoder = null;

        String FORMAT = "video/avc";
        encoder = MediaCodec.createEncoderByType(FORMAT);

        MediaCodecInfo codecInfo = encoder.getCodecInfo();
        MediaCodecInfo.CodecCapabilities caps = codecInfo
                .getCapabilitiesForType(FORMAT);
        MediaCodecInfo.VideoCapabilities vcs = caps.getVideoCapabilities();
        encoder.release();
        return vcs.isSizeSupported(realWidth, realHeight);

    }
    /**
     * True when the first H.264 encoder listed accepts surface input.
     */
    public boolean isSupportSurfaceRecord(){
        int[] colorFormats = getColorFormats();
        for (int colorFormat: colorFormats){
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface){
                return true;
            }
        }
        return false;
    }
    private int[] getColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        String FORMAT = "video/avc";

        // The loop ends at the first encoder that handles video/avc, so later codecs are never
        // consulted.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(FORMAT)) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                continue;
            }

            codecInfo = info;
        }
        DDLog.d("found " + codecInfo.getName() + " support " + FORMAT);

        /**
         * Find a color profile that the codec supports
         */
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                .getCapabilitiesForType(FORMAT);
        return capabilities.colorFormats;

    }

    @Override
    public int getRecordTime() {
        // Reports 0 when no recorder is running.
        IRecorder recorder = this.recorder;
        return recorder == null ? 0 : recorder.getRecordTime();
    }

    public void recordError(String info) {
        if (recordListener != null) {
            recordListener.onError(info);
        }
    }

}
