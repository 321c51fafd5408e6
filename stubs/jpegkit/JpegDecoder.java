/*
 * Stand-in for jpegkit's JpegDecoder (a libjpeg-turbo wrapper): decodes one JPEG through android's
 * BitmapFactory and gives its pixels as planar YUV 4:2:2 in JFIF (full range) YCbCr: a Y plane of
 * width*height bytes, then U and V planes of ((width + 1) / 2)*height bytes each, rows unpadded.
 */
package jpegkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class JpegDecoder {

    // Chroma subsampling of the data decodeToYuv gives (libjpeg-turbo's TJSAMP_422)
    public static final int SUBSAMPLING_422 = 1;

    private byte[] jpeg;
    private int width;
    private int height;

    /**
     * Reads the frame size from the JPEG header; the pixels are decoded by decodeToYuv.
     */
    public JpegDecoder(byte[] jpeg) {
        this.jpeg = jpeg;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    /**
     * The whole image as planar YUV 4:2:2, or null if the data does not decode.
     */
    public byte[] decodeToYuv() {
        if (jpeg == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        int chromaWidth = (width + 1) / 2;
        int uOffset = width * height;
        int vOffset = uOffset + chromaWidth * height;
        byte[] yuv = new byte[vOffset + chromaWidth * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = pixels[row * width + col];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[row * width + col] = (byte) clamp((19595 * r + 38470 * g + 7471 * b + 32768) >> 16);
            }
            // U and V from the mean of each horizontal pixel pair
            for (int col = 0; col < chromaWidth; col++) {
                int c1 = pixels[row * width + col * 2];
                int c2 = pixels[row * width + Math.min(col * 2 + 1, width - 1)];
                int r = (((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff)) / 2;
                int g = (((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff)) / 2;
                int b = ((c1 & 0xff) + (c2 & 0xff)) / 2;
                yuv[uOffset + row * chromaWidth + col] = (byte) clamp(128 + ((-11059 * r - 21709 * g + 32768 * b + 32768) >> 16));
                yuv[vOffset + row * chromaWidth + col] = (byte) clamp(128 + ((32768 * r - 27439 * g - 5329 * b + 32768) >> 16));
            }
        }
        return yuv;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSubsampling() {
        return SUBSAMPLING_422;
    }

    /**
     * Drops the JPEG data; the size stays readable.
     */
    public void release() {
        jpeg = null;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
