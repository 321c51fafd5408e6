/*
 * Records frames into an MP4 by drawing them onto the input surface of a SurfaceMediaRecorder set
 * up for H.264. startRecord sets path, source, format, encoder, size, frame rate and bit rate,
 * then prepares and starts; start hooks the frame drawer to the main looper. addYuvData turns each
 * YUV frame into an ARGB bitmap at the video size and keeps it in recordBitmap. The drawer paints
 * that bitmap, fitted and centered, on each draw. endRecord stops, resets and releases the
 * recorder.
 */
package com.drasano.idepstech.wifi.viewrecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.recorders.IRecorder;

import java.io.File;

public class ViewRecorder extends SurfaceMediaRecorder implements IRecorder{
    private Bitmap recordBitmap =null;
    private Handler handler = new Handler();
    private boolean isHandleYuv = false;
    private long recordTime;
    /**
     * Set by setVideoSize so the drawer and addYuvData know the target frame size; null until a
     * size is set.
     */
    private Size videoSize;

    @Override
    public void setVideoSize(int width, int height) throws IllegalStateException {
        super.setVideoSize(width,height);
        videoSize = new Size(width,height);
    }

    @Override
    public void start() throws IllegalStateException {
        // The drawer is only installed when a surface is available, and then the size must already
        // be known, because onDraw and addYuvData both read videoSize.
        if (isSurfaceAvailable()) {
            if(videoSize == null){
                throw new IllegalStateException("video size is not initialized yet");
            }
            setWorkerLooper(Looper.getMainLooper());
            setVideoFrameDrawer(mVideoFrameDrawer);
        }
        super.start();
    }

    private final VideoFrameDrawer mVideoFrameDrawer = new VideoFrameDrawer() {
        // shrinks the bitmap to fit inside the video frame and centers it
        private Matrix getMatrix(float rwidth , float rheight , float vwidth , float vheight){
            Matrix mMatrix = new Matrix();
            float scaleWidth = 1 , scaleHeight = 1;
            // Scale factors only shrink: a side already within the video stays at 1, so a small
            // bitmap is centered unscaled. For example, a 1280x1080 bitmap in a 1280x720 video
            // gives scaleWidth 1, scaleHeight 0.667 and scale 0.667, so it is drawn at 853x720
            // with offsets 213 and 0.
            if(rwidth > vwidth) {
                scaleWidth = vwidth / rwidth;
            }
            if(rheight > vheight){
                scaleHeight = vheight / rheight;
            }
            float scale  = scaleWidth<scaleHeight?scaleWidth:scaleHeight;
            float offsetWidth = (vwidth - scale * rwidth) / 2;
            float offsetHeight = (vheight - scale* rheight) / 2;
            mMatrix.postScale(scale,scale);
            mMatrix.postTranslate(offsetWidth,offsetHeight);
            return mMatrix;
        }

        @Override
        public void onDraw(Canvas canvas) {
            if(recordBitmap !=null){
                int bitmapWidth = recordBitmap.getWidth();
                int bitmapHeight = recordBitmap.getHeight();
                int videoWidth = videoSize.getWidth();
                int videoHeight = videoSize.getHeight();
                Matrix mMatrix =   getMatrix(bitmapWidth,bitmapHeight,videoWidth ,videoHeight);
                // Clearing first keeps pixels of an earlier frame from showing around a smaller
                // bitmap; with no bitmap yet, nothing is drawn at all.
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(recordBitmap, mMatrix, null);
            }
        }
    };

    @Override
    public void startRecord(String videoPath, int videoWidth, int videoHeight, OnRecordingStateListener listener) throws Exception{
        recordingStateListener = listener;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            String filename = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = File.separator + FileManager.getInstance().getMEDIA_PATH() + File.separator + filename;
        } else {
            FileManager.videoPath = videoPath;
        }
        // MediaRecorder needs this order: video source before output format, format before
        // encoder, size and rate, and all of them before prepare.
        setVideoSource(MediaRecorder.VideoSource.SURFACE);
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        setVideoSize(videoWidth, videoHeight);
        setVideoFrameRate(30);
        // Bit rate is four bits per pixel, so 1280x720 gives 3,686,400 bit/s.
        setVideoEncodingBitRate(videoWidth * videoHeight * 4);
        setOutputFile(FileManager.videoPath);
        DDLog.e("录像3");
        // On a recorder error the recording is ended first, then the listener gets the what and
        // extra codes.
        setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                endRecord();
                if (recordingStateListener != null) {
                    recordingStateListener.onError("MediaRecorder error: type = " + what + ", code = " + extra);
                }
            }
        });
        // A failure in prepare or start is logged and thrown on to the caller.
        try {
            prepare();
            start();
        } catch (Exception e) {
            DDLog.e("录像失败:"+e.getMessage());
            throw e;
        }
        // Set only after start succeeds, so progress counts from the real start of recording.
        timeBegin = System.nanoTime();
    }
    @Override
    public void addBitmap(Bitmap bitmap) {

    }
    private OnRecordingStateListener recordingStateListener;
    private long timeBegin;
    @Override
    public void addYuvData(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isHandleYuv) {
                    return;
                } else {
                    isHandleYuv = true;
                    // The three planes are packed into one I420 buffer so the native call can fill
                    // the ARGB bitmap from it.
                    byte[] i420_data = YuvTransformer.yuv420To(yuvY, yuvU, yuvV, width, height, GlobalState.YUV_FORMAT.YUV420);
                    Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    int videoWidth = videoSize.getWidth();int videoHeight = videoSize.getHeight();
                    if (width == videoWidth && height == videoHeight) {
                        NativePlayer.i420ToBitmap(i420_data, width, height, tempBitmap);
                        recordBitmap = tempBitmap;
                    } else {
                        NativePlayer.i420ToBitmap(i420_data, width, height, tempBitmap);
                        recordBitmap = Bitmap.createScaledBitmap(tempBitmap, videoWidth, videoHeight, false);
                    }
                    // elapsed recording time in seconds
                    int curTime = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000000);
                    if (recordingStateListener != null) {
                        // Comparing with recordTime means the listener hears each whole second
                        // once, first at 1, however many frames arrive in that second.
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
        // Stop, reset and release run in that order, freeing the recorder once recording ends.
        stop();
        reset();
        release();
    }

    @Override
    public int getRecordTime() {
        // Returns the last whole second reported to the listener, 0 before the first report.
        return (int) recordTime ;
    }
}
