/*
 * Paints a raw pixel array, delivered together with its size, into an offscreen ARGB bitmap sized
 * to the view. setStatsData may run on another thread: it swaps the size and pixel array under a
 * lock and invalidates. onDraw clears the bitmap to grey, copies the pixels under the same lock
 * into its top-left corner, and draws the bitmap onto the view.
 */
package com.android.camera.ui.debug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.View;

import logging.Log2;

/**
 * Displays camera stats data as a bitmap.
 */
public class Camera2Bitmap extends View {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("Camera2Bitmap");

    /**
     * Recreated on every size change; it is null until the first layout, and until then onDraw
     * draws nothing.
     */
    private Bitmap bitmap;
    private final Object lock = new Object();
    private Paint bitmapPaint = new Paint();
    private Paint fillPaint;
    private int width;
    private int height;
    private Size statsSize;
    private int[] statsPixels;

    public Camera2Bitmap(Context context, AttributeSet attr) {
        super(context, attr);
        bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        Canvas bitmapCanvas = new Canvas();
        bitmapCanvas.setBitmap(bitmap);
        // The grey fill erases the previous frame, so cleared data leaves a plain grey view and
        // uncovered areas stay grey.
        bitmapCanvas.drawColor(0xffaaaaaa);

        synchronized (lock) {
            if (statsPixels != null && statsSize != null) {
                // The stride equals the stats width, so rows must be packed with no padding. The
                // stats size must fit inside the bitmap, otherwise setPixels throws.
                bitmap
                    .setPixels(statsPixels, 0, statsSize.getWidth(),
                        0, 0,
                        statsSize.getWidth(), statsSize.getHeight());
            }
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * A pair of nulls clears the image, since onDraw skips the copy when either part is null.
     */
    public void setStatsData(Pair<Size, int[]> data) {
        synchronized (lock) {
            statsSize = data.first;
            statsPixels = data.second;
        }
        invalidate();
    }
}
