package com.syronix.yuvUtil;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor's native YUV helper library, in plain Java: plane layout conversions,
 * nearest-neighbour scaling, quarter-turn rotation, JPEG encoding and NV21 to bitmap.
 */
public class YuvEncodeJni {
    private static final YuvEncodeJni INSTANCE = new YuvEncodeJni();

    public static YuvEncodeJni getInstance() {
        return INSTANCE;
    }

    /** NV12 (Y, then interleaved U V) to I420 (Y, U plane, V plane). */
    public void NV12ToI420(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height, quarter = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            dst[ySize + i] = src[ySize + 2 * i];
            dst[ySize + quarter + i] = src[ySize + 2 * i + 1];
        }
    }

    /** I420 (Y, U plane, V plane) to NV21 (Y, then interleaved V U). */
    public void I420ToNV21(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height, quarter = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            dst[ySize + 2 * i] = src[ySize + quarter + i];
            dst[ySize + 2 * i + 1] = src[ySize + i];
        }
    }

    /** Scales the three planes of a planar 4:2:0 image; every filter mode picks the nearest pixel. */
    public void I420Scale(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight, int filterMode) {
        scalePlane(src, 0, width, height, 1, dst, 0, dstWidth, dstHeight);
        int srcQuarter = width * height / 4, dstQuarter = dstWidth * dstHeight / 4;
        for (int p = 0; p < 2; p++) {
            scalePlane(src, width * height + p * srcQuarter, width / 2, height / 2, 1,
                    dst, dstWidth * dstHeight + p * dstQuarter, dstWidth / 2, dstHeight / 2);
        }
    }

    public byte[] Nv21Scale(byte[] src, int width, int height, int dstWidth, int dstHeight) {
        byte[] dst = new byte[dstWidth * dstHeight * 3 / 2];
        scalePlane(src, 0, width, height, 1, dst, 0, dstWidth, dstHeight);
        // The V U pairs scale as one plane of two-byte pixels.
        scalePlane(src, width * height, width / 2, height / 2, 2, dst, dstWidth * dstHeight, dstWidth / 2, dstHeight / 2);
        return dst;
    }

    private static void scalePlane(byte[] src, int srcOffset, int width, int height, int pixelSize,
                                   byte[] dst, int dstOffset, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * height / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int s = srcOffset + (sy * width + x * width / dstWidth) * pixelSize;
                int d = dstOffset + (y * dstWidth + x) * pixelSize;
                for (int k = 0; k < pixelSize; k++) {
                    dst[d + k] = src[s + k];
                }
            }
        }
    }

    /**
     * Turns an NV21 image by a multiple of 90 degrees, clockwise (counter-clockwise when clockwise
     * is false), then mirrors it left to right when mirror is true. A quarter turn swaps width and
     * height.
     */
    public byte[] RotateYuv(byte[] src, int format, int width, int height, int degrees, boolean clockwise,
                            boolean mirror) {
        int turns = (((clockwise ? degrees : -degrees) / 90) % 4 + 4) % 4;
        boolean swap = turns % 2 == 1;
        int outWidth = swap ? height : width, outHeight = swap ? width : height;
        byte[] dst = new byte[width * height * 3 / 2];
        rotatePlane(src, 0, width, height, 1, dst, 0, turns, mirror);
        rotatePlane(src, width * height, width / 2, height / 2, 2, dst, outWidth * outHeight, turns, mirror);
        return dst;
    }

    private static void rotatePlane(byte[] src, int srcOffset, int width, int height, int pixelSize,
                                    byte[] dst, int dstOffset, int turns, boolean mirror) {
        int outWidth = turns % 2 == 1 ? height : width, outHeight = turns % 2 == 1 ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ox, oy;
                switch (turns) {
                    case 1: ox = height - 1 - y; oy = x; break;
                    case 2: ox = width - 1 - x; oy = height - 1 - y; break;
                    case 3: ox = y; oy = width - 1 - x; break;
                    default: ox = x; oy = y; break;
                }
                if (mirror) {
                    ox = outWidth - 1 - ox;
                }
                int s = srcOffset + (y * width + x) * pixelSize;
                int d = dstOffset + (oy * outWidth + ox) * pixelSize;
                for (int k = 0; k < pixelSize; k++) {
                    dst[d + k] = src[s + k];
                }
            }
        }
    }

    /** Encodes a whole YUV image (format as ImageFormat) as JPEG. */
    public byte[] EncodeYuvToJpeg(byte[] data, int format, int width, int height, int quality, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(data, format, width, height, null).compressToJpeg(new Rect(0, 0, width, height), quality, out);
        return out.toByteArray();
    }

    /** Draws an NV21 image into an ARGB bitmap of the same size (BT.601 full range). */
    public void Yuv2Bmp(byte[] yuv, Bitmap bitmap, int format, int width, int height, int flags) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = width * height + (y / 2) * width + (x & ~1);
                int l = yuv[y * width + x] & 0xff, v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                int r = clamp(l + 1.402f * v), g = clamp(l - 0.344f * u - 0.714f * v), b = clamp(l + 1.772f * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
