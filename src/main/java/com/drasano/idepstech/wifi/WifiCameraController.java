/*
 * Runs live preview for a Wi-Fi camera. One background thread polls every half second. When the
 * screen is not paused, a Wi-Fi device is connected and Wi-Fi is the chosen connection type, it
 * starts a blocking stream: an RTSP or MJPEG URL, or for MoLink devices a loop that decodes JPEG
 * frames to YUV. Both paths deliver frames to one YUV listener, which posts them to the Handler
 * and on to PreviewManager. Stopping ends the blocking call and clears flags, and the loop then
 * polls again until onActivityDestroy sets isDestroy.
 */
package com.drasano.idepstech.wifi;

import android.content.Context;
import android.os.Handler;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnYuvListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.MjpegProvider;
import com.wifiview.nativelibs.NativeLibs;

import jpegkit.JpegDecoder;

public class WifiCameraController implements ICameraController {

    /**
     * Cleared before each stream start and set again by the first delivered frame; recording,
     * photos, rotation and scaling all do nothing while it is false.
     */
    private boolean isPreviewing = false;
    private boolean isPause = false;
    private Thread playThread = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller, so
     * frame handling and onPreviewing run on that thread.
     */
    private Handler handler = new Handler();
    private boolean isDestroy = false;
    private boolean isRequest = false;
    /**
     * Loop condition of moLinkStream; stopPreview and stopMoLinkPreview clear it to end the frame
     * loop.
     */
    private boolean isMoLinkStreaming = false;
    /**
     * True once a MoLink frame has been decoded, and false again when the frame loop exits.
     */
    private boolean isMoLinkPreview = false;
    private boolean isSwitchCamera = false;
    private OnWifiCameraEventListener listener;
    private Context context;
    private NativeLibs moLinkLibs;
    /**
     * True only while a posted frame is being handled; callbacks that arrive during that time are
     * dropped, not queued.
     */
    private boolean isHandleData = false;
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
            onCallback(y, u, v, width, height);
        }
    };
    /**
     * Extra wait added once to the next poll of the play thread, then reset to 0.
     */
    private long manualDelayTime = 0;

    /**
     * The same listener is given to NativePlayer and LocalJpegPlayer, so RTSP and MoLink frames
     * both reach onCallback.
     */
    public WifiCameraController(Context context, OnWifiCameraEventListener listener) {
        this.listener = listener;
        this.context = context;
        NativePlayer.setYuvListener(yuvListener);
        LocalJpegPlayer.setYuvListener(yuvListener);
        moLinkLibs = new NativeLibs();
    }

    /**
     * onPreviewStart fires just before a stream call, onPreviewing on its first frame, and
     * onPreviewStop from stopPreview.
     */
    public interface OnWifiCameraEventListener {
        void onPreviewing();
        void onPreviewStart();
        void onPreviewStop();
        void onReconnectFailed();
    }

    private void onCallback(byte[] y, byte[] u, byte[] v, final int width, final int height) {
        if (isHandleData) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                isHandleData = true;
                // onPreviewing fires once per stream start, because the play thread clears
                // isPreviewing before each start.
                if (listener != null && !isPreviewing) {
                    DDLog.w("start previewing........");
                    isPreviewing = true;
                    listener.onPreviewing();
                }
                // While paused, a frame still marks preview as running but is not drawn.
                if (!isPause) {
                    PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
                    PreviewManager.getInstance().onResume();
                }
                isHandleData = false;
            }
        });
    }

    @Override
    public synchronized void startPreview() {
        // Only the first call builds the thread. Later calls, such as from onActivityResume, do
        // nothing, and the running loop starts a stream again once isPause is cleared.
        if (playThread == null) {
            NativePlayer.init(context, handler);
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroy) {
                        try {
                            DDLog.w("start preview...");
                            // Poll interval. For example, stopPreview(2000, l) makes the next poll
                            // wait 500 + 2000 ms.
                            Thread.sleep(500);
                            if (manualDelayTime > 0) {
                                Thread.sleep(manualDelayTime);
                                manualDelayTime = 0;
                            }
                            if (!isPause && !isDestroy && !isRequest && !isSwitchCamera && GlobalState.isWifiDeviceConnected && SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
                                DDLog.e("start play");
                                int result = 0;
                                // isRequest stays true while the stream call below runs, so no
                                // second stream starts on a later poll, and is cleared after it
                                // returns or throws.
                                isRequest = true;
                                if (GlobalState.isMoLinkDevice) {
                                    // Reset so the first frame of this stream fires onPreviewing
                                    // again.
                                    isPreviewing = false;
                                    // A pause during the start call has already cleared the
                                    // flag, so the stream is not started then.
                                    isMoLinkStreaming = moLinkLibs.startPreview() && !isPause;
                                    DDLog.e("start play isMoLinkPreview :" + isMoLinkStreaming);
                                    if (isMoLinkStreaming) {
                                        if (listener != null) {
                                            listener.onPreviewStart();
                                        }
                                        moLinkStream();
                                    }
                                    // Runs whether or not streaming started, so a failed or paused
                                    // start still stops the device preview and clears the view.
                                    moLinkLibs.stopPreview();
                                    isPreviewing = false;
                                    PreviewManager.getInstance().clearView();
                                } else {
                                    // Without device info, with a detached device or with no URL,
                                    // nothing starts and the next poll tries again.
                                    if (WifiDeviceConfig.get().isGetDeviceInfo && !WifiDeviceConfig.get().isDeviceDetached && WifiDeviceConfig.get().streamUrl != null) {
                                        if (listener != null) {
                                            listener.onPreviewStart();
                                        }
                                        isPreviewing = false;
                                        GlobalListener.previewStart();
                                        //网络视频流
                                        if (WifiDeviceConfig.get().streamUrl.startsWith("rtsp")) {
                                            result = NativePlayer.startPlay(WifiDeviceConfig.get().streamUrl);
                                        } else {
                                            result = MjpegProvider.getInstance().request(WifiDeviceConfig.get().streamUrl);
                                        }
                                        // Paired with previewStart above, so the two bracket the
                                        // blocking stream call.
                                        GlobalListener.previewStop();
                                        DDLog.w("result:" + result);
                                        PreviewManager.getInstance().clearView();
                                    }
                                }
                                isRequest = false;
                                DDLog.e("stop play");
                            }

                        } catch (Exception e) {
                            DDLog.e("发生错误2:" + e.getMessage());
                            // A failed stream or device start leaves room for the next poll.
                            isRequest = false;
                        }
                    }
                }
            });
            playThread.start();
        }
    }

    /**
     * Blocks the play thread until isMoLinkStreaming is cleared. A null buffer means no frame yet,
     * so the loop sleeps 5 ms and asks again.
     */
    private void moLinkStream() {
        LocalJpegPlayer.destroy();
        // Re-registers the YUV listener after the reinit, so decoded frames still reach
        // onCallback.
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
        long count = 0;
        while (isMoLinkStreaming) {
            try {
                byte[] buffer = moLinkLibs.getOneFrameBuffer();
                if (buffer == null) {
                    Thread.sleep(5);
                    continue;
                }
                count++;
                // The first few frames are skipped before decoding starts
                if (count > 5) {
                    try {
                        DDLog.e("jpeg 解码");
                        JpegDecoder decoder = new JpegDecoder(buffer);
                        long startDecodeTime = System.currentTimeMillis();
                        // The decoded data is treated as YUV 4:2:2 and converted to I420. For
                        // 640x480 that gives a 307200-byte Y plane and 76800-byte U and V planes.
                        byte[] data = decoder.decodeToYuv();
                        decoder.release();
                        if (data != null) {
                            int width = decoder.getWidth();
                            int height = decoder.getHeight();
                            int subsample = decoder.getSubsampling();
                            byte[] yData = new byte[width * height];
                            byte[] uData = new byte[width * height / 4];
                            byte[] vData = new byte[width * height / 4];
                            NativePlayer.yuv422ToI420(data, width, height, yData, uData, vData);
                            LocalJpegPlayer.onYuvCallback(width, height, yData, uData, vData);
                            isMoLinkPreview = true;
                        } else {
                            DDLog.e("解码失败");
                        }
                    } catch (Exception e) {
                        DDLog.e("解码错误:" + e.getMessage());
                    }

                }
            } catch (Exception e) {
                DDLog.w("接收流出错:" + e.getMessage());
            }
        }
        isMoLinkPreview = false;
    }

    /**
     * The delay takes effect on the play thread's next poll, after this stop has ended the current
     * stream.
     */
    public void stopPreview(long delayTime, final OnPreviewCloseListener closeListener) {
        this.manualDelayTime = delayTime;
        stopPreview(closeListener);
    }

    @Override
    public void stopPreview(final OnPreviewCloseListener listener) {
        NativePlayer.stopPlay();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MjpegProvider.getInstance().close();
            }
        }).start();
        stopRecording();
        if (this.listener != null) {
            this.listener.onPreviewStop();
        }
        isPreviewing = false;
        isMoLinkStreaming = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Ends only the MoLink frame loop. The play thread then stops the device preview, clears the
     * view and keeps polling.
     */
    public void stopMoLinkPreview() {
        isMoLinkStreaming = false;
    }

    public boolean isMoLinkPreview() {
        return isMoLinkPreview;
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // Before the first frame this does nothing and the listener is never called. The record
        // size comes from the MoLink or the Wi-Fi config, matching the device type.
        if (isPreviewing) {
            if (GlobalState.isMoLinkDevice) {
                PreviewManager.getInstance().startRecord(0, MoLinkWifiDeviceConfig.get().streamWidth, MoLinkWifiDeviceConfig.get().streamHeight, listener);
            } else {
                PreviewManager.getInstance().startRecord(0, WifiDeviceConfig.get().wifiResolutionWidth, WifiDeviceConfig.get().wifiResolutionHeight, listener);
            }
        }
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void switchAudio(boolean open) {

    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        // Takes a photo only while previewing. The size comes from the config for the current
        // device type, as in startRecording.
        if (isPreviewing) {
            if (GlobalState.isMoLinkDevice) {
                PreviewManager.getInstance().takePhoto(MoLinkWifiDeviceConfig.get().streamWidth, MoLinkWifiDeviceConfig.get().streamHeight, listener);
            } else {
                PreviewManager.getInstance().takePhoto(WifiDeviceConfig.get().wifiResolutionWidth, WifiDeviceConfig.get().wifiResolutionHeight, listener);
            }
        }
    }

    @Override
    public void switchResolution() {

    }

    @Override
    public void rotateVideo() {
        DDLog.w("ispreview:" + isPreviewing);
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public void onActivityResume() {
        // The pause flag is cleared first, so the next poll of an existing thread can start a
        // stream again.
        isPause = false;
        startPreview();
    }

    @Override
    public void onActivityPause() {
        // Set before stopping, so the next poll does not restart the stream that this call ends.
        isPause = true;
        stopPreview(null);
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        // The loop exits after its current sleep. playThread is never reset, so a later
        // startPreview does not start it again.
        stopPreview(null);
        isDestroy = true;
    }

    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void setSwitchCamera(boolean isSwitchCamera) {
    }

    public void scaleToBig(Integer percent) {
        // Scaling applies only while previewing; otherwise the call is ignored.
        if (isPreviewing) {
            PreviewManager.getInstance().scaleToBig(percent);
        }
    }

    public void scaleToSmall(Integer percent) {
        if (isPreviewing) {
            PreviewManager.getInstance().scaleToSmall(percent);
        }
    }

    @Override
    public void onSwitch() {
        // Points LocalJpegPlayer back at this controller's listener, as moLinkStream also does
        // after its reinit.
        LocalJpegPlayer.setYuvListener(yuvListener);
    }
}
