/*
 * Draws rule-of-thirds lines: two vertical and two horizontal lines placed at thirds of the
 * calculation bounds, or of the draw bounds if none are set, and stretched across the whole draw
 * bounds. Each line gets a shadow outline. A wider line in the shadow colour is drawn into an
 * offscreen layer, its middle is cleared, and the grid colour is drawn on top after the layer is
 * merged.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import com.hmdglobal.app.camera.R;

public class GridLines extends View implements OrientationSource.LayoutListener {
    Paint paint = new Paint();
    final Xfermode clearXfermode;
    final int gridColor;
    final int gridShadowColor;
    final int gridLineWidth = getResources().getDimensionPixelSize(R.dimen.grid_line_width);
    private RectF drawBounds; // bounds where grid is drawn
    private RectF calculationBounds; // bounds where grid covers

    public GridLines(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStrokeWidth(gridLineWidth);
        gridColor = getResources().getColor(R.color.grid_line);
        gridShadowColor = getResources().getColor(R.color.grid_line_shadow_color);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * i takes only 1 and 2, so a reference 900 wide starting at 0 gives vertical lines at x 300
     * and 600.
     */
    private void drawGrid(Canvas canvas, RectF referenceBounds, float horizontalSpacing, float verticalSpacing) {
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(referenceBounds.left + horizontalSpacing * i, drawBounds.top,
                    referenceBounds.left + horizontalSpacing * i, drawBounds.bottom, paint);
            canvas.drawLine(drawBounds.left, referenceBounds.top + verticalSpacing * i, drawBounds.right,
                    referenceBounds.top + verticalSpacing * i, paint);
        }
    }

    @Override
    public void onPreviewRectChanged(RectF bounds) {
        setDrawBounds(bounds);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until bounds arrive through onPreviewRectChanged or setDrawBounds.
        if (drawBounds == null) {
            return;
        }
        RectF referenceBounds = calculationBounds != null ? calculationBounds : drawBounds;
        float horizontalSpacing = referenceBounds.width() / 3f;
        float verticalSpacing = referenceBounds.height() / 3f;
        // start a new layer so that we can clear our overdraw of the shadow
        canvas.saveLayer(drawBounds, paint);
        // The shadow is 2 pixels wider than the line, so clearing the line's own width leaves one
        // pixel of shadow on each side: a width of 3 gives a 5-pixel shadow with a 3-pixel hole.
        paint.setStrokeWidth(gridLineWidth+2);
        paint.setColor(gridShadowColor);
        drawGrid(canvas, referenceBounds, horizontalSpacing, verticalSpacing);

        // clear overdraw
        paint.setStrokeWidth(gridLineWidth);
        paint.setXfermode(clearXfermode);
        drawGrid(canvas, referenceBounds, horizontalSpacing, verticalSpacing);

        // The Xfermode is reset before leaving the layer so the final grid pass paints normally.
        paint.setXfermode(null);
        canvas.restore();

        paint.setColor(gridColor);
        drawGrid(canvas, referenceBounds, horizontalSpacing, verticalSpacing);
    }

    public void setCalculationBounds(RectF calcBounds) {
        // Copies the rect, so later changes to the caller's object have no effect.
        calculationBounds = new RectF(calcBounds);
        invalidate();
    }

    public void setDrawBounds(RectF drawBounds) {
        this.drawBounds = new RectF(drawBounds);
        invalidate();
    }

}
