/*
 * Records frames from the native decoder into an H.264 MP4 file using MediaCodec and MediaMuxer.
 * startRecord configures the codec and muxer, then starts two threads: a producer that every 40 ms
 * takes a decoded frame, repacks its three planes into the codec's YUV layout and adds it to a
 * queue, and an encoder loop that feeds queued frames to the codec and writes its output to the
 * muxer through drainEncoder. The volatile flags isRecord, isRunning and isEnd coordinate the
 * threads. stop clears the producer flag, and finish makes the encoder send end of stream, waits
 * for it, and then stops and releases both objects.
 */
package com.tortenia.ffmpegLib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import com.torrelin.baselib.utils.DDLog;

public class Mp4Muxer1 {

    private final String TAG = "ddlog";
    private final String FORMAT = "video/avc";
    private MediaCodec mediaCodec;
    /**
     * These values are passed as KEY_COLOR_FORMAT, so they are read as MediaCodecInfo color format
     * codes, and the producer switch picks the byte layout from them.
     */
    private final int FORMAT_NV12 = 21;
    private final int FORMAT_NV21 = 39;
    private final int FORMAT_YV12 = 20;
    private final int FORMAT_YUV420P = 19;
    /**
     * Controls the encode loop; set by encode and cleared by the encode thread once it queues end
     * of stream.
     */
    private volatile boolean isRunning;
    private MediaMuxer mediaMuxer;
    /**
     * Holds the frame most recently polled by the encode thread; only that thread uses it.
     */
    private byte[] data;
    private int mTrackIndex;
    /**
     * Set by finish to make the encode loop queue an end-of-stream buffer instead of waiting for
     * more frames.
     */
    private volatile boolean isEnd=false;
    private final int FPS = 14;
    /**
     * Timeout in microseconds for dequeueInputBuffer; 1500 is 1.5 ms.
     */
    final int TIMEOUT_USEC = 1500;
    /**
     * True once the first output format has added a track and started the muxer; samples may be
     * written only after that, and finish calls mediaMuxer.stop only when it is set.
     */
    private boolean mMuxerStarted;
    private int colorFormat = FORMAT_NV12;
    private Thread encodeThread;

    /**
     * Hands frames from the producer thread to the encode thread; the LinkedBlockingQueue lets
     * both threads use it without extra locking.
     */
    private volatile Queue<byte[]> yuvData = new LinkedBlockingQueue<byte[]>();
    private volatile boolean isRecord = false;
    /**
     * Makes the planar branch write its frame to a file just once per instance.
     */
    private boolean isGet = false;

