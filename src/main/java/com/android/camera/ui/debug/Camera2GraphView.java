/*
 * Draws a grey background, a grid with 32 px spacing and a bar chart of one slice of an int array
 * into an offscreen RGB_565 bitmap sized to the view. setStatsData replaces the array under a lock
 * and invalidates, and setRange picks the startIndex..endIndex slice that is charted. Bar heights
 * are scaled so the largest value in the slice fills the plot height.
 */
package com.android.camera.ui.debug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import logging.Log2;

/**
 * Displays a bar graph corresponding to Camera2 data.
 */
public class Camera2GraphView extends View {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("DebugView");
    private final Object lock = new Object();
    private final Paint gridPaint;
    private final Paint barPaint;
    /**
     * Inset on every side between the view edge and the plot area.
     */
    private final float padding = 5;
    /**
     * Extra per-bar offset; at 0 the bars sit edge to edge.
     */
    private final float origin = 0;
    private Bitmap bitmap;
    private float viewWidth;
    private float viewHeight;
    private int[] values;
    private int startIndex;
    private int endIndex;

    public Camera2GraphView(Context context, AttributeSet attr) {
        super(context, attr);
        gridPaint = new Paint();
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.BLACK);

        barPaint = new Paint();
        barPaint.setColor(Color.WHITE);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public void setRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        Canvas bitmapCanvas = new Canvas();
        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.drawColor(0xffaaaaaa);

        // Plot area inside the padding: a 200x100 view gives w = 190 and h = 90.
        float h = viewHeight - 2 * padding;
        float w = viewWidth - 2 * padding;
        float gap = 32;

        // Grid lines run every 32 px from the padding; for h = 90, i runs 0..2, giving lines at y
        // = 5, 37 and 69.
        for (int i = 0; i <= h/gap; i++) {
            float base = padding + i * gap;
            bitmapCanvas.drawLine(padding, base, padding + w, base, gridPaint);
        }
        for (int i = 0; i <= w/gap; i++) {
            float base = padding + i * gap;
            bitmapCanvas.drawLine(base, padding, base, padding + h, gridPaint);
        }

        synchronized (lock) {
            if (values != null) {
                int max = Integer.MIN_VALUE;
                // n is endIndex clamped to the last array index, and both loops stop before n, so
                // bars cover startIndex..n-1.
                int n = Math.min(endIndex, values.length - 1);
                for (int i = startIndex; i < n; i++) {
                    if (max < values[i]) {
                        max = values[i];
                    }
                }
                for (int i = startIndex; i < n; i++) {
                    int value = values[i];
                    // Height is proportional to the slice maximum: a value of 50 with a maximum of
                    // 200 and h = 90 gives 22.5 px.
                    float y = value / (float) max * h;
                    // Each bar is w divided by (endIndex - startIndex) wide. For a range of 0..10
                    // and w = 190 that is 19 px, so bar 3 starts at 5 + 3*19 = 62.
                    float x = (i - startIndex + 1) * origin + (i - startIndex) *
                        (w / (endIndex - startIndex)) + padding;
                    // Each rectangle spans from the baseline at padding + h up to padding + h - y.
                    bitmapCanvas.drawRect(x, padding + h, x + w / (endIndex - startIndex),
                        padding + h - y, barPaint);
                }
            }
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setStatsData(int[] values) {
        synchronized (lock) {
            this.values = values;
        }
        invalidate();
    }
}
