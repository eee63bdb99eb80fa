/*
 * Draws a spring-back zoom slider: a circle thumb between two line segments, with the current zoom
 * value as a label inside the circle, rotated against the device orientation. A touch that starts
 * on the thumb can drag it, clamped to [minX, maxX]. Release or cancel snaps it back to the center
 * and tells the listener. While the thumb is off center, each onDraw reports a normalized offset
 * and calls invalidate again, so drag callbacks repeat every frame until release. onMeasure sets
 * all geometry, and setZoom changes only the label.
 */
package com.android.camera.ui.zoom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.SelectionListener;
import com.hmdglobal.app.camera.R;

public class ModuleZoomSeekBar extends View implements SelectionListener {

    private final Paint linePaint;
    private final Paint indicatorPaint;
    private final Paint textPaint;
    private float radius;
    private float centerX;
    private float thumbX;
    private int viewWidth;
    private int viewHeight;
    private float zoom;
    private int orientation;
    private float minX;
    private float maxX;

    private ZoomSeekBarListener listener;

    public ModuleZoomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        int shadowColor = res.getColor(R.color.shutter_shadow_color, null);
        linePaint = new Paint();
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.camera_module_zoom_layout_seekbar_line_size));
        linePaint.setColor(res.getColor(R.color.camera_module_zoom_layout_seekbar_line_color));
        linePaint.setShadowLayer(1, 0, 0, shadowColor);

        indicatorPaint = new Paint();
        indicatorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.camera_module_zoom_layout_seekbar_indicator_size));
        indicatorPaint.setColor(res.getColor(R.color.camera_module_zoom_layout_color));
        indicatorPaint.setShadowLayer(1, 0, 0, shadowColor);

        textPaint = new Paint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.camera_module_zoom_layout_seekbar_indicator_text_size));
        textPaint.setColor(res.getColor(R.color.camera_module_zoom_layout_seekbar_line_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(1, 0, 0, shadowColor);
    }

    /**
     * Only the horizontal distance is tested and y is ignored, so a touch anywhere in the view's
     * height within radius of the thumb's x counts as a hit.
     */
    private boolean isTouchOnThumb(float x, float y) {
        return Math.abs(thumbX - x) < radius;
    }

    @Override
    public void onItemSelected(int degree, boolean animation) {
        // Stored only for onDraw, which rotates the label by its negative so the text stays
        // upright.
        orientation = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = (float) viewHeight / 2;
        // The two lines stop at the circle's edge on each side, so no line is drawn through the
        // thumb.
        canvas.drawLine(0, centerY, thumbX - radius, centerY, linePaint);
        canvas.drawLine(thumbX + radius, centerY, viewWidth, centerY, linePaint);
        canvas.drawCircle(thumbX, centerY, radius, indicatorPaint);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // top is negative and bottom positive, so subtracting their mean from centerY puts the
        // glyphs' vertical middle on the line.
        float fontHeightOffset = (fontMetrics.top + fontMetrics.bottom) / 2;
        canvas.save();
        // The rotation pivots on the thumb's center, and save/restore keeps it from affecting
        // later drawing.
        canvas.rotate(-orientation, thumbX, centerY);
        canvas.drawText(String.format("%.1fx", zoom), thumbX, centerY - fontHeightOffset, textPaint);
        canvas.restore();

        // While the thumb is dragged away from the center, keep reporting the offset and redrawing.
        if (thumbX != centerX) {
            // minX and maxX are symmetric about centerX, so this gives -1 at the left limit and 1
            // at the right. With width 200, height 40 and stroke 4: radius 16, minX 18, centerX
            // 100, and a thumb at 141 gives 41/82 = 0.5.
            float zoomAmount = (thumbX - centerX) / (centerX - minX);
            if (listener != null) {
                listener.onZoomDrag(zoomAmount);
            }
            // Redrawing again keeps the per-frame drag reports going until the thumb returns to
            // center.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever the measure mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        centerX = (float) viewWidth / 2;
        // Any re-measure also snaps the thumb back to center.
        thumbX = centerX;
        // The radius leaves room for half the stroke plus 2 px, so the circle fits inside the
        // height.
        radius = (float) viewHeight / 2 - indicatorPaint.getStrokeWidth() / 2 - 2;
        minX = radius + indicatorPaint.getStrokeWidth() / 2;
        maxX = viewWidth - radius - indicatorPaint.getStrokeWidth() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when the touch misses the thumb means the rest of that gesture
                // is not delivered to this view.
                return isTouchOnThumb(event.getX(), event.getY());
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Once the thumb is back at centerX, the next onDraw stops sending drag reports.
                thumbX = centerX;
                if (listener != null) {
                    listener.onZoomReleased();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Clamps x into [minX, maxX] so the circle stays inside the view.
                x = x > maxX ? maxX : (x < minX ? minX : x);
                thumbX = x;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public void setVideoZoomSeekBarEventListener(ZoomSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Only the label changes; the thumb position is unaffected.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public interface ZoomSeekBarListener {
        void onZoomDrag(float zoom);

        void onZoomReleased();
    }

}
