/*
 * JNI library "ffmpeg" of com.drasano.ffmpeg.NativePlayer: plays a video stream (rtsp) with
 * FFmpeg's libavformat/libavcodec and hands every decoded frame to NativePlayer.onYuvCallback as
 * I420 planes, and converts between the YUV layouts and Bitmaps the app uses (libswscale).
 * Bitmaps are read and written through their Java methods (getWidth, getHeight, getPixels,
 * setPixels), so no libjnigraphics is needed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <pthread.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

/* Android's int colour 0xAARRGGBB in native byte order */
#define PIX_FMT_ANDROID AV_PIX_FMT_RGB32

static volatile int stop_requested = 0;
static jobject surface_ref = NULL;
static pthread_mutex_t surface_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* One conversion (format and/or size) with libswscale. */
static int convert(const uint8_t *const src[], const int src_stride[], enum AVPixelFormat src_fmt, int sw, int sh,
                   uint8_t *const dst[], const int dst_stride[], enum AVPixelFormat dst_fmt, int dw, int dh) {
    struct SwsContext *sws = sws_getContext(sw, sh, src_fmt, dw, dh, dst_fmt, SWS_BILINEAR, NULL, NULL, NULL);
    if (sws == NULL) {
        return -1;
    }
    sws_scale(sws, src, src_stride, 0, sh, dst, dst_stride);
    sws_freeContext(sws);
    return 0;
}

static void bitmap_size(JNIEnv *env, jobject bitmap, int *width, int *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, cls);
}

/* Bitmap.setPixels(colors, 0, width, 0, 0, width, height) */
static void set_pixels(JNIEnv *env, jobject bitmap, const uint32_t *colors, int width, int height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, (const jint *) colors);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
}

/* Bitmap.getPixels(colors, 0, width, 0, 0, width, height) */
static void get_pixels(JNIEnv *env, jobject bitmap, uint32_t *colors, int width, int height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    (*env)->GetIntArrayRegion(env, array, 0, width * height, (jint *) colors);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
}

static int interrupt_cb(void *opaque) {
    return stop_requested;
}

/* Opens the input and the decoder of its video stream; with_interrupt lets stop() abort it. */
static int open_video(const char *path, int with_interrupt, AVFormatContext **fmt_out, AVCodecContext **dec_out,
                      int *index_out) {
    AVFormatContext *fmt = avformat_alloc_context();
    AVCodecContext *dec = NULL;
    AVDictionary *opts = NULL;
    const AVCodec *codec = NULL;
    int ret, index;

    if (with_interrupt) {
        fmt->interrupt_callback.callback = interrupt_cb;
    }
    /* socket I/O timeout (rtsp, http) in microseconds, so a vanished camera ends the stream */
    av_dict_set(&opts, "timeout", "5000000", 0);
    ret = avformat_open_input(&fmt, path, NULL, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        return ret;
    }
    if ((ret = avformat_find_stream_info(fmt, NULL)) < 0
        || (ret = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0) {
        avformat_close_input(&fmt);
        return ret;
    }
    index = ret;
    /* only the video stream's packets are read */
    for (unsigned int i = 0; i < fmt->nb_streams; i++) {
        if ((int) i != index) {
            fmt->streams[i]->discard = AVDISCARD_ALL;
        }
    }
    dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, fmt->streams[index]->codecpar);
    if ((ret = avcodec_open2(dec, codec, NULL)) < 0) {
        avcodec_free_context(&dec);
        avformat_close_input(&fmt);
        return ret;
    }
    *fmt_out = fmt;
    *dec_out = dec;
    *index_out = index;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass clazz) {
    return avformat_network_init();
}

JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_stop(JNIEnv *env, jclass clazz) {
    stop_requested = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_setSurface(JNIEnv *env, jclass clazz, jobject surface) {
    pthread_mutex_lock(&surface_lock);
    if (surface_ref != NULL) {
        (*env)->DeleteGlobalRef(env, surface_ref);
    }
    surface_ref = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&surface_lock);
}

struct player {
    jclass clazz;
    jmethodID on_yuv;
    uint8_t *i420;
    uint32_t *colors;
    int width, height;
    jobject bitmap;     /* global ref, frame-sized, for the surface */
};

