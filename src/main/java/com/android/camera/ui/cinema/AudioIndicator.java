/*
 * Draws a fixed row of nine vertical bars as a level meter: the first `level` bars use the valid
 * paint and the remaining ones use the invalid paint. Bar width, height, gap and both colors are
 * read once from resources in the constructor. The measured size follows from those values alone,
 * and setLevel stores the count and triggers a redraw.
 */
package com.android.camera.ui.cinema;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.hmdglobal.app.camera.R;

public class AudioIndicator extends View {
    private int barWidth;
    private int barGap;
    private int barHeight;
    private Paint validPaint;
    private Paint invalidPaint;

    private int level;

    public AudioIndicator(Context context, AttributeSet attr) {
	super(context, attr);

	Resources res = context.getResources();
	barWidth = res.getDimensionPixelSize(R.dimen.cinema_module_information_area_gain_level_width);
	barHeight = res.getDimensionPixelSize(R.dimen.cinema_module_information_area_gain_level_height);
	barGap = res.getDimensionPixelSize(R.dimen.cinema_module_information_area_gain_level_gap);

	validPaint = new Paint();
	validPaint.setColor(res.getColor(R.color.cinema_module_information_area_gain_level_valid));
	validPaint.setAntiAlias(true);
	validPaint.setStrokeWidth(barWidth);
	validPaint.setStyle(Paint.Style.STROKE);

	invalidPaint = new Paint();
	invalidPaint.setColor(res.getColor(R.color.cinema_module_information_area_gain_level_invalid));
	invalidPaint.setAntiAlias(true);
	invalidPaint.setStrokeWidth(barWidth);
	invalidPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	// Nine bars plus the eight gaps between them, so a width of 4 and a gap of 2 give 4*9 + 2*8 =
	// 52 px. The incoming measure specs do not change the result.
	int w = barWidth * 9 + barGap * 8;
	setMeasuredDimension(w, barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	int i = 0;
	while (i < level) {
	    // Each bar is a stroke barWidth thick, so its centre line sits half a bar in: bar i is at
	    // barWidth/2 + i*(barWidth+barGap), e.g. 2 + 3*6 = 20 px for the values above.
	    canvas.drawLine((float) barWidth / 2 + (barWidth + barGap) * i,
		    0,
		    (float) barWidth / 2 + (barWidth + barGap) * i,
		    barHeight,
		    validPaint);
	    ++i;
	}
	// The dim loop starts where the bright loop stopped, so a level of 0 draws all nine bars dim
	// and a level of 9 or more leaves this loop empty.
	i = level;
	while (i < 9) {
	    canvas.drawLine((float) barWidth / 2 + (barWidth + barGap) * i,
		    0,
		    (float) barWidth / 2 + (barWidth + barGap) * i,
		    barHeight,
		    invalidPaint);
	    ++i;
	}
    }

    /**
     * The value is stored without a range check, and invalidate schedules onDraw to repaint with
     * the new count.
     */
    public void setLevel( int level) {
	this.level = level;
	invalidate();
    }
}
