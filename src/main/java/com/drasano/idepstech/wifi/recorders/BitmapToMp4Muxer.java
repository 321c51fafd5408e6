/*
 * Encodes bitmaps to an H.264 MP4 file with a MediaCodec encoder and a MediaMuxer. startRecord
 * configures the codec with the size rounded down to even and the color format from
 * GlobalState.supportFormat, then encode starts a loop thread. The loop takes queued bitmaps,
 * scales them, converts them to the matching YUV layout and queues them with wall-clock
 * timestamps, draining encoded output into the muxer after each one. The muxer track is added, and
 * the muxer started, only when the codec reports its output format. finish, reached through
 * endRecord, makes the loop write end of stream, waits for it, then stops and releases the codec
 * and muxer. The volatile flags isEnd and isRunning pass state between the caller and the loop
 * thread.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bitmap转换为Mp4文件
 */
public class BitmapToMp4Muxer implements IRecorder{

    private final String TAG = "ddlog";
    private final String FORMAT = "video/avc";
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Set by finish to ask the loop to queue end of stream.
     */
    private volatile boolean isEnd = false;
    private YuvUtils yuvConverter;
    /**
     * True while the loop runs; the loop clears it after queuing end of stream, and finish checks
     * it.
     */
    private volatile boolean isRunning;
    /**
     * Set in drainEncoder when the output format arrives; guards sample writes and the muxer stop.
     */
    private boolean mMuxerStarted;
    private int mTrackIndex;

    private int recordWidth;
    
    private int recordHeight;
    
    /**
     * Declared frame rate only; timestamps come from the wall clock, so frame spacing follows when
     * frames arrive.
     */
    private final int FPS = 25;
    
    private volatile Queue<Bitmap> frames;

    private Bitmap tempBitmap;

    private Thread loopThread;

    /**
     * Wait for a free input buffer, in microseconds.
     */
    final int TIMEOUT_USEC = 1500;
    public BitmapToMp4Muxer() {
        frames = new LinkedBlockingQueue<>();
    }

