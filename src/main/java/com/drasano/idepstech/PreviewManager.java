/*
 * Drives one camera preview surface: each incoming YUV frame is drawn on the GL view and may also
 * become a photo or a frame of a recording. takePhoto only raises a flag, and the next frame that
 * reaches onPreviewData turns into a bitmap on a worker thread. startRecord opens a RecordManager,
 * after which every frame is fed to it until stopRecord or a low-memory stop. Touch, zoom and
 * rotation act on the same GL view, so setGlSurfaceView must come before the other calls, because
 * it also supplies the context and the shutter sound player.
 */
package com.drasano.idepstech;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.torrelin.baselib.SoundPoolPlayer;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.MagicTouchListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.MediaStoreUtil;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.recorders.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;

public class PreviewManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PreviewManager instance = null;
    private SoundPoolPlayer soundPoolPlayer;
    private RecordManager recordManager;
    private JfGLSurfaceView glSurfaceView;
    private Context context;
    private View bgTakePhoto;
    private OnPreviewListener previewListener;
    /**
     * Current zoom factor, kept between 1.0 and 2.6 by scaleToBig and scaleToSmall.
     */
    private double scaleLevel = 1.0f;
    private int rotateDegree = 0;
    private boolean isRecord = false;
    /**
     * Photo request waiting for the next frame; onPreviewData consumes it.
     */
    private boolean isTakePhoto = false;
    private boolean isHandleData = false;
    /**
     * True from the moment a frame is claimed for a photo until its save thread finishes; this is
     * what isTakePhoto() reports.
     */
    private boolean isTakingPhoto = false;
    private int photoWidth;
    private int photoHeight;
    private OnTakePhotoStateListener takePhotoStateListener;
    /**
     * Last record time seen by onPreviewData, so the free-memory check runs only when the
     * recorder's time value changes.
     */
    private int recordTime = 0;

    private PreviewManager() {
    }

    public static PreviewManager getInstance() {
        if (instance == null) {
            synchronized (PreviewManager.class) {
                if (instance == null) {
                    instance = new PreviewManager();
                }
            }
        }
        return instance;
    }

    /**
     * Also creates the shutter sound player from the view's context, which takePhoto and
     * startRecord rely on later.
     */
    public void setGlSurfaceView(JfGLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        context = glSurfaceView.getContext();
        soundPoolPlayer = new SoundPoolPlayer(context);
        //初始化触摸监听器
        glSurfaceView.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onTouchScale(int scalePercent) {
                DDLog.i("scalePercent:" + scalePercent);
                // The touch listener sends the zoom change as a signed percent; a negative value
                // goes to scaleToSmall, which adds it, so it shrinks the zoom.
                if (scalePercent > 0) {
                    scaleToBig(scalePercent);
                } else {
                    scaleToSmall(scalePercent);
                }
            }

            @Override
            public void onSingleClicked() {
                if (previewListener != null) {
                    previewListener.onSingleTouched();
                }
            }
        }));
    }

    public void setBgTakePhoto(View bg) {
        this.bgTakePhoto = bg;
    }

    /**
     * 处理预览数据
     *
     * @param yuvY   YUV中的Y数据
     * @param yuvU   YUV中的U数据
     * @param yuvV   YUV中的V数据
     * @param width  YUV数据的宽度
     * @param height YUV数据的高度
     */
    public void onPreviewData(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height) {
        // Entries in resolutions and fakeResolutions are paired by index, each as "W*H". For
        // example, a 1280x720 frame matching resolutions[i] "1280*720" with fakeResolutions[i]
        // "1920*1080" sets the stream size to 1920x1080. If nothing matches, the previous stream
        // size stays.
        if (GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice) {//wifi设备:茉联
            if (MoLinkWifiDeviceConfig.get().fakeResolutions != null) {
                for (int i = 0; i < MoLinkWifiDeviceConfig.get().resolutions.size(); i++) {
                    //设备回传的分辨率
                    String srcSizeStr = MoLinkWifiDeviceConfig.get().resolutions.get(i);
                    // split takes a regex, so the asterisk is escaped to match it literally.
                    String[] srcSizeTmp = srcSizeStr.split("\\*");
                    int srcWidth = Integer.valueOf(srcSizeTmp[0]);
                    int srcHeight = Integer.valueOf(srcSizeTmp[1]);
                    //比较回传分辨率与收到视频流分辨率
                    if (srcWidth == width && srcHeight == height) {
                        //用对应的伪装分辨率作为视频流分辨率
                        String fakeSizeStr = MoLinkWifiDeviceConfig.get().fakeResolutions.get(i);
                        String[] strSize = fakeSizeStr.split("\\*");
                        int mappingWidth = Integer.valueOf(strSize[0]);
                        int mappingHeight = Integer.valueOf(strSize[1]);
                        MoLinkWifiDeviceConfig.get().streamWidth = mappingWidth;
                        MoLinkWifiDeviceConfig.get().streamHeight = mappingHeight;
                        break;
                    }
                }
            } else {
                MoLinkWifiDeviceConfig.get().streamWidth = width;
                MoLinkWifiDeviceConfig.get().streamHeight = height;
            }
        }

        GlobalListener.previewing();
        if (glSurfaceView != null) {
            // Every frame is drawn before any photo or record work, so the preview keeps running
            // even when handling is skipped.
            glSurfaceView.setYUVData(width, height, yuvY, yuvU, yuvV);
        }
        // While set, frames are only displayed and neither captured nor recorded.
        if (isHandleData) return;

        if (isTakePhoto) {
            // Clearing the request here means only one frame becomes the photo; isTakingPhoto
            // covers the time the worker thread spends on it.
            isTakePhoto = false;
            isTakingPhoto = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DDLog.w("开始拍照");
                        // Conversion, scaling and saving run off the caller's thread. The arrays
                        // are used after this method returns, so they must not be reused by the
                        // frame source meanwhile.
                        Bitmap bmp = Bitmap.createBitmap(width,
                                height, Bitmap.Config.ARGB_8888);
                        byte[] i420 = YuvTransformer.yuv420To(yuvY, yuvU, yuvV, width, height, GlobalState.YUV_FORMAT.YUV420);
                        long currentTime = System.currentTimeMillis();
                        NativePlayer.i420ToBitmap(i420, width, height, bmp);
                        DDLog.w("拍照耗时：" + (System.currentTimeMillis() - currentTime));
                        //尺寸与拍照尺寸不同则拉伸
                        if (width != photoWidth || height != photoHeight) {
                            bmp = Bitmap.createScaledBitmap(bmp, photoWidth, photoHeight, false);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                        FileManager.picturePath = FileManager.getInstance().getMEDIA_PATH() + File.separator + FormatUtil.formatCurTime() + ".jpg";
                        boolean result;
                        // From Android 11 the bitmap is written through MediaStore under a new
                        // time-stamped name, then the path is registered separately. A failure to
                        // register is only logged and does not change the result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            String fileName = FormatUtil.formatCurTime() + ".jpg";
                            FileManager.picturePath = FileManager.getInstance().getMEDIA_PATH() + File.separator + fileName;
                            result = MediaStoreUtil.saveBitmapByMediaStore(bmp, fileName);
                            try {
                                FileManager.getInstance().addPicture(FileManager.picturePath);
                            }catch (Exception e){
                                DDLog.e("插入图库失败:"+e.getMessage());
                            }
                        } else {
                            result = FileManager.getInstance().saveBmp2Gallery(context, bmp, FileManager.picturePath);
                        }
                        takePhotoStateListener.onTakePhoto(result);
                    } catch (Exception e) {
                        takePhotoStateListener.onError(e.getMessage());
                    }
                    // Reached on success and on a caught exception alike, so a new photo can
                    // start.
                    isTakingPhoto = false;
                }
            }).start();
        }

        if (isRecord && recordManager != null) {

            if (recordManager.getRecordTime() != recordTime) {  //录像时间变化时判断一次内存

                if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {

                    // Low memory only stops recording once the last seen time is at least 2. Times
                    // 0→1 and 1→2 keep recording; on 2→3 with memory short, recording stops and
                    // this frame is dropped.
                    if (recordTime >= 2) { //录像时间达到2后内存不足则停止录像
                        stopRecord();
                        recordManager.recordError(context.getString(R.string.txt_full_memory));
                        return;
                    }
                }
                recordTime = recordManager.getRecordTime();
            }
            recordManager.addYuvData(yuvY, yuvU, yuvV, width, height);
        }
    }

    /**
     * 开始录像
     *
     * @param type                录像类型
     * @param videoWidth          录像宽度
     * @param videoHeight         录像高度
     * @param onRecordingListener 录像监听方法
     */
    public void startRecord(int type, int videoWidth, int videoHeight, OnRecordingStateListener onRecordingListener) {

        //是否内存不足
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            onRecordingListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        try {
            DDLog.w("开始录像");
            //初始化变量
            recordTime = 0;
            //初始化保存地址
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator + FormatUtil.formatCurTime() + ".mp4";
            // One RecordManager is kept and reused across recordings.
            if (recordManager == null) {
                recordManager = new RecordManager();
            }
            recordManager.setType(type);
            recordManager.startRecord(FileManager.videoPath, videoWidth, videoHeight, onRecordingListener);
            // Set only after startRecord returns, so a throwing start never feeds frames to a
            // half-opened recorder.
            isRecord = true;
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            if (e instanceof ResolutionNotSupportException) {
                onRecordingListener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else if (e instanceof ColorFormatNotSupportException) {
                //颜色格式不支持时不回调错误
            } else {
                onRecordingListener.onError(e.getMessage());
            }
        }
    }

    /**
     * 获取录像时间
     */
    public int getRecordTime() {
        // Reports 0 whenever no recording is active, not the last recording's time.
        if (isRecord && recordManager != null) {
            return recordManager.getRecordTime();
        }
        return 0;
    }

    /**
     * 录像发生错误
     */
    public void onRecordError() {
        isRecord = false;
    }

    /**
     * 结束录像
     */
    public void stopRecord() {
        if (isRecord && recordManager != null) {
            // The flag is cleared before endRecord so onPreviewData stops adding frames while the
            // recorder closes.
            isRecord = false;
            recordManager.endRecord();
        }
    }

    public interface OnPreviewListener {
        void onSingleTouched();
    }

    /**
     * 录像结束
     */
    public void onRecordEnd() {
        DDLog.e("file path:" + FileManager.videoPath);
        // Copies the last recording's file, named in startRecord, into the gallery.
        if (FileManager.videoPath != null) {
            FileManager.getInstance().saveVideoToGallery(context, FileManager.videoPath);
        }
    }


    /**
     * 拍照
     */
    public void takePhoto(int width, int height, OnTakePhotoStateListener takePhotoStateListener) {

        //是否内存不足
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            takePhotoStateListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        this.photoWidth = width;
        this.photoHeight = height;
        // A second request while one is pending is ignored, but the requested photo size is still
        // updated above.
        if (isTakePhoto) return;
        isTakePhoto = true;
        this.takePhotoStateListener = takePhotoStateListener;
        takePhotoStateListener.onStart();
        soundPoolPlayer.play();
        if (bgTakePhoto != null) {
            // Shows the overlay for 100 ms as a shutter flash; the delayed task checks the view
            // again before hiding it.
            bgTakePhoto.setVisibility(View.VISIBLE);
            bgTakePhoto.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bgTakePhoto != null) {
                        bgTakePhoto.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
    }

    /**
     * 是否正在拍照
     */
    public boolean isTakePhoto() {
        return isTakingPhoto;
    }

    /**
     * 旋转图片
     */
    public void rotate() {
        if (glSurfaceView != null) {
            // Cycles 0→90→180→270→0 degrees with each call.
            if (rotateDegree < 270) {
                rotateDegree = rotateDegree + 90;
            } else {
                rotateDegree = 0;
            }
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * Sets the angle directly and leaves rotateDegree unchanged, so the next rotate() goes on from
     * its own count.
     */
    public void rotate(short rotateDegree) {
        if (glSurfaceView != null) {
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * 录像是否正在进行
     */
    public boolean isRecord() {
        if (!isRecord || recordManager == null || recordManager.getRecorder() == null) return false;
        return true;
    }

    public void scaleToBig(Integer scalePercent) {
        if (glSurfaceView != null) {
            // A null percent means a fixed 0.4 step, e.g. from a button; a touch value of 50 adds
            // 0.5.
            if (scalePercent == null) {
                scaleLevel = scaleLevel + 0.4;
            } else {
                scaleLevel = scaleLevel + scalePercent / 100.0;
            }
            if (scaleLevel >= 2.6) {
                scaleLevel = 2.6;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void scaleToSmall(Integer scalePercent) {
        if (glSurfaceView != null) {
            // A null percent steps down by 0.4; a touch value is already negative, e.g. 1.5 plus
            // -30/100 gives 1.2, never below 1.0.
            if (scalePercent == null) {
                scaleLevel = scaleLevel - 0.4;
            } else {
                scaleLevel = scaleLevel + scalePercent / 100.0;
            }
            if (scaleLevel <= 1.0f) {
                scaleLevel = 1.0f;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void onPause() {
        if (glSurfaceView != null)
            glSurfaceView.pause();
    }

    public void onResume() {
        if (glSurfaceView != null)
            glSurfaceView.resume();
    }

    public void clearView() {
        if (glSurfaceView != null)
            glSurfaceView.setBlackBackground();
    }

    /**
     * Releases the shutter sound player created in setGlSurfaceView.
     */
    public void onRelease() {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
    }

    public void setPreviewListener(OnPreviewListener listener) {
        this.previewListener = listener;
    }
}
