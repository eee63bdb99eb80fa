/*
 * Renders a framed watermark: a rectangular outline around the display text with a gap cut in its
 * bottom edge, where the secondary text sits centred on that edge. measureWatermark sets both
 * paints' sizes, fits the secondary text's letter spacing and fills textBounds and subTextBounds,
 * which drawWatermark reads, so it must run first. frameRect is allocated in initPaints and
 * refilled on each draw. The small hook scales the large sizes by textSize/150 but takes the frame
 * stroke from a dimension resource.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;

import com.hmdglobal.app.camera.R;

public class WatermarkQuentinMultipleView extends WatermarkArtView {

    /**
     * Allocated in initPaints and refilled on every draw, so it is null until initPaints has run.
     */
    private Rect frameRect;

    public WatermarkQuentinMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The frame is drawn, then the gap is cleared, then the texts; clearing before the date means
     * only frame pixels are erased.
     */
    private Bitmap drawWatermark(boolean isPrintable, boolean isLargeSize, int textSize, int dateTextSize, int lineWidth, int watermarkHeight, int borderThickness) {
        paint.setStrokeWidth(borderThickness);
        paint.setColor(isPrintable ? Color.BLACK : Color.WHITE);
        textPaint.setColor(isPrintable ? Color.BLACK : Color.WHITE);

        Size size = measureWatermark(textSize, dateTextSize, lineWidth, watermarkHeight);
        // The gap's width is the date width plus one dateTextSize on each side, the same padding
        // measureWatermark counted in the width.
        float dateWidth = getPaddedWidth(subTextBounds, dateTextSize);
        Bitmap bmp = newBitmap(size, !isPrintable);
        Canvas canvas = new Canvas(bmp);

        if (!isPrintable) {
            float shadowDx = isLargeSize ? 2 : 1;
            float shadowDy = isLargeSize ? 2 : 1;

            paint.setShadowLayer(.5f, shadowDx, shadowDy, shadowColor);
            textPaint.setShadowLayer(.5f, shadowDx, shadowDy, shadowColor);
        }

        // Half the stroke, rounded, keeps the stroke on frameRect's edges inside the bitmap (4
        // gives 2); the bottom edge stays at watermarkHeight, where it runs through the middle of
        // the date.
        int insetLeft = (int) ((float) borderThickness / 2 + 0.5f);
        paint.setStyle(Paint.Style.STROKE);
        frameRect.set(insetLeft, insetLeft, size.getWidth() - insetLeft, watermarkHeight);
        canvas.drawRect(frameRect, paint);

        // Clear a gap in the frame's bottom edge where the date text sits.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Two pixels wider than the frame stroke, so the line covers the stroke's full thickness
        // across the gap.
        paint.setStrokeWidth(borderThickness + 2);
        float startX = ((float) size.getWidth() - dateWidth) / 2;
        float stopY = watermarkHeight;
        float stopX = ((float) size.getWidth() + dateWidth) / 2;

        canvas.drawLine(startX, stopY, stopX, stopY, paint);

        paint.setStrokeWidth(borderThickness);
        paint.setXfermode(null);

        paint.setStyle(Paint.Style.FILL);

        // The display text is centred in frameRect's own width and height rather than the
        // bitmap's.
        float textX = (frameRect.width() - textBounds.width()) / 2f - textBounds.left;
        float textY = (frameRect.height() - textBounds.height()) / 2f - textBounds.top;
        canvas.drawText(displayText, textX, textY, paint);

        float dateTextX = ((float) size.getWidth() - subTextBounds.width()) / 2 - subTextBounds.left;
        // The date's ink bottom sits 1 px above the bitmap bottom; since the height is
        // watermarkHeight plus half the date height, the date straddles the frame's bottom edge.
        float dateTextY = (float) size.getHeight() - subTextBounds.height() - subTextBounds.top - 1;
        canvas.drawText(secondaryText, dateTextX, dateTextY, textPaint);

        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bmp;
    }

    /**
     * Width is the wider of the display text and the padded date, plus lineWidth on each side;
     * height adds half the date height below the frame. The large call gives max(text, date + 100)
     * + 180 wide and 290 + h/2 tall.
     */
    private Size measureWatermark(int textSize, int dateTextSize, int lineWidth, int watermarkHeight) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        textPaint.setTextSize(dateTextSize);
        // Spacing is fitted before the final bounds are taken, so subTextBounds includes it.
        applyLetterSpacing();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);

        float dateWidth = getPaddedWidth(subTextBounds, dateTextSize);
        int watermarkWidth = Math.max(textBounds.width(), (int) dateWidth) + 2 * lineWidth;
        int watermarkHeightCombined = watermarkHeight + subTextBounds.height() / 2;

        return new Size(watermarkWidth, watermarkHeightCombined);
    }

    private float getPaddedWidth(Rect bounds, int textSize) {
        return (float) (bounds.width() + textSize * 2);
    }

    /**
     * Spreads the secondary text toward 12 em: the spare width is divided by the character count
     * and converted to em, as setLetterSpacing expects, then capped at textLetterSpacing; text
     * already wider keeps 0. At size 50, a 400 px, 10-character date gets (600 - 400) / 10 / 50 =
     * 0.4 em before the cap.
     */
    private void applyLetterSpacing() {
        textPaint.setLetterSpacing(0);
        float textSize = textPaint.getTextSize();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        float dateWidth = 12 * textSize - subTextBounds.width();
        if (dateWidth < 0) {
            return;
        }

        float letterSpacing = dateWidth / (float) secondaryText.length() / textSize;
        letterSpacing = Math.min(textLetterSpacing, letterSpacing);
        textPaint.setLetterSpacing(letterSpacing);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isPrintable, boolean isLargeSize) {
        return drawWatermark(isPrintable, true, 150, 50, 90, 290, 4);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isPrintable, boolean isLargeSize) {
        int textSize = this.textSize;
        // Truncating textSize/150 scaling: textSize 75 gives 25, 45 and 145, while the frame
        // stroke below does not scale.
        int dateTextSize = this.textSize * 50 / 150;
        int lineWidth = this.textSize * 90 / 150;
        int watermarkHeight = this.textSize * 290 / 150;
        int borderThickness = getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width);

        return drawWatermark(isPrintable, false, textSize, dateTextSize, lineWidth, watermarkHeight, borderThickness);
    }

    @Override
    protected int toPixels(float scale) {
        // scale times 150, the large bitmap's text size, truncated: 0.5 gives 75.
        final float density = 150;
        return (int) (density * scale);
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        frameRect = new Rect();
    }

    @Override
    protected Size getSizeByDefault() {
        return measureWatermark(150, 50, 90, 290);
    }
}
