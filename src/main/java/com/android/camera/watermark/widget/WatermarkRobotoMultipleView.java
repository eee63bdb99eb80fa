/*
 * Renders a watermark of the display text above a bar, with the secondary text centred in the bar.
 * measureWatermark sets both paints' sizes, fits the secondary text's letter spacing, fills
 * textBounds and subTextBounds, and returns a height made of the text extent, a yOffset gap and
 * the watermarkHeight bar at the bottom. drawWatermark fills the bar in paint's colour and draws
 * the secondary text in textPaint's opposite colour, so the text reads against the bar. The small
 * hook scales the large sizes by textSize/178.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;

public class WatermarkRobotoMultipleView extends WatermarkArtView {

    public WatermarkRobotoMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap drawWatermark(boolean isPrintable, boolean isLargeSize, int textSize, int dateTextSize, int watermarkHeight, int yOffset) {
        paint.setColor(isPrintable ? Color.BLACK : Color.WHITE);
        // textPaint takes the opposite colour to paint: white on the black printable bar, black on
        // the white translucent one.
        textPaint.setColor(isPrintable ? Color.WHITE : Color.BLACK);

        // Room reserved beside the secondary text is three date text sizes, 189 px in the large
        // call.
        int xOffset = getSpacing(dateTextSize);
        Size size = measureWatermark(textSize, dateTextSize, watermarkHeight, yOffset, xOffset);
        // The negative distance from the baseline to the display text's highest point.
        float textSizeInternal = getBaselineOffset(paint, textBounds);

        Bitmap bmp = newBitmap(size, !isPrintable);
        Canvas canvas = new Canvas(bmp);

        Rect rect = new Rect();
        // The bar's width is the wider of date plus xOffset and 85% of the display text width; it
        // is centred and bottom-aligned.
        rect.set(0, 0, Math.max(subTextBounds.width() + xOffset, (int) (textBounds.width() * .85f)), watermarkHeight);
        rect.offsetTo((size.getWidth() - rect.width()) / 2, size.getHeight() - watermarkHeight);

        if (!isPrintable) {
            // The non-printable bar uses alpha 0x66, and alpha is restored to opaque right after,
            // so the display text is not translucent.
            paint.setAlpha(0x66);
        }

        canvas.drawRect(rect, paint);

        paint.setAlpha(0xff);

        if (!isPrintable) {
            float shadowDx = isLargeSize ? 2 : 1;
            float shadowDy = isLargeSize ? 2 : 1;

            // Only paint gets the shadow, and only after the bar is drawn, so neither the bar nor
            // the date text has one.
            paint.setShadowLayer(.5f, shadowDx, shadowDy, shadowColor);
        }

        float textX = (size.getWidth() - textBounds.width()) / 2f - textBounds.left;
        // Placing the baseline at minus the top offset puts the text's highest point at y = 0.
        canvas.drawText(displayText, textX, -textSizeInternal, paint);

        float dateTextX = (size.getWidth() - subTextBounds.width()) / 2f - subTextBounds.left;
        // Centres the date's ink vertically within the bar.
        float dateTextY = size.getHeight() - (watermarkHeight + subTextBounds.height()) / 2f - subTextBounds.top;
        canvas.drawText(secondaryText, dateTextX, dateTextY, textPaint);

        paint.clearShadowLayer();

        return bmp;
    }

    private int getSpacing(int textSize) {
        return textSize * 3;
    }

    /**
     * Takes whichever reaches higher, the font ascent or the ink top (both negative above the
     * baseline), so tall glyphs are not cut.
     */
    private float getBaselineOffset(Paint paint, Rect boundingBox) {
        return Math.min(paint.ascent(), boundingBox.top);
    }

    private Size measureWatermark(int textSize, int dateTextSize, int watermarkHeight, int yOffset, int xOffset) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        textPaint.setTextSize(dateTextSize);
        setTagLetterSpacing(textBounds.width() - xOffset);
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);

        float textTopOffset = getBaselineOffset(paint, textBounds);
        float bottom = Math.max(paint.descent(), textBounds.bottom);

        int width = Math.max(textBounds.width(), subTextBounds.width() + xOffset);
        // Height is the text extent plus the bar plus the gap, with the float extent truncated.
        int height = (int) (bottom - textTopOffset) + watermarkHeight + yOffset;

        return new Size(width, height);
    }

    /**
     * Targets the smaller of maxSpacing and 10 em, then converts the spare width per character to
     * em and caps it at textLetterSpacing. In the large call, with display text 900 px wide
     * maxSpacing is 711 and 10 em is 630, so a 430 px, 10-character date gets (630 - 430) / 10 /
     * 63 ≈ 0.32 em.
     */
    private void setTagLetterSpacing(int maxSpacing) {
        textPaint.setLetterSpacing(0);
        float textSize = textPaint.getTextSize();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        float totalSpacing = Math.min(maxSpacing, 10 * textSize) - subTextBounds.width();
        if (totalSpacing < 0) {
            return;
        }

        float perChar = totalSpacing / secondaryText.length() / textSize;
        perChar = Math.min(textLetterSpacing, perChar);
        textPaint.setLetterSpacing(perChar);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isPrintable, boolean isLargeSize) {
        return drawWatermark(isPrintable, true, 178, 63, 78, 24);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isPrintable, boolean isLargeSize) {
        int textSize = this.textSize;
        // Truncating textSize/178 scaling: textSize 89 gives 31, 39 and 12.
        int dateTextSize = 63 * this.textSize / 178;
        int watermarkHeight = 78 * this.textSize / 178;
        int yOffset = 24 * this.textSize / 178;

        return drawWatermark(isPrintable, false, textSize, dateTextSize, watermarkHeight, yOffset);
    }

    @Override
    protected int toPixels(float dp) {
        // 178 is the large text size: 0.5 gives 89.
        final float density = 178;
        return (int) (density * dp);
    }

    @Override
    protected Size getSizeByDefault() {
        // Same sizes as the large bitmap, with xOffset 189.
        return measureWatermark(178, 63, 78, 24, getSpacing(63));
    }
}
