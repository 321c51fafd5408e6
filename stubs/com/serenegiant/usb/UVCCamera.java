// Stand-in for the UVC camera library's UVCCamera: a USB camera opened through USBMonitor's control
// block. What it films is the host's part: the modes it reports (setSupportedSizes) and the JPEG
// pictures it streams (setJpegFiles; colour bars when none). Frames go to the frame callback on the
// camera's own thread, at the chosen size: MJPEG as JPEG data, YUYV as 2 bytes per pixel.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    // Frame formats taken by setPreviewSize (Size.getStreamType gives them).
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final int FRAME_INTERVAL_MS = 33;

    private static volatile List<Size> supportedSizes = new ArrayList<>();
    private static volatile List<File> jpegFiles = new ArrayList<>();

    // Host side: the modes the plugged-in camera reports.
    public static void setSupportedSizes(List<Size> sizes) {
        supportedSizes = new ArrayList<>(sizes);
    }

    // Host side: the pictures the camera films, streamed in turn.
    public static void setJpegFiles(List<File> files) {
        jpegFiles = new ArrayList<>(files);
    }

    private USBMonitor.UsbControlBlock ctrlBlock;
    private Size previewSize;
    private Surface previewDisplay;
    private IFrameCallback frameCallback;
    private Thread previewThread;
    private volatile boolean previewing;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock.isClosed()) {
            throw new IllegalStateException("device is closed: " + ctrlBlock.getDevice().getDeviceName());
        }
        this.ctrlBlock = ctrlBlock;
    }

    // Readable list of the modes, e.g. "640x480 MJPEG, 1280x720 MJPEG".
    public String getSupportedSize() {
        StringBuilder builder = new StringBuilder();
        for (Size size : supportedSizes) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(size);
        }
        return builder.toString();
    }

    // A new list each call; the caller may sort and prune it.
    public List<Size> getSupportedSizeList() {
        List<Size> list = new ArrayList<>();
        for (Size size : supportedSizes) {
            list.add(new Size(size.type, size.width, size.height));
        }
        return list;
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
        for (Size size : supportedSizes) {
            if (size.width == width && size.height == height && size.getStreamType() == frameFormat) {
                previewSize = new Size(size.type, width, height);
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height + " format " + frameFormat);
    }

    // Kept as the preview target; the stand-in hands frames out only through the frame callback.
    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    // The callers ask for pixelFormat 4: the stream's own bytes (MJPEG or YUYV), which is what
    // the stand-in delivers.
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewSize == null || previewing) {
            return;
        }
        previewing = true;
        final Size size = previewSize;
        final USBMonitor.UsbControlBlock block = ctrlBlock;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<byte[]> frames = makeFrames(size);
                int index = 0;
                while (previewing && !block.isClosed()) {
                    IFrameCallback callback = frameCallback;
                    if (callback != null) {
                        callback.onFrame(ByteBuffer.wrap(frames.get(index)));
                    }
                    index = (index + 1) % frames.size();
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "UVCCamera-preview");
        previewThread.start();
    }

    public synchronized void stopPreview() {
        previewing = false;
        if (previewThread != null) {
            if (previewThread != Thread.currentThread()) {
                try {
                    previewThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            previewThread = null;
        }
    }

    public void destroy() {
        stopPreview();
        frameCallback = null;
        previewDisplay = null;
        ctrlBlock = null;
    }

    /**
     * One frame per JPEG file (or one of colour bars), scaled to the size and coded in its format.
     */
    private static List<byte[]> makeFrames(Size size) {
        List<byte[]> frames = new ArrayList<>();
        for (File file : jpegFiles) {
            byte[] jpeg = readFile(file);
            Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap == null) {
                continue;
            }
            if (size.type == Size.TYPE_MJPEG && bitmap.getWidth() == size.width && bitmap.getHeight() == size.height) {
                frames.add(jpeg);
                continue;
            }
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            frames.add(encode(scale(pixels, bitmap.getWidth(), bitmap.getHeight(), size.width, size.height), size));
        }
        if (frames.isEmpty()) {
            frames.add(encode(colourBars(size.width, size.height), size));
        }
        return frames;
    }

    private static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // Nearest-neighbour scaling of ARGB pixels.
    private static int[] scale(int[] src, int srcW, int srcH, int dstW, int dstH) {
        int[] dst = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int sy = y * srcH / dstH;
            for (int x = 0; x < dstW; x++) {
                dst[y * dstW + x] = src[sy * srcW + x * srcW / dstW];
            }
        }
        return dst;
    }

    private static int[] colourBars(int width, int height) {
        int[] colours = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = colours[x * colours.length / width];
            }
        }
        return pixels;
    }

    private static byte[] encode(int[] pixels, Size size) {
        if (size.type == Size.TYPE_MJPEG) {
            Bitmap bitmap = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }
        return toYuyv(pixels, size.width, size.height);
    }

    // YUYV (Y0 U Y1 V for each pixel pair), BT.601 studio range; U and V from the pair's average.
    private static byte[] toYuyv(int[] pixels, int width, int height) {
        byte[] yuyv = new byte[width * height * 2];
        int out = 0;
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            int p0 = pixels[i];
            int p1 = pixels[i + 1];
            int r0 = (p0 >> 16) & 0xFF, g0 = (p0 >> 8) & 0xFF, b0 = p0 & 0xFF;
            int r1 = (p1 >> 16) & 0xFF, g1 = (p1 >> 8) & 0xFF, b1 = p1 & 0xFF;
            int r = (r0 + r1) / 2, g = (g0 + g1) / 2, b = (b0 + b1) / 2;
            yuyv[out++] = (byte) (((66 * r0 + 129 * g0 + 25 * b0 + 128) >> 8) + 16);
            yuyv[out++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            yuyv[out++] = (byte) (((66 * r1 + 129 * g1 + 25 * b1 + 128) >> 8) + 16);
            yuyv[out++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
        return yuyv;
    }
}
