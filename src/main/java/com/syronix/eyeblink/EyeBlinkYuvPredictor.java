/*
 * Decodes an NV21 frame into an ARGB bitmap, crops the left-eye and right-eye rectangles from it,
 * and hands both crops to the native two-eye blink predictor, returning its label or -1.
 */
package com.syronix.eyeblink;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;

import com.syronix.yuvUtil.YuvEncodeJni;

import app.media.TopShotController;

public class EyeBlinkYuvPredictor {
    private static boolean nativeUnavailable = !TopShotController.isHighPlatform();

    public static int predictDoubleEyeFromYuv(byte[] yuv, int w, int h, int leftEyeRectLeft,int leftEyeRectTop,int leftEyeRectRight,int leftEyeRectBottom,
                                              int rightEyeRectLeft,int rightEyeRectTop,int rightEyeRectRight,int rightEyeRectBottom) {
        try {
            if (yuv == null) {
                // A null frame returns -1 before any bitmap is allocated, the same value as a
                // failure below.
                return -1;
            }
            // The full-frame bitmap must match w and h so that the eye rectangles index into the
            // decoded image.
            Bitmap mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            YuvEncodeJni.getInstance().Yuv2Bmp(yuv, mBitmap, ImageFormat.NV21, w, h, 0);

            // Width and height are right minus left and bottom minus top. A zero or negative size,
            // or a rectangle outside the frame, makes createBitmap throw, and the catch then
            // returns -1.
            Bitmap mLeftEyeBitmap = Bitmap.createBitmap(mBitmap, leftEyeRectLeft, leftEyeRectTop, leftEyeRectRight - leftEyeRectLeft , leftEyeRectBottom - leftEyeRectTop, null, false);
            Bitmap mRightEyeBitmap = Bitmap.createBitmap(mBitmap, rightEyeRectLeft, rightEyeRectTop, rightEyeRectRight - rightEyeRectLeft , rightEyeRectBottom - rightEyeRectTop, null, false);

            int result = AwEyeBlinkApi.predictDoubleEye(mLeftEyeBitmap, mRightEyeBitmap);
            Log.d("topshot", "predictEye eye =" + result);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
