/*
 * Encodes raw YUV frames to H.264 and writes them into an MP4 file through MediaCodec and
 * MediaMuxer. startRecord sets up the encoder and muxer in init, then starts a background encode
 * thread. Callers push plane triples through addYuvData into a bounded queue. The thread takes
 * frames off that queue, converts or scales them to the encoder's color format, queues them with
 * wall-clock timestamps and drains encoded output into the muxer. finish raises the end flag,
 * waits for the thread to queue end of stream and drain, then stops and releases the codec and
 * muxer, so it must follow startRecord.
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
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.yuv.YuvUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 视频编码为MP4
 */
public class YuvToMp4Muxer implements IRecorder {

    private final String TAG = "ddlog";
    private final String FORMAT = MediaFormat.MIMETYPE_VIDEO_AVC;
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Assigned by addTrack when the encoder first reports its output format, and passed with every
     * sample written to the muxer.
     */
    private int mTrackIndex;
    /**
     * Guards the muxer's life cycle: drainEncoder refuses to write samples until it is set, and
     * finish calls stop only when it is set.
     */
    private boolean mMuxerStarted;
    /**
     * Written by finish on the caller's thread and read by the encode loop, hence volatile.
     */
    private volatile boolean isEnd = false;
    /**
     * Only declared to the encoder; sample timestamps come from elapsed wall time, not from this
     * rate.
     */
    private final int FPS = 30;


    private YuvUtils yuvConverter;

    private Thread encodeThread;

    /**
     * Filled by addBitmap, which caps it at five entries.
     */
    private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<>();

    /**
     * Each entry holds the Y, U and V planes in that order; producers add and the encode thread
     * removes.
     */
    private volatile Queue<byte[][]> yuvFrames = new LinkedBlockingQueue<>();
    /**
     * MediaCodec timeouts are in microseconds, so each input-buffer wait lasts at most 1.5 ms.
     */
    final int TIMEOUT_USEC = 1500;

    private OnRecordingStateListener recordingStateListener;

    private int recordWidth;
    private int recordHeight;

    /**
     * Keeps the encode loop alive; the encode thread clears it after queuing end of stream, and
     * finish acts only while it is set.
     */
    private volatile boolean isRunning;

    /**
     * Base for the whole-second progress count in addYuvData.
     */
    private long timeBegin;

    /**
     * Last whole second reported to the listener; reset to zero by startRecord and finish.
     */
    private int recordTime = 0;

    private byte[][] tempYuv;

    /**
     * Holds the size given with the latest add, and the encode thread applies it to whichever
     * frame it dequeues.
     */
    private int yuvWidth;
    private int yuvHeight;

    public YuvToMp4Muxer() {
    }


