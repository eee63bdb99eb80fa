/*
 * Draws a circular progress indicator on a host view's canvas: a full background circle with an
 * arc on top whose sweep follows the progress. setProgress and setSweepAngle update the sweep, arm
 * drawing and post an invalidate to the host; drawProgress draws only while armed. With
 * hold-at-full on, reaching a 360-degree sweep disarms drawing after that frame and posts one more
 * invalidate 100 ms later, so the next draw is skipped. applyPaints derives both paints from the
 * shared color and their own alpha values.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.hmdglobal.app.camera.R;

public class PieProgressRenderer {
    private Paint backgroundPaint;
    private int radius;
    private Paint progressPaint;
    private final View host;
    private int progressColor = Color.WHITE;
    private float progressAlpha = 1f;
    private float idleAlpha = 0.6f;
    private float currentAlpha = 0.6f;
    private RectF arcBounds = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    private int sweepAngle = 270;
    private int startOffset = 0;
    private boolean animating = false;
    private boolean holdAtFull = true;
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            PieProgressRenderer.getHost(PieProgressRenderer.this).invalidate();
        }
    };

    public PieProgressRenderer(Context context, View host) {
        this.host = host;
        this.radius = context.getResources().getDimensionPixelSize(R.dimen.pie_progress_radius);
        setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.pie_progress_width));
    }

    /**
     * Static accessor that the runnables use to reach the host view and invalidate it.
     */
    static View getHost(PieProgressRenderer renderer) {
        return renderer.host;
    }

    private static Paint createStrokePaint(int strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    private void applyPaints() {
        configurePaint(this.backgroundPaint, this.currentAlpha, this.progressColor);
        configurePaint(this.progressPaint, this.progressAlpha, this.progressColor);
    }

    private static void configurePaint(Paint paint, float alpha, int color) {
        paint.setColor(color);
        // Alpha runs from 0 to 1 and maps to 0–255; for example, 0.6 becomes (int) 153.0 = 153.
        paint.setAlpha((int) (255.0f * alpha));
    }

    public void drawProgress(Canvas canvas, int centerX, int centerY) {
        if (!this.animating) {
            return;
        }
        this.arcBounds = new RectF(centerX - this.radius, centerY - this.radius, centerX + this.radius, centerY + this.radius);
        canvas.drawCircle(centerX, centerY, this.radius, this.backgroundPaint);
        // -90 degrees is twelve o'clock, and a positive offset moves the start counter-clockwise;
        // for example, offset 30 starts the arc at -120.
        canvas.drawArc(this.arcBounds, (-this.startOffset) - 90, this.sweepAngle, false, this.progressPaint);
        // The full circle is drawn once; the delayed invalidate then redraws while disarmed, so
        // that draw returns at once.
        if (this.sweepAngle == 360 && this.holdAtFull) {
            this.animating = false;
            this.host.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PieProgressRenderer.getHost(PieProgressRenderer.this).invalidate();
                }
            }, 100L);
        }
    }

    public void setIdleAlpha(float alpha) {
        this.idleAlpha = alpha;
        this.currentAlpha = alpha;
        applyPaints();
    }

    public void setStartOffset(int offset) {
        this.startOffset = offset;
    }

    public void setProgress(int progress) {
        // Clamped to 0–100 and then scaled by 3.6; for example, 50 gives a sweep of 180 and 150
        // gives 360.
        int clamped = Math.min(100, Math.max(progress, 0));
        this.sweepAngle = (int) (clamped * 3.6f);
        // Reaching 100 with hold-at-full on does not arm drawing, but if drawing is already armed
        // it stays armed until drawProgress clears it.
        if (clamped < 100 || !this.holdAtFull) {
            this.animating = true;
        }
        this.host.post(this.invalidateRunnable);
    }

    public void setProgressAlpha(float alpha) {
        this.progressAlpha = alpha;
        applyPaints();
    }

    public void setSweepAngle(int angle) {
        this.sweepAngle = Math.min(360, Math.max(angle, 0));
        // The arming test uses the raw angle, so an input of 400 is clamped to 360 and, with
        // hold-at-full on, does not arm drawing.
        if (angle < 360 || !this.holdAtFull) {
            this.animating = true;
        }
        this.host.post(this.invalidateRunnable);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Both paints are replaced with new ones, so applyPaints must run again to restore their
        // color and alpha.
        this.backgroundPaint = createStrokePaint(strokeWidth);
        this.progressPaint = createStrokePaint(strokeWidth);
        applyPaints();
    }

    public void setHoldAtFull(boolean hold) {
        this.holdAtFull = hold;
    }

    public void setDarkTheme(boolean dark) {
        this.progressColor = dark ? Color.parseColor("#212121") : Color.WHITE;
        // Dark theme inverts the idle alpha for the background circle; for example, 0.6 becomes
        // 0.4. The progress alpha is left unchanged.
        float newAlpha = dark ? 1.0f - this.idleAlpha : this.idleAlpha;
        this.currentAlpha = newAlpha;
        applyPaints();
    }
}