/* Draws the frame (ARGB) scaled onto the whole surface through its Canvas. */
static void draw_on_surface(JNIEnv *env, struct player *p, jobject surface) {
    if (p->bitmap == NULL) {
        jclass config_cls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject argb = (*env)->GetStaticObjectField(env, config_cls,
                (*env)->GetStaticFieldID(env, config_cls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jclass bitmap_cls = (*env)->FindClass(env, "android/graphics/Bitmap");
        jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmap_cls,
                (*env)->GetStaticMethodID(env, bitmap_cls, "createBitmap",
                                          "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
                p->width, p->height, argb);
        p->bitmap = (*env)->NewGlobalRef(env, bitmap);
        (*env)->DeleteLocalRef(env, bitmap);
        (*env)->DeleteLocalRef(env, bitmap_cls);
        (*env)->DeleteLocalRef(env, argb);
        (*env)->DeleteLocalRef(env, config_cls);
    }
    set_pixels(env, p->bitmap, p->colors, p->width, p->height);

    jclass surface_cls = (*env)->GetObjectClass(env, surface);
    jobject canvas = (*env)->CallObjectMethod(env, surface,
            (*env)->GetMethodID(env, surface_cls, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"),
            NULL);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass canvas_cls = (*env)->GetObjectClass(env, canvas);
    jclass rect_cls = (*env)->FindClass(env, "android/graphics/Rect");
    int cw = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvas_cls, "getWidth", "()I"));
    int ch = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvas_cls, "getHeight", "()I"));
    jobject dst = (*env)->NewObject(env, rect_cls, (*env)->GetMethodID(env, rect_cls, "<init>", "(IIII)V"), 0, 0, cw, ch);
    (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, canvas_cls, "drawBitmap",
            "(Landroid/graphics/Bitmap;Landroid/graphics/Rect;Landroid/graphics/Rect;Landroid/graphics/Paint;)V"),
            p->bitmap, NULL, dst, NULL);
    (*env)->CallVoidMethod(env, surface, (*env)->GetMethodID(env, surface_cls, "unlockCanvasAndPost",
            "(Landroid/graphics/Canvas;)V"), canvas);
    (*env)->DeleteLocalRef(env, dst);
    (*env)->DeleteLocalRef(env, rect_cls);
    (*env)->DeleteLocalRef(env, canvas_cls);
    (*env)->DeleteLocalRef(env, canvas);
    (*env)->DeleteLocalRef(env, surface_cls);
}

/* Copies the I420 planes into new Java arrays and calls onYuvCallback(y, u, v, width, height). */
static void call_on_yuv(JNIEnv *env, jclass clazz, jmethodID on_yuv, uint8_t *const planes[], int width, int height) {
    int y_size = width * height;
    jbyteArray y = (*env)->NewByteArray(env, y_size);
    jbyteArray u = (*env)->NewByteArray(env, y_size / 4);
    jbyteArray v = (*env)->NewByteArray(env, y_size / 4);
    (*env)->SetByteArrayRegion(env, y, 0, y_size, (const jbyte *) planes[0]);
    (*env)->SetByteArrayRegion(env, u, 0, y_size / 4, (const jbyte *) planes[1]);
    (*env)->SetByteArrayRegion(env, v, 0, y_size / 4, (const jbyte *) planes[2]);
    (*env)->CallStaticVoidMethod(env, clazz, on_yuv, y, u, v, width, height);
    (*env)->DeleteLocalRef(env, y);
    (*env)->DeleteLocalRef(env, u);
    (*env)->DeleteLocalRef(env, v);
}