    /**
     * Must run before encode, because the thread starts using mediaCodec at once; throws if no
     * supported color format is set or the codec cannot be created.
     */
    private void init(String outputFilePath, int width, int height) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());

        // Odd dimensions are rounded down because 4:2:0 chroma is subsampled by two in each
        // direction, e.g. 1281x721 becomes 1280x720.
        if ((width & 0x01) == 1) {
            width = width - 1;
        }

        if ((height & 0x01) == 1) {
            height = height - 1;
        }

        /**
         * 初始化视频编码器
         * */

        int colorFormat = GlobalState.supportFormat.getFormat();

        // A format of -1 means no encoder color format was found, so recording cannot start.
        if (colorFormat == -1) {
            throw new ColorFormatNotSupportException("");
        }
        yuvConverter = new YuvUtils();

        // On Android 11 and later the passed path is ignored and a time-named file goes into the
        // media directory; either way FileManager.videoPath records where the file went.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String fileName = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator + fileName;
            mediaMuxer = new MediaMuxer(FileManager.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            FileManager.videoPath = outputFilePath;
            mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Five bits per pixel per second, e.g. 1280x720 gives 4,608,000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // Requests a key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Null surface and crypto mean input arrives as byte buffers; start must follow configure
        // before any buffer is dequeued.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }

    /***
     *
     * 开始录制
     *
     * */
    @Override
    public void startRecord(String outputPath, int width, int height, OnRecordingStateListener recordingStateListener) throws Exception {
        // The encode thread compares incoming YUV sizes against these values to decide whether to
        // scale. They are rounded down to even as init rounds the encoder's size.
        recordWidth = width & ~1;
        recordHeight = height & ~1;
        this.recordingStateListener = recordingStateListener;
        recordTime = 0;
        // A new recording on this instance starts with a new muxer, no end flag and none of the
        // frames that came after the last one ended.
        mMuxerStarted = false;
        isEnd = false;
        yuvFrames.clear();
        init(outputPath, width, height);
        encode();
        // Taken after the thread starts, so progress seconds count from here.
        timeBegin = System.nanoTime();
    }

    /**
     * bitmap 方案，最多缓存 5 帧
     *
     * @param bitmap 录像数据
     */
    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            // When five frames are waiting, new ones are dropped rather than blocking;
            // synchronization keeps the size check and add together.
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception ex) {
            DDLog.e("添加图片错误；" + ex.getMessage());
        }

    }

    /**
     * yuv 方案，最多缓存 5 帧，并按秒回调录制进度
     */
    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try {
            // Frames are dropped once five wait; the plane arrays are stored by reference and read
            // later on the encode thread, so callers must not reuse them before then.
            if (yuvFrames.size() < 5) {
                yuvWidth = width;
                yuvHeight = height;
                yuvFrames.add(new byte[][]{yuvY, yuvU, yuvV});
            }
            long timeEnd = System.nanoTime();
            // Nanoseconds divided by a thousand, then by a million, give whole seconds, e.g.
            // 2,500,000,000 ns becomes 2,500,000 us, then 2 s.
            int recordSeconds = (int) (((timeEnd - timeBegin) / 1000L) / 1000000L);

            // Reports only when the whole-second count changes, so at most once per second, and
            // only while frames are being added.
            if (recordingStateListener != null && recordSeconds != recordTime) {
                recordingStateListener.OnRecordProgress(recordSeconds);
                recordTime = recordSeconds;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * 停止录制和编码
     */
    @Override
    public void endRecord() {
        finish();
    }


    public void encode() {
        // Set before the thread starts, so a finish right after startRecord finds it running.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long generateIndex = 0;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    ByteBuffer[] buffers = null;
                    // On API 21 and below the codec exposes its input buffers as an array fetched
                    // once; later versions fetch each buffer by index.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        buffers = mediaCodec.getInputBuffers();
                    }
                    // Timestamps are microseconds since this point, e.g. a frame queued 40 ms
                    // after start gets pts 40000.
                    long timeStart = System.nanoTime();
                    while (isRunning) {
                        byte[] yuv = null;
                        // Sleeps 2 ms when the queue is empty instead of spinning.
                        if (yuvFrames.size() > 0) {
                            tempYuv = yuvFrames.remove();
                            DDLog.e("yuv width:" + yuvWidth + ",yuv height:" + yuvHeight);
                            // Matching sizes convert straight into the encoder's format with no
                            // scaling step.
                            if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                                yuv = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.supportFormat);
                            } else {
                                // 尺寸不一致时先转为 YUV420，再缩放到录制尺寸
                                byte[] data = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                                // A 4:2:0 frame needs width*height*3/2 bytes, e.g. 1280x720 needs
                                // 1,382,400.
                                yuv = new byte[recordWidth * recordHeight * 3 / 2];
                                DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ;" + " 转换后: " + recordWidth + "," + recordHeight);
                                // getYuvType turns the target format into the integer type code
                                // passed to the native scaler.
                                NativeRecorder.yuvScale(data, yuvWidth, yuvHeight, yuv, recordWidth, recordHeight, getYuvType());
                            }
                        } else {
                            Thread.sleep(2L);
                        }
                        // Once finish sets the end flag, end of stream is queued even with no frame.
                        if (yuv != null || isEnd) {
                            // If no input buffer frees up within the timeout, the converted frame
                            // is discarded with the local variable; an end request is retried on
                            // the next pass.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                long pts = (System.nanoTime() - timeStart) / 1000L;
                                DDLog.e("pts:" + pts);
                                if (isEnd) {
                                    /**
                                     *  在这里设置结束标志
                                     */
                                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    // Clearing this ends the loop once the final drain returns,
                                    // which lets finish's join complete.
                                    isRunning = false;
                                    // Passing true keeps draining until the end-of-stream buffer
                                    // comes out, so every pending frame reaches the muxer.
                                    drainEncoder(true, info);
                                } else {
                                    ByteBuffer inputBuffer = null;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = buffers[inputBufferIndex];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                    }
                                    ((Buffer) inputBuffer).clear();
                                    inputBuffer.put(yuv);
                                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, yuv.length, pts, 0);
                                    // A non-blocking drain after each frame keeps output buffers
                                    // from piling up and stalling input.
                                    drainEncoder(false, info);
                                }
                                generateIndex += 1;
                            } else {
                                DDLog.e("input buffer not available");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the whole loop and the thread; finish still joins and
                    // releases afterwards.
                    DDLog.w("编码错误:" + ex.getMessage());
                }


            }

        });
        encodeThread.start();

    }

    /**
     * Pulls encoded buffers with a zero timeout. Without end of stream it returns at the first
     * empty poll; with it, it polls until a buffer carrying the end flag appears. The first format
     * change adds the track and starts the muxer; a second one throws, which the catch below logs
     * and which ends this drain.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {

        try {
            ByteBuffer[] buffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                buffers = mediaCodec.getOutputBuffers();
            }
            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat format = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(format);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer outputBuffer;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = buffers[encoderStatus];
                    } else {
                        outputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    // Codec configuration data comes to the muxer inside the output format given
                    // to addTrack, so it is zeroed here and not written as a sample.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }
                    // The buffer's position and limit are narrowed to the sample's range before
                    // writing.
                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                        ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            // A failed write is logged and skipped, and the buffer is still
                            // released below.
                            mediaMuxer.writeSampleData(mTrackIndex, outputBuffer, bufferInfo);
                        } catch (Exception ex) {
                            DDLog.e("编码错误2:" + ex.getMessage());
                            Log.e(TAG, "Too many frames");
                        }
                    }
                    // Every dequeued buffer goes back to the codec, written or not; false because
                    // nothing renders to a surface.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;      // out of while
                    }
                }
            }
        } catch (Exception ex) {
            DDLog.e("编码错误1:" + ex.getMessage());
        }

    }


    /**
     * 停止录制
     */
    public void finish() {
        // Acts only while running. The end flag makes the encode loop queue end of stream and
        // drain what the codec still holds, and the join keeps the codec from being stopped while
        // that thread still uses it. Frames left in the queue are not encoded.
        if (isRunning) {
            isEnd = true;
            try {
                DDLog.e("stop encode");
                encodeThread.join();
            } catch (Exception ex) {
            }

            /**
             * 释放编码器
             */
            DDLog.e("释放编码器");
            if (mediaCodec != null) {
                try {
                    DDLog.e("释放编码器0");
                    // On one device model matched by Build.MODEL, stop and release are skipped,
                    // though the reference is still dropped.
                    if (!"Redmi Note 8".equals(Build.MODEL)) {
                        DDLog.e("释放编码器0.5");
                        mediaCodec.stop();
                        DDLog.e("释放编码器1");
                        mediaCodec.release();
                    }
                    DDLog.e("释放编码器2");
                    // Dropped even when stop or release was skipped, so the next startRecord
                    // creates a fresh codec.
                    mediaCodec = null;
                } catch (Exception ex) {
                    DDLog.e("释放编码器错误1:" + ex.getMessage());
                }

            }

            /***
             *
             * 释放混合器
             */
            DDLog.e("释放混合器");
            if (mediaMuxer != null) {
                try {
                    // Stopping a muxer that never started throws, so a muxer that got no output
                    // format is only released.
                    if (mMuxerStarted) {
                        DDLog.e("释放混合器1");
                        mediaMuxer.stop();
                    }
                    DDLog.e("释放混合器2");
                    // Release runs whether or not the muxer started, so its file handle is freed
                    // in both cases.
                    mediaMuxer.release();
                } catch (Exception ex) {
                    DDLog.e("释放编码器错误2:" + ex.getMessage());
                }
            }

            recordTime = 0;
            Log.e(TAG, "录制结束");
        }
    }

    /**
     * Needs yuvConverter from init. Copies the bitmap's pixels into a byte array and converts them
     * into a width*height*3/2 buffer in the current format; a format outside these four leaves the
     * buffer zeroed, and any exception returns null.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            int bytes = bitmap.getByteCount();
            ByteBuffer buf = ByteBuffer.allocate(bytes);
            bitmap.copyPixelsToBuffer(buf);
            byte[] rgb = buf.array();
            byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat) {
                case NV12:
                    yuvConverter.rgbToNV12(rgb, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(rgb, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(rgb, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(rgb, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
            }
            return yuv;
        } catch (Exception ex) {
        }
        return null;
    }


    /**
     * Maps the format to the scaler's type code: YUV420 to 0, NV21 to 1, NV12 to 2, YV12 to 3, and
     * any other format falls back to 0.
     */
    private int getYuvType() {
        int type = 0;
        switch (GlobalState.supportFormat) {
            case NV12:
                type = 2;
                break;
            case NV21:
                type = 1;
                break;
            case YUV420:
                type = 0;
                break;
            case YV12:
                type = 3;
                break;
            default:
                break;
        }
        return type;
    }


    /**
     * Returns the last whole second sent to the listener, which stays at zero before the first
     * report and after finish.
     */
    @Override
    public int getRecordTime() {
        return recordTime;
    }
}