    /**
     * 初始化 MediaCoder
     * @param path 保存路径
     * @param w 视频宽
     * @param h 视频高
     * @throws Exception
     */
    private void init(String path, int w, int h) throws Exception {
        DDLog.i("录像分辨率:"+w+"x"+h);
        // Odd sizes are rounded down to even, since 4:2:0 chroma halves each side; for example,
        // 641x481 becomes 640x480.
        if ((w & 1) == 1) {
            w--;
        }
        if ((h & 1) == 1) {
            h--;
        }
        // Throws if the device has no encoder for this type, and then neither the muxer nor the
        // threads are created.
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        if (colorFormat == -1) {
            throw new Exception();
        }
        // Creating the muxer opens or creates the output file at path.
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        DDLog.i("init 1");
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, w, h);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The bit rate is three bits per pixel per second; at 640x480 that is 921600 bit/s.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 3);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        DDLog.i("init 2:"+mediaFormat);
        // The codec must be configured and started before the encode thread asks it for input
        // buffers.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        DDLog.i("init 3");
        Log.e(TAG, "init finish");
    }

    /**
     * The steps run in order: init builds the codec, encode starts the consumer, and start starts
     * the producer; if init throws, no thread is started.
     */
    public void startRecord(String path, int w, int h) throws Exception{
        // A new recording on this instance starts with a new muxer and no end flag.
        mMuxerStarted = false;
        isEnd = false;
        init(path, w, h);
        encode();
        start();
    }

    /**
     * 添加要录制的数据
     */
    public synchronized void start() {
        // Set before the thread starts, so a stop right after startRecord ends it.
        isRecord = true;
        // The producer thread ends when isRecord is cleared, when any exception occurs, or when
        // the color format has no case in the switch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecord) {
                        // A 40 ms pause caps the producer at about 25 frames per second, whatever
                        // the FPS value given to the codec.
                        Thread.sleep(40);
                        // The frame's data array is read as three planes (Y, U, V), with U and V
                        // each a quarter the size of Y.
                        ffDecodeFrame decodeFrame = ffmpegWrapper.getInstance().naGetDecodeFrame();
                        DDLog.i("decodeFrame:"+decodeFrame.format);

                        //如果要个格式的 目前保存测试文件
                        int Y = decodeFrame.width * decodeFrame.height;
                        // Each chroma plane is a quarter of Y; at 640x480, Y is 307200 bytes, U
                        // and V are 76800 each, and the buffer is 460800 bytes, or 1.5 bytes per
                        // pixel.
                        int U = decodeFrame.width * decodeFrame.height/4;
                        int V = decodeFrame.width * decodeFrame.height/4;
                        byte[] YUV420Data = new byte[Y+U+V];
                        // The frame takes the layout of the color format the codec was
                        // configured with: 21 (the default) interleaves U and V after Y, 19 writes
                        // planar Y, then U, then V.
                        switch (colorFormat){
                            case FORMAT_NV12:{
                                System.arraycopy(decodeFrame.data[0], 0, YUV420Data, 0, Y);
                                // Each chroma pair goes after the luma plane, U first; for i = 0,
                                // U lands at Y and V at Y+1, and for i = 1 at Y+2 and Y+3.
                                for (int i = 0; i < U; i++) {
                                    YUV420Data[Y + i * 2] = decodeFrame.data[1][i];
                                    YUV420Data[Y + i * 2 + 1] = decodeFrame.data[2][i];
                                }
                                break;
                            }
                            case FORMAT_YV12:{
                                break;
                            }
                            case FORMAT_YUV420P:{
                                System.arraycopy(decodeFrame.data[0], 0, YUV420Data, 0, Y);
                                System.arraycopy(decodeFrame.data[1], 0, YUV420Data, Y, U);
                                System.arraycopy(decodeFrame.data[2], 0, YUV420Data, Y + U, V);
                                // The first planar frame is written raw to a file in external
                                // storage; any write error is ignored, and the flag is set anyway.
                                if(!isGet){
                                    try {
                                        FileOutputStream fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "hello1991.yuv");
                                        fileOutputStream.write(YUV420Data);
                                        fileOutputStream.close();
                                        DDLog.i("保存完成");
                                    }catch (Exception e){

                                    }
                                    isGet = true;
                                }
                                break;
                            }
                            // Any other format value returns from run, which ends the producer
                            // thread, and nothing more is queued.
                            default:{
                                return;
                            }
                        }
                        // The queue has no bound, so frames build up when the encoder falls
                        // behind.
                        yuvData.add(YUV420Data);
                    }
                }catch (Exception e){
                    DDLog.e("添加出错："+e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 停止录制，保存文件
     */
    public void stop() {
        // Clearing isRecord ends the producer at its next loop check; finish then waits only for
        // the encode thread.
        isRecord = false;
        finish();
    }

    /**
     * 编码
     */
    public void encode() {
        // Set before the thread starts, so a stop right after startRecord finds it running.
        isRunning = true;
        // The encode thread takes the codec and muxer from init, so encode must follow init; the
        // codec and muxer are released only by finish.
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                long count = 0;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer[] inputBuffers = null;
                // On API 21 and below, input buffers come from the array fetched once here; on
                // newer versions they are requested per index.
                if (Build.VERSION.SDK_INT <= 21) {
                    inputBuffers = mediaCodec.getInputBuffers();
                }

                long startMs = System.currentTimeMillis();
                long ptsUsec = 0;
                // When the queue is empty and isEnd is not set, the loop goes round again at once
                // without blocking.
                while (isRunning) {
                    int inputBufferId = -1;
                    // Once finish sets the end flag, end of stream is queued even with no frame.
                    if (yuvData.size() > 0 || isEnd) {
                        // Only the encode thread removes from the queue, so after the size check
                        // poll finds an element, or null when only the end flag is set.
                        data = yuvData.poll();
                        if (data != null || isEnd) {
                            inputBufferId = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferId >= 0) {
                                long nowMs = System.currentTimeMillis();
                                // Timestamps follow wall time: each frame adds the microseconds
                                // since the previous input, so a 40 ms gap adds 40000 to ptsUsec.
                                ptsUsec += (nowMs - startMs) * 1000;
                                startMs = nowMs;
                                if (isEnd) {
                                    // The end-of-stream buffer carries no data, only the flag, so
                                    // the codec can flush the frames it still holds.
                                    mediaCodec.queueInputBuffer(inputBufferId, 0, 0, ptsUsec,
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    // Clearing isRunning here ends the loop once this pass
                                    // finishes, and the drain with true keeps reading output until
                                    // end of stream comes back.
                                    isRunning = false;
                                    drainEncoder(true, bufferInfo);
                                } else {

                                    ByteBuffer inputBuffer = null;
                                    if (Build.VERSION.SDK_INT <= 21) {
                                        inputBuffer = inputBuffers[inputBufferId];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputBufferId);
                                    }
                                    // clear resets position and limit, so put writes the frame
                                    // from offset 0; a frame larger than the buffer makes put
                                    // throw, and the exception ends the thread.
                                    inputBuffer.clear();
                                    inputBuffer.put(data);
                                    mediaCodec.queueInputBuffer(inputBufferId, 0, data.length, ptsUsec, 0);
                                    drainEncoder(false, bufferInfo);
                                }
                                count++;
                            } else {
                                DDLog.e("input buffer not available");
                            }
                        }
                    }
                }
                }catch (Exception e){
                    DDLog.w("编码错误:"+e.getMessage());
                }
            }
        });
        encodeThread.start();
    }

    public void finish() {
        // Only acts while encoding runs. The end flag makes the encode loop queue end of stream,
        // drain the codec and end, and the join waits for it before the codec is stopped.
        if (isRunning) {
            isEnd = true;
            try {
                // join blocks until the encode thread has queued end of stream and drained the
                // codec, or has stopped on an exception.
                encodeThread.join();
            } catch (Exception e) {
            }
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaMuxer != null){
                try{
                    // MediaMuxer.stop throws if start was never called, which happens when no
                    // output format arrived; the muxer is released either way.
                    if(mMuxerStarted) {
                        mediaMuxer.stop();
                    }
                    mediaMuxer.release();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "record finish");
        }
    }

    /**
     * When endOfStream is false, this returns as soon as no output is ready; when true, it keeps
     * polling until the end-of-stream flag comes out. Any exception is logged and ends the drain.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
        ByteBuffer[] encoderOutputBuffers = null;
        if (Build.VERSION.SDK_INT <= 21) {
            encoderOutputBuffers = mediaCodec.getOutputBuffers();
        }

        while (true) {
            // Each call waits up to 10000 microseconds (10 ms) for an output buffer.
            int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    Log.e(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only one format change is accepted: the second throws, which the outer catch
                // logs, ending this drain.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                // The track must be added before start, because the muxer takes no new tracks
                // after it has started.
                mTrackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encoderOutputBuffer = null;
                if (Build.VERSION.SDK_INT <= 21) {
                    encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                } else {
                    encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                }
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                // Codec-config data (SPS/PPS) is already in the output format given to addTrack,
                // so its size is set to zero and it is not written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Position and limit bound the buffer to exactly the encoded bytes described
                    // by bufferInfo.
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    try {
                        mediaMuxer.writeSampleData(mTrackIndex, encoderOutputBuffer, bufferInfo);
                    } catch (Exception e) {
                        Log.e(TAG, "Too many frames");
                    }
                }
                // Each output buffer goes back to the codec, whether written or not, so the codec
                // does not run out of output slots.
                mediaCodec.releaseOutputBuffer(encoderStatus, false);
                // An end-of-stream flag ends the drain in both modes; only the log text differs.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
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
    }catch (Exception e){
        Log.e(TAG, ""+e.getMessage());
        }
    }

    /**
     * 获取 AVC 编码器支持的颜色格式
     * @return 颜色格式列表
     */
    public int[] getColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop stops at the first encoder that lists video/avc among its supported types.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals(FORMAT))
                    found = true;
            }
            if (!found) {
                continue;
            }
            codecInfo = info;
        }
        // The color formats come from that encoder's capabilities for video/avc, as MediaCodecInfo
        // color format codes.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(FORMAT);
        return capabilities.colorFormats;
    }
}
