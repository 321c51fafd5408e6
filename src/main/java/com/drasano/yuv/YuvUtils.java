package com.drasano.yuv;

/**
 * Converts the RGBA bytes of a Bitmap (copyPixelsToBuffer, 4 bytes per pixel) into the 4:2:0
 * layouts an encoder takes. Y uses BT.601 video range; each U and V sample is the mean of a
 * 2x2 pixel block.
 */
public class YuvUtils {

    public void rgbToI420(byte[] rgba, int width, int height, byte[] yuv) {
        int frameSize = width * height;
        convert(rgba, width, height, yuv, frameSize, frameSize + frameSize / 4, 1);
    }

    public void rgbToYV12(byte[] rgba, int width, int height, byte[] yuv) {
        int frameSize = width * height;
        convert(rgba, width, height, yuv, frameSize + frameSize / 4, frameSize, 1);
    }

    public void rgbToNV12(byte[] rgba, int width, int height, byte[] yuv) {
        int frameSize = width * height;
        convert(rgba, width, height, yuv, frameSize, frameSize + 1, 2);
    }

    public void rgbToNV21(byte[] rgba, int width, int height, byte[] yuv) {
        int frameSize = width * height;
        convert(rgba, width, height, yuv, frameSize + 1, frameSize, 2);
    }

    /**
     * Writes the Y plane at 0, and the chroma samples from uOffset and vOffset, step bytes apart
     * (1 for planar, 2 for interleaved).
     */
    private void convert(byte[] rgba, int width, int height, byte[] yuv, int uOffset, int vOffset, int step) {
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * width + i) * 4;
                int r = rgba[p] & 0xff;
                int g = rgba[p + 1] & 0xff;
                int b = rgba[p + 2] & 0xff;
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        int chromaWidth = width / 2;
        for (int j = 0; j < height / 2; j++) {
            for (int i = 0; i < chromaWidth; i++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int p = ((j * 2 + k / 2) * width + i * 2 + k % 2) * 4;
                    r += rgba[p] & 0xff;
                    g += rgba[p + 1] & 0xff;
                    b += rgba[p + 2] & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                int index = (j * chromaWidth + i) * step;
                yuv[uOffset + index] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                yuv[vOffset + index] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
}