    private void init(String path,int w,int h, OnRecordingStateListener listener) throws Exception {
        DDLog.i("录像分辨率:"+w+"x"+h);
        DDLog.i("录像yuv 格式:"+ GlobalState.supportFormat.name());
        // An odd width is lowered by one, for example 641 to 640, because 4:2:0 chroma has half
        // the width and height of luma.
        if( (w&0x01)==0x01 ){
            w--;
        }

        if( (h&0x01)==0x01 ){
            h--;
        }

        int colorFormat = GlobalState.supportFormat.getFormat();
        // -1 means no supported color format, so the method throws before any codec or muxer is
        // created.
        if( colorFormat==-1 ){
            throw new ColorFormatNotSupportException("");
        }

        yuvConverter = new YuvUtils();

        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        MediaFormat format = MediaFormat.createVideoFormat(FORMAT, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Bit rate is five bits per pixel per second, for example 640x480 gives 1,536,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // No surface and no crypto, so input arrives as byte buffers filled by the loop.
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }

    @Override
    public void startRecord(String path, int w, int h, OnRecordingStateListener listener) throws Exception {
        // Rounded down to even, the size init gives the codec.
        this.recordWidth = w & ~1;

        this.recordHeight = h & ~1;

        // A new recording starts with none of the frames that came after the last one ended.
        mMuxerStarted = false;
        isEnd = false;
        frames.clear();

        init(path,w,h,listener);

        encode();
    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {

    }

    @Override
    public synchronized void addBitmap(Bitmap bmp) {
        try{
            // Keeps at most 5 waiting frames and drops the rest; frames added before startRecord
            // are discarded by the clear there.
            if( frames.size()<5 ){
                frames.add(bmp);
            }
        }catch (Exception e){
            DDLog.e("添加图片错误；"+e.getMessage());
        }
    }

    @Override
    public void endRecord() {
        finish();
    }

    @Override
    public int getRecordTime() {
        return 0;
    }

    public void encode() {
        // Set before the thread starts, so a finish right after startRecord finds it running.
        isRunning = true;
        loopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long generateIndex = 0;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                    ByteBuffer[] inputBuffers = null;

                    // Up to API 21 the buffer arrays are fetched once; later versions ask for each
                    // buffer by index.
                    if (Build.VERSION.SDK_INT <= 21) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    
                    long timeStart = System.currentTimeMillis();

                    long ptsUsec = 0;

                    while (isRunning) {
                        byte[] input = null;
                        // With an empty queue and isEnd unset, this pass does nothing and the loop
                        // checks again at once.
                        if( frames.size() > 0 ){

                            tempBitmap = frames.remove();

                            // Bitmaps are scaled to the even size the codec was configured with.
                            if( tempBitmap.getWidth()!=recordWidth || tempBitmap.getHeight()!=recordHeight ){
                                tempBitmap = Bitmap.createScaledBitmap(tempBitmap,recordWidth,recordHeight,false);
                                DDLog.w("scale bitmap");
                            }

                            DDLog.w("bitmap:"+ tempBitmap.getWidth()+","+ tempBitmap.getHeight());
                            
                          long time =  System.currentTimeMillis();

                            // bitmapToYuv returns null on failure, so that frame is skipped unless
                            // isEnd is set.
                            input = bitmapToYuv(tempBitmap);

                            DDLog.e("转换耗时:"+(System.currentTimeMillis()-time));
                        }

                        // Once finish sets isEnd, end of stream is queued even with no frame.
                        if (input != null || isEnd) {
                            int inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            // With no buffer free within the timeout, the converted frame is not
                            // retried; the next pass starts from the queue.
                            if (inputIndex >= 0) {
                                long nowMs = System.currentTimeMillis();

                                // pts adds up wall-clock time between frames: a frame queued 40 ms
                                // after the previous one is 40000 µs later. The first is timed
                                // from the loop start.
                                ptsUsec += (nowMs - timeStart) * 1000;

                                timeStart = nowMs;
                                // When isEnd is set, any frame converted in this pass is not
                                // queued; only an empty end-of-stream buffer is.
                                if (isEnd) {
                                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    // The loop ends after this pass, and later finish calls do
                                    // nothing.
                                    isRunning = false;
                                    // Drains until the codec emits its end-of-stream buffer, so
                                    // all encoded data reaches the muxer before finish stops it.
                                    drainEncoder(true, info);
                                } else {
                                    ByteBuffer inputBuffer ;
                                    if (Build.VERSION.SDK_INT <= 21) {
                                        inputBuffer = inputBuffers[inputIndex];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                                    }
                                    // clear resets the position so put writes the frame from
                                    // offset 0.
                                    inputBuffer.clear();
                                    inputBuffer.put(input);
                                    mediaCodec.queueInputBuffer(inputIndex, 0, input.length, ptsUsec, 0);
                                    // Non-blocking drain that stops as soon as no output is ready,
                                    // so output is collected a little after each input.
                                    drainEncoder(false, info);
                                }
                                generateIndex += 1;
                            }else{
                                DDLog.e("input buffer not available");
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any exception ends the thread with isRunning still true, so finish still
                    // joins and releases the codec and muxer.
                    DDLog.w("编码错误:"+e.getMessage());
                }

            }
        });
        loopThread.start();
    }


    /**
     * Does nothing once the loop has stopped. isEnd makes the loop queue end of stream and drain
     * the codec, and the join waits for it before the codec is stopped. The muxer is stopped only
     * if it was started, since stopping an unstarted MediaMuxer throws, and is always released.
     */
    public void finish(){
        if (isRunning) {
            isEnd = true;
            try {
                loopThread.join();
            } catch (Exception e) {
            }
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                try {
                    if (mMuxerStarted) {
                        mediaMuxer.stop();
                    }
                    mediaMuxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "record finish");
        }
    }


    /**
     * Pulls encoded output until none is ready, or, when endOfStream is true, until the
     * end-of-stream buffer appears. Each wait lasts 10000 µs.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= 21) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // While ending, it keeps waiting through empty polls for the end-of-stream
                    // flag.
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (mMuxerStarted) {
                        // A second format change throws; the outer catch logs it and ends this
                        // drain.
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    // The track is added from the codec's reported output format, and the muxer
                    // can be started only after its tracks are added.
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                } else {
                    ByteBuffer encodedData;
                    if (Build.VERSION.SDK_INT <= 21) {
                        encodedData = encoderOutputBuffers[encoderStatus];
                    } else {
                        encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }
                    // Codec config data is already in the format given to addTrack, so its size is
                    // set to 0 and it is not written as a sample.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Limits the buffer to this sample's bytes before writing.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            mediaMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
                        } catch (Exception e) {
                            // A failed write is logged and that sample is skipped.
                            Log.e(TAG, "Too many frames");
                        }
                    }
                    // Each output buffer goes back to the codec whether or not it was written;
                    // otherwise the codec runs out of output buffers.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the encode loop goes on.
            Log.e(TAG, e.getMessage() + "");
        }
    }


    /**
     * Copies the bitmap's raw pixels into a byte array and converts them into a 4:2:0 frame of
     * w*h*3/2 bytes, for example 460800 for 640x480, in the layout GlobalState.supportFormat
     * names.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try{
            int bytes = bitmap.getByteCount();
            ByteBuffer buf = ByteBuffer.allocate(bytes);
            bitmap.copyPixelsToBuffer(buf);
            byte[] data = buf.array();
            byte[] yuvData = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];

            switch (GlobalState.supportFormat){
                case NV12 :
                    yuvConverter.rgbToNV12(data, bitmap.getWidth() , bitmap.getHeight() , yuvData);
                    break;
                case NV21 :
                    yuvConverter.rgbToNV21(data, bitmap.getWidth() , bitmap.getHeight() , yuvData);
                    break;
                case YUV420 :
                    yuvConverter.rgbToI420(data, bitmap.getWidth() , bitmap.getHeight() , yuvData);
                    break;
                case YV12 :
                    yuvConverter.rgbToYV12(data, bitmap.getWidth() , bitmap.getHeight() , yuvData);
                    break;
            }

            return yuvData;
        }catch (Exception e){
            // Any failure gives null, which the loop treats as no frame.
            return null;
        }
    }

    /**
     * Maps the supported format to 0 to 3; any other value gives 0, the same as YUV420.
     */
    private int getYuvType(){
        switch (GlobalState.supportFormat){
            case NV12 :
                return 2;
            case NV21 :
                return 1;
            case YUV420 :
                return 0;
            case YV12 :
                return 3;
        }

        return 0;
    }
}