/* Converts a decoded frame to I420 (even size), passes it to onYuvCallback and to the surface. */
static void deliver_frame(JNIEnv *env, struct player *p, AVFrame *frame) {
    int width = frame->width & ~1;
    int height = frame->height & ~1;
    int y_size = width * height;

    if (width != p->width || height != p->height) {
        free(p->i420);
        free(p->colors);
        p->i420 = malloc(y_size * 3 / 2);
        p->colors = malloc(y_size * 4);
        p->width = width;
        p->height = height;
        if (p->bitmap != NULL) {
            (*env)->DeleteGlobalRef(env, p->bitmap);
            p->bitmap = NULL;
        }
    }
    uint8_t *planes[4] = {p->i420, p->i420 + y_size, p->i420 + y_size * 5 / 4, NULL};
    int strides[4] = {width, width / 2, width / 2, 0};
    convert((const uint8_t *const *) frame->data, frame->linesize, frame->format, frame->width, frame->height,
            planes, strides, AV_PIX_FMT_YUV420P, width, height);

    call_on_yuv(env, p->clazz, p->on_yuv, planes, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }

    pthread_mutex_lock(&surface_lock);
    jobject surface = surface_ref != NULL ? (*env)->NewLocalRef(env, surface_ref) : NULL;
    pthread_mutex_unlock(&surface_lock);
    if (surface != NULL) {
        uint8_t *rgb[4] = {(uint8_t *) p->colors, NULL, NULL, NULL};
        int rgb_stride[4] = {width * 4, 0, 0, 0};
        convert((const uint8_t *const *) planes, strides, AV_PIX_FMT_YUV420P, width, height,
                rgb, rgb_stride, PIX_FMT_ANDROID, width, height);
        draw_on_surface(env, p, surface);
        (*env)->DeleteLocalRef(env, surface);
    }
}

/* Sends one packet (NULL drains the decoder) and delivers the frames it gives. */
static void decode_packet(JNIEnv *env, struct player *p, AVCodecContext *dec, AVPacket *pkt, AVFrame *frame) {
    /* a damaged packet (lost rtsp data) is skipped, the stream goes on */
    if (avcodec_send_packet(dec, pkt) < 0) {
        return;
    }
    while (!(*env)->ExceptionCheck(env) && avcodec_receive_frame(dec, frame) >= 0) {
        deliver_frame(env, p, frame);
        av_frame_unref(frame);
    }
}

/*
 * Blocks while the stream plays. Returns 0 when it ended or stop() was called, a negative FFmpeg
 * error when it could not be opened or read. A Java exception thrown by the callback ends it and
 * is left pending for the caller.
 */
JNIEXPORT jint JNICALL Java_com_drasano_ffmpeg_NativePlayer_play(JNIEnv *env, jclass clazz, jstring jpath) {
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    struct player p = {0};
    int ret, video_index;

    stop_requested = 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    ret = open_video(path, 1, &fmt, &dec, &video_index);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ret < 0) {
        return stop_requested ? 0 : ret;
    }

    p.clazz = clazz;
    p.on_yuv = (*env)->GetStaticMethodID(env, clazz, "onYuvCallback", "([B[B[BII)V");
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    while (!stop_requested && !(*env)->ExceptionCheck(env)) {
        ret = av_read_frame(fmt, pkt);
        if (ret < 0) {
            if (ret == AVERROR_EOF) {
                decode_packet(env, &p, dec, NULL, frame);
            }
            break;
        }
        if (pkt->stream_index == video_index) {
            decode_packet(env, &p, dec, pkt, frame);
        }
        av_packet_unref(pkt);
    }

    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    free(p.i420);
    free(p.colors);
    if (p.bitmap != NULL) {
        (*env)->DeleteGlobalRef(env, p.bitmap);
    }
    return (stop_requested || ret >= 0 || ret == AVERROR_EOF) ? 0 : ret;
}

/* Decodes the image file at path (JPEG) into bitmap, scaled to its size. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_decodeJpeg(JNIEnv *env, jclass clazz, jstring jpath, jobject bitmap) {
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    int video_index;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int ret = open_video(path, 0, &fmt, &dec, &video_index);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ret < 0) {
        return;
    }
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int got = 0;
    while (!got && av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == video_index && avcodec_send_packet(dec, pkt) >= 0 && avcodec_receive_frame(dec, frame) >= 0) {
            got = 1;
        }
        av_packet_unref(pkt);
    }
    if (!got && avcodec_send_packet(dec, NULL) >= 0 && avcodec_receive_frame(dec, frame) >= 0) {
        got = 1;
    }
    if (got) {
        int width, height;
        bitmap_size(env, bitmap, &width, &height);
        uint32_t *colors = malloc((size_t) width * height * 4);
        uint8_t *rgb[4] = {(uint8_t *) colors, NULL, NULL, NULL};
        int rgb_stride[4] = {width * 4, 0, 0, 0};
        convert((const uint8_t *const *) frame->data, frame->linesize, frame->format, frame->width, frame->height,
                rgb, rgb_stride, PIX_FMT_ANDROID, width, height);
        set_pixels(env, bitmap, colors, width, height);
        free(colors);
    }
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
}

/* ---- conversions ---- */

