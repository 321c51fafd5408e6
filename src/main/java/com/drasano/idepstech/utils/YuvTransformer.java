package com.drasano.idepstech.utils;

import com.torrelin.baselib.config.GlobalState;

/**
 * Converts between semi-planar and planar 4:2:0 frames. For 640x480, Y is 307200 bytes and U and V
 * are 76800 each.
 */
public class YuvTransformer {
    /**
     * NV12 to YUV420
     *
     * @param src          NV12数据
     * @param outputYData  将NV12转换后的Y数据（YUV420）
     * @param outputUData  将NV12转换后的U数据（YUV420）
     * @param outputVData  将NV12转换后的V数据（YUV420）
     * @param width         画面宽度
     * @param height        画面高度
     */
    public static void nv12ToYuv420(byte[] src, byte[] outputYData, byte[] outputUData, byte[] outputVData, int width,
                                    int height) {
        int frameSize = width * height;
        // Interleaved chroma is half the luma size; even offsets hold one channel and odd offsets
        // the other. Each output chroma array needs frameSize / 4 bytes.
        int chromaSize = frameSize >> 1;
        System.arraycopy(src, 0, outputYData, 0, frameSize);// 得到Y的YUV420，Y完全相同

        int i = 0, j = 0, k = 0;
        for (i = 0; i < chromaSize; i++) {
            if (i % 2 == 0) {
                outputUData[j++] = src[frameSize + i];// Cb (U)
            } else {
                outputVData[k++] = src[frameSize + i];// Cr (V)
            }
        }
    }

    /**
     * NV21 to YUV420
     *
     * @param src          NV21数据
     * @param outputYData  将NV21转换后的Y数据（YUV420）
     * @param outputUData  将NV21转换后的U数据（YUV420）
     * @param outputVData  将NV21转换后的V数据（YUV420）
     * @param width         画面宽度
     * @param height        画面高度
     */
    public static void nv21ToYuv420(byte[] src, byte[] outputYData, byte[] outputUData, byte[] outputVData, int width,
                                    int height) {
        int frameSize = width * height;
        int chromaSize = frameSize >> 1;
        System.arraycopy(src, 0, outputYData, 0, frameSize);// 得到Y的YUV420，Y完全相同

        int i = 0, j = 0, k = 0;
        // Same walk as NV12, but NV21 stores V first in each pair.
        for (i = 0; i < chromaSize; i++) {
            if (i % 2 == 0) {
                outputVData[j++] = src[frameSize + i];// Cr (V)
            } else {
                outputUData[k++] = src[frameSize + i];// Cb (U)
            }
        }
    }

    /***
     * seperated yuvY yuvU yuvV
     * @param yuvY   Y plane
     * @param yuvU   U plane
     * @param yuvV   V plane
     * @param width  frame width
     * @param height frame height
     * @param type   target format
     * @return the combined frame in the target format
     */
    public static byte[] yuv420To(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height, GlobalState.YUV_FORMAT type) {
        int lenY = width * height;
        int lenU = width * height / 4;
        int lenV = width * height / 4;
        // The output is 1.5 times the luma size, 460800 bytes for 640x480.
        byte[] yuv = new byte[lenY + lenU + lenV];
        System.arraycopy(yuvY, 0, yuv, 0, lenY);
        switch (type) {
            case NV12:
                // lenY / 4 pairs equals lenU, so the interleaved region is filled exactly.
                for (int i = 0; i < lenY / 4; i++) {
                    yuv[2 * i + lenY] = yuvU[i];
                    yuv[2 * i + 1 + lenY] = yuvV[i];
                }
                break;
            case NV21:
                for (int i = 0; i < lenY / 4; i++) {
                    yuv[2 * i + lenY] = yuvV[i];
                    yuv[2 * i + 1 + lenY] = yuvU[i];
                }
                break;
            case YUV420:
                System.arraycopy(yuvU, 0, yuv, lenY, lenU);
                System.arraycopy(yuvV, 0, yuv, lenY + lenU, lenV);
                break;
            // YV12 puts the V plane before U; YUV420 puts U first. A type without a case leaves
            // the chroma bytes zero.
            case YV12:
                System.arraycopy(yuvV, 0, yuv, lenY, lenU);
                System.arraycopy(yuvU, 0, yuv, lenY + lenU, lenV);
                break;
        }

        return yuv;
    }
}
