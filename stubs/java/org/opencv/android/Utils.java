package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stands in for the Bitmap helpers of the OpenCV Android SDK, which no registry serves.
 */
public class Utils {

    /**
     * Copies an 8-bit RGBA Mat into an ARGB_8888 bitmap of the same size. Without premultiplyAlpha
     * the colour values are copied as they are.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat must be CV_8UC4 and the size of the bitmap");
        }
        byte[] rgba = new byte[mat.rows() * mat.cols() * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[mat.rows() * mat.cols()];
        for (int i = 0; i < argb.length; i++) {
            int r = rgba[i * 4] & 0xff;
            int g = rgba[i * 4 + 1] & 0xff;
            int b = rgba[i * 4 + 2] & 0xff;
            int a = rgba[i * 4 + 3] & 0xff;
            if (premultiplyAlpha) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(argb, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
