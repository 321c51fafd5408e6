/*
 * Records a live stream of YUV420 frames into an MP4 file through a hardware H.264 encoder.
 * startRecord fixes an even output size and has init configure the encoder and muxer, then encode
 * starts a background thread. That thread repeatedly takes the latest frame handed in by
 * addYuvData, converts it to the encoder's color format (scaling it natively when the size
 * differs), queues it with a timestamp and drains the encoded output into the muxer. The caller
 * and the thread share only the latest frame and the end flag, so frames arriving faster than the
 * loop are overwritten, and the same frame is encoded again when no new one comes. finish sets the
 * end flag, waits for the thread to send end of stream, then releases the codec and the muxer.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.homesoft.encoder.Mp4FrameMuxer;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.yuv.YuvUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvToMp4Muxer1 implements IRecorder {
    private final String TAG = "ddlog";
    private final String FORMAT = "video/avc";
    /**
     * Written by finish on the caller's thread and read by the encode thread, hence volatile;
     * startRecord resets it for each new recording.
     */
    private volatile boolean isEnd = false;
    private OnRecordingStateListener recordingStateListener;
    /**
     * Drives the codec frame rate, the muxer rate and the loop pacing interval, which is 1000 / 30
     * = 33 ms with integer division.
     */
    private final int FPS = 30;
    private Mp4FrameMuxer mp4FrameMuxer;
    private int yuvWidth;
    private int yuvHeight;
    private int recordWidth;
    private int recordHeight;
    private Thread encodeThread;
    private volatile boolean isRunning;
    private MediaCodec mediaCodec;
    /**
     * Microseconds the loop waits for a free input buffer; when none is free in time, that pass
     * queues no frame.
     */
    final int TIMEOUT_USEC = 1500;
    private int mTrackIndex;
    /**
     * Becomes true when the first output format change starts the muxer; a second change, or
     * encoded data before it, throws inside drainEncoder and is logged there.
     */
    private boolean mMuxerStarted;
    /**
     * addBitmap keeps this queue at five entries or fewer.
     */
    private volatile Queue<Bitmap> frames;
    private YuvUtils yuvConverter;

    public YuvToMp4Muxer1() {
        frames = new LinkedBlockingQueue<>();
    }

    private long timeBegin;
    /**
     * Whole seconds last reported to the listener; addYuvData compares against it so each second
     * is reported once.
     */
    private int recordTime = 0;
    /**
     * A single slot that addYuvData overwrites and the encode thread reads, volatile so the thread
     * sees each new Frame.
     */
    private volatile Frame curFrame;

    @Override
    public void startRecord(String path, int width, int height, OnRecordingStateListener stateListener) throws Exception {
        // Rounded down to even, the size init gives the codec.
        recordWidth = width & ~1;
        recordHeight = height & ~1;
        recordingStateListener = stateListener;
        recordTime = 0;
        mMuxerStarted = false;
        isEnd = false;
        // init gets the unrounded size and rounds it down the same way, so the codec size matches
        // recordWidth and recordHeight; it must run before encode because the thread uses the
        // codec it creates.
        init(path, width, height);
        encode();
        // Progress seconds count from here, while frame timestamps count from the thread's own
        // start.
        timeBegin = System.nanoTime();
    }

    private void init(String out, int width, int height) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());

        // Odd sizes lose one pixel, e.g. 641 becomes 640, because YUV420 chroma planes are half
        // the size in each dimension.
        if ((width & 1) == 1) {
            width--;
        }
        if ((height & 1) == 1) {
            height--;
        }

        int colorFormat = GlobalState.supportFormat.getFormat();
        // A format with no encoder color constant fails here, before any codec is created.
        if (colorFormat == -1) {
            throw new ColorFormatNotSupportException("");
        }
        yuvConverter = new YuvUtils();

        // On Android 11 and later the given path is not used; the file is named from the current
        // time inside the media directory, and the static path is what the muxer writes to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String fileName = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator + fileName;
        } else {
            FileManager.videoPath = out;
        }

        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The bit rate is five bits per pixel per second, e.g. 1280 x 720 gives 4,608,000 bits/s.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // Requests a key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            // An encoder that cannot be configured is released before the error goes on.
            mediaCodec.release();
            throw e;
        }
        mediaCodec.start();
        oneFrameInterval = 1000 / FPS;
        // The muxer is created now but started only once drainEncoder sees the codec's output
        // format.
        mp4FrameMuxer = new Mp4FrameMuxer(FileManager.videoPath, FPS);
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }
    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try {
            // Frame keeps the caller's arrays themselves, so the thread encodes whatever they hold
            // when it converts them.
            curFrame = new Frame(yuvY, yuvU, yuvV, width, height);
            // Nanoseconds divided by 1000 and then by 1,000,000 give whole seconds, e.g.
            // 2,500,000,000 ns gives 2; the listener runs on the caller's thread.
            int recordSeconds = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000000);
            if (recordingStateListener != null && recordSeconds != recordTime) {
                recordingStateListener.OnRecordProgress(recordSeconds);
                recordTime = recordSeconds;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void endRecord() {
        finish();
    }

    /**
     * Must run after init, since the thread uses the configured codec, the record size and the
     * pacing interval.
     */
    public void encode() {
        // Set before the thread starts, so a finish right after startRecord finds it running.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long generateIndex = 0;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    ByteBuffer[] inputBuffers = null;
                    // Up to API 21 the input buffers come from an array fetched once; later
                    // versions look each buffer up by index.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    long timeStart = System.nanoTime();
                    while (isRunning) {
                        // The frame is read once, so its size and planes come from the same frame.
                        Frame frame = curFrame;
                        // Until the first frame arrives, the thread polls every 2 ms and does not
                        // touch the codec. A recording ended before then has nothing to drain.
                        if (frame == null) {
                            if (isEnd) {
                                break;
                            }
                            Thread.sleep(2);
                            continue;
                        }
                        yuvWidth = frame.width;
                        yuvHeight = frame.height;

                        long frameStart = System.currentTimeMillis();
                        byte[] input = null;
                        // Same size as the recording converts straight to the encoder's format;
                        // otherwise the frame becomes planar YUV420 and native scaling writes the
                        // encoder's format into a buffer of width x height x 3 / 2 bytes, e.g.
                        // 460,800 for 640 x 480.
                        if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                            input = YuvTransformer.yuv420To(frame.yuvY, frame.yuvU, frame.yuvV, yuvWidth, yuvHeight, GlobalState.supportFormat);
                        } else {

                            byte[] tempYuvData = YuvTransformer.yuv420To(frame.yuvY, frame.yuvU, frame.yuvV, yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);

                            //分辨率调整
                            input = new byte[recordWidth * recordHeight * 3 / 2];

                            DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                            NativeRecorder.yuvScale(tempYuvData, yuvWidth, yuvHeight, input, recordWidth, recordHeight, getYuvType());
                        }

                        if (input != null) {
                            // With no free buffer this frame is skipped, but the loop still paces
                            // and tries again next pass.
                            int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufIndex >= 0) {
                                long ptsUsec = (System.nanoTime() - timeStart) / 1000;
                                DDLog.e("pts:" + ptsUsec);
                                // Once ending, an empty buffer flagged end of stream is queued
                                // instead of the frame, the loop is told to stop, and a blocking
                                // drain collects the remaining output; this needs both a frame and
                                // a free input buffer, so the loop keeps retrying until it gets
                                // one.
                                if (isEnd) {
                                    mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isRunning = false;
                                    drainEncoder(true, info);
                                } else {
                                    ByteBuffer inputBuffer;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[inputBufIndex];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputBufIndex);
                                    }
                                    // Resets the position so the frame is written from offset 0; a
                                    // frame larger than the buffer throws and ends the thread
                                    // through the outer catch.
                                    inputBuffer.clear();
                                    inputBuffer.put(input);
                                    mediaCodec.queueInputBuffer(inputBufIndex, 0, input.length, ptsUsec, 0);
                                    // A non-blocking drain that muxes whatever output is ready and
                                    // returns on try-again-later.
                                    drainEncoder(false, info);
                                }
                                generateIndex += 1;
                            } else {
                                DDLog.e("输入数据不可用");
                            }
                        }

                        // Sleeps only the rest of the interval, e.g. a pass that took 10 ms sleeps
                        // 23 ms.
                        long frameTime = System.currentTimeMillis() - frameStart;
                        if (frameTime < oneFrameInterval) {
                            try {
                                Thread.sleep(oneFrameInterval - frameTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    DDLog.w("编码错误:" + e.getMessage());
                }
            }
        });
        encodeThread.start();
    }

    /**
     * With endOfStream false it returns as soon as no output is ready; with it true it keeps
     * polling with zero timeout until the end-of-stream buffer comes out.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo mBufferInfo) {

        try {
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer is started from the codec's output format, so it can start only
                    // once.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mp4FrameMuxer.start(newFormat);
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                } else {
                    ByteBuffer encodedData;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encodedData = encoderOutputBuffers[encoderStatus];
                    } else {
                        encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // The codec config buffer is not muxed as a frame; setting its size to 0 skips
                    // the mux step, and the buffer is still released below.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        mBufferInfo.size = 0;
                    }

                    if (mBufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        try {
                            // A failure muxing one frame is logged so the buffer below is still
                            // released.
                            mp4FrameMuxer.muxVideoFrame(encodedData, mBufferInfo);
                        } catch (Exception e) {
                            DDLog.e("编码错误2:" + e.getMessage());
                        }
                    }

                    // Each dequeued output buffer goes back to the codec here; without that the
                    // codec runs out of output buffers.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                            break;
                        } else {
                            Log.e(TAG, "end of stream reached");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DDLog.e("编码错误1:" + e.getMessage());
        }
    }

    public void finish() {
        // Runs only while recording, so a second call does nothing. The end flag makes the loop
        // queue end of stream and drain the codec, and joining ensures the loop has stopped using
        // the codec before it is stopped and released.
        if (isRunning) {
            isEnd = true;
            try {
                DDLog.e("stop encode");
                encodeThread.join();
            } catch (Exception e) {
            }
            DDLog.e("释放编码器");
            if (mediaCodec != null) {
                try {
                    DDLog.e("释放编码器0");
                    // On one device model the codec is neither stopped nor released; its reference
                    // is still cleared below.
                    if (!"Redmi Note 8".equals(Build.MODEL)) {
                        DDLog.e("释放编码器0.5");
                        mediaCodec.stop();
                        DDLog.e("释放编码器1");
                        mediaCodec.release();
                    }
                    DDLog.e("释放编码器2");
                    mediaCodec = null;
                } catch (Exception e) {
                    DDLog.e("释放编码器错误1:" + e.getMessage());
                }
            }
            DDLog.e("释放混合器");
            try {
                // The muxer is released after the codec, once the thread has stopped writing to
                // it.
                mp4FrameMuxer.release();
            } catch (Exception e) {
                DDLog.e("释放编码器错误2:" + e.getMessage());
            }
            // Resets the count so getRecordTime reports 0 after recording ends.
            recordTime = 0;
            Log.e(TAG, "录制结束");
        }
    }

    /**
     * Copies the bitmap's pixels into a heap buffer and converts them to the current format in a
     * width x height x 3 / 2 array, e.g. 100 x 50 gives 7,500 bytes; a format with no case leaves
     * the array zeroed, and any exception returns null.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            int bytes = bitmap.getByteCount();
            ByteBuffer buf = ByteBuffer.allocate(bytes);
            bitmap.copyPixelsToBuffer(buf);

            byte[] rgba = buf.array();

            byte[] yuvData = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat) {

                case NV21:
                    yuvConverter.rgbToNV21(rgba, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case NV12:
                    yuvConverter.rgbToNV12(rgba, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(rgba, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(rgba, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                default:
                    break;
            }
            return yuvData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the current format to the code passed to native scaling: YUV420 0, NV21 1, NV12 2, YV12
     * 3, and any other format 0.
     */
    private int getYuvType() {
        switch (GlobalState.supportFormat) {
            case NV21:
                return 1;
            case NV12:
                return 2;
            case YUV420:
                return 0;
            case YV12:
                return 3;
        }
        return 0;
    }

    @Override
    public int getRecordTime() {
        return recordTime;
    }

    /**
     * Holds the three planes and their size; addYuvData replaces the whole object, so a reader
     * that copies the reference once sees one frame's values.
     */
    private class Frame {
        byte[] yuvY;
        byte[] yuvU;
        byte[] yuvV;
        int width;
        int height;

        public Frame(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
            this.yuvY = yuvY;
            this.yuvU = yuvU;
            this.yuvV = yuvV;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Set to 33 in init; until then it is 0, so the loop would not pace.
     */
    private long oneFrameInterval = 0;
}