/* src in pixel format fmt (planes at the given offsets, with the given strides; a 0 stride means no
 * plane) into the I420 planes y, u, v. */
static void to_i420_planes(JNIEnv *env, jbyteArray src_array, enum AVPixelFormat fmt, int width, int height,
        const int offsets[3], const int src_strides[4], jbyteArray y, jbyteArray u, jbyteArray v) {
    jbyte *src = (*env)->GetByteArrayElements(env, src_array, NULL);
    jbyte *dy = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *du = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *dv = (*env)->GetByteArrayElements(env, v, NULL);
    const uint8_t *src_planes[4] = {NULL, NULL, NULL, NULL};
    for (int i = 0; i < 3; i++) {
        if (src_strides[i]) {
            src_planes[i] = (uint8_t *) src + offsets[i];
        }
    }
    uint8_t *planes[4] = {(uint8_t *) dy, (uint8_t *) du, (uint8_t *) dv, NULL};
    int strides[4] = {width, width / 2, width / 2, 0};
    convert(src_planes, src_strides, fmt, width, height, planes, strides, AV_PIX_FMT_YUV420P, width, height);
    (*env)->ReleaseByteArrayElements(env, v, dv, 0);
    (*env)->ReleaseByteArrayElements(env, u, du, 0);
    (*env)->ReleaseByteArrayElements(env, y, dy, 0);
    (*env)->ReleaseByteArrayElements(env, src_array, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_nv21ToI420(JNIEnv *env, jclass clazz, jbyteArray nv21,
        jint width, jint height, jbyteArray y, jbyteArray u, jbyteArray v) {
    const int offsets[3] = {0, width * height, 0};
    const int strides[4] = {width, width, 0, 0};
    to_i420_planes(env, nv21, AV_PIX_FMT_NV21, width, height, offsets, strides, y, u, v);
}

/* Packed YUYV (Y0 U Y1 V) to I420 planes. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_yuyvToI420(JNIEnv *env, jclass clazz, jbyteArray yuyv,
        jint width, jint height, jbyteArray y, jbyteArray u, jbyteArray v) {
    const int offsets[3] = {0, 0, 0};
    const int strides[4] = {width * 2, 0, 0, 0};
    to_i420_planes(env, yuyv, AV_PIX_FMT_YUYV422, width, height, offsets, strides, y, u, v);
}

/* Planar 4:2:2 (Y, then U and V of width/2 x height each) to I420 planes. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_yuv422ToI420(JNIEnv *env, jclass clazz, jbyteArray yuv422,
        jint width, jint height, jbyteArray y, jbyteArray u, jbyteArray v) {
    const int offsets[3] = {0, width * height, width * height * 3 / 2};
    const int strides[4] = {width, width / 2, width / 2, 0};
    to_i420_planes(env, yuv422, AV_PIX_FMT_YUV422P, width, height, offsets, strides, y, u, v);
}

/* One I420 buffer (Y, U, V) into outBitmap's pixels. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToBitmap(JNIEnv *env, jclass clazz, jbyteArray i420,
        jint width, jint height, jobject bitmap) {
    uint32_t *colors = malloc((size_t) width * height * 4);
    jbyte *src = (*env)->GetByteArrayElements(env, i420, NULL);
    const uint8_t *src_planes[4] = {(uint8_t *) src, (uint8_t *) src + width * height,
                                    (uint8_t *) src + width * height * 5 / 4, NULL};
    int src_strides[4] = {width, width / 2, width / 2, 0};
    uint8_t *rgb[4] = {(uint8_t *) colors, NULL, NULL, NULL};
    int rgb_stride[4] = {width * 4, 0, 0, 0};
    convert(src_planes, src_strides, AV_PIX_FMT_YUV420P, width, height, rgb, rgb_stride, PIX_FMT_ANDROID, width, height);
    (*env)->ReleaseByteArrayElements(env, i420, src, JNI_ABORT);
    set_pixels(env, bitmap, colors, width, height);
    free(colors);
}

/* The bitmap's pixels as an I420 frame of width x height, handed to onYuvCallback. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_bitmapToI420(JNIEnv *env, jclass clazz, jobject bitmap,
        jint width, jint height) {
    int bw, bh;
    int y_size = width * height;
    bitmap_size(env, bitmap, &bw, &bh);
    uint32_t *colors = malloc((size_t) bw * bh * 4);
    uint8_t *i420 = malloc(y_size * 3 / 2);
    get_pixels(env, bitmap, colors, bw, bh);
    const uint8_t *rgb[4] = {(uint8_t *) colors, NULL, NULL, NULL};
    int rgb_stride[4] = {bw * 4, 0, 0, 0};
    uint8_t *planes[4] = {i420, i420 + y_size, i420 + y_size * 5 / 4, NULL};
    int strides[4] = {width, width / 2, width / 2, 0};
    convert(rgb, rgb_stride, PIX_FMT_ANDROID, bw, bh, planes, strides, AV_PIX_FMT_YUV420P, width, height);
    free(colors);
    call_on_yuv(env, clazz, (*env)->GetStaticMethodID(env, clazz, "onYuvCallback", "([B[B[BII)V"), planes, width, height);
    free(i420);
}

/* I420 planes to RGBA bytes (4 per pixel). */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_i420ToRgba(JNIEnv *env, jclass clazz, jbyteArray y,
        jbyteArray u, jbyteArray v, jbyteArray rgba, jint width, jint height) {
    jbyte *sy = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *su = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *sv = (*env)->GetByteArrayElements(env, v, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, rgba, NULL);
    const uint8_t *src_planes[4] = {(uint8_t *) sy, (uint8_t *) su, (uint8_t *) sv, NULL};
    int src_strides[4] = {width, width / 2, width / 2, 0};
    uint8_t *rgb[4] = {(uint8_t *) dst, NULL, NULL, NULL};
    int rgb_stride[4] = {width * 4, 0, 0, 0};
    convert(src_planes, src_strides, AV_PIX_FMT_YUV420P, width, height, rgb, rgb_stride, AV_PIX_FMT_RGBA, width, height);
    (*env)->ReleaseByteArrayElements(env, rgba, dst, 0);
    (*env)->ReleaseByteArrayElements(env, v, sv, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, u, su, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, y, sy, JNI_ABORT);
}

/* I420 planes of srcWidth x srcHeight scaled into one I420 buffer of outWidth x outHeight. */
JNIEXPORT void JNICALL Java_com_drasano_ffmpeg_NativePlayer_scaleYUV420(JNIEnv *env, jclass clazz, jbyteArray y,
        jbyteArray u, jbyteArray v, jint src_width, jint src_height, jbyteArray out, jint out_width, jint out_height) {
    jbyte *sy = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *su = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *sv = (*env)->GetByteArrayElements(env, v, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int out_size = out_width * out_height;
    const uint8_t *src_planes[4] = {(uint8_t *) sy, (uint8_t *) su, (uint8_t *) sv, NULL};
    int src_strides[4] = {src_width, src_width / 2, src_width / 2, 0};
    uint8_t *planes[4] = {(uint8_t *) dst, (uint8_t *) dst + out_size, (uint8_t *) dst + out_size * 5 / 4, NULL};
    int strides[4] = {out_width, out_width / 2, out_width / 2, 0};
    convert(src_planes, src_strides, AV_PIX_FMT_YUV420P, src_width, src_height,
            planes, strides, AV_PIX_FMT_YUV420P, out_width, out_height);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    (*env)->ReleaseByteArrayElements(env, v, sv, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, u, su, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, y, sy, JNI_ABORT);
}
