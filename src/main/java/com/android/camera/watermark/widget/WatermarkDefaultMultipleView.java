/*
 * Renders the main text, optionally followed by a left-aligned or centered secondary line. When
 * there is no secondary text, the main text is padded by layoutSize above and below.
 * measureWatermark fills textBounds and subTextBounds and resets subTextBounds to an empty
 * rectangle when there is no secondary text. drawWatermark measures first and then positions both
 * lines from those bounds.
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

public class WatermarkDefaultMultipleView extends WatermarkArtView {
    public WatermarkDefaultMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap drawWatermark(boolean forVideo,
                                 boolean twoPx,
                                 int textSize,
                                 int smallTextSize,
                                 int layoutSize) {

        paint.setColor(forVideo ? Color.BLACK : Color.WHITE);
        textPaint.setColor(forVideo ? Color.BLACK : Color.WHITE);

        // Here the layout choice comes only from whether secondary text is present.
        boolean smallLayout = (secondaryText != null &&
                !secondaryText.isEmpty());
        // 默认主文字的Box的高度应该以较大的为准
        Size paddedWatermark = measureWatermark(textSize, smallTextSize,
                layoutSize);
        // 这个baseline(基线)应该以较大的为标准
        float textBaseline = computeBaseline(paint, textBounds);

        Bitmap bitmap = newBitmap(paddedWatermark, !forVideo);

        Canvas canvas = new Canvas(bitmap);

        if (!forVideo) {
            float dx = 1;
            float dy = 1;
            if (twoPx) dx = dy = 2;
            paint.setShadowLayer(0.5f, dx, dy, shadowColor);
            textPaint.setShadowLayer(0.5f, dx, dy, shadowColor);
        }

        // textBaseline is negative, so -textBaseline puts the tallest part of the main text at the
        // top edge. Without secondary text, the layoutSize padding is added on top of that.
        canvas.drawText(displayText,
                (paddedWatermark.getWidth() - textBounds.width()) / 2f - textBounds.left,
                smallLayout ? -textBaseline : layoutSize - textBaseline,
                paint);
        if (smallLayout) {
            // In layoutMode 0 the secondary text is left-aligned at x 0, and otherwise it is
            // centered. Its glyph bottom ends one pixel above the bitmap's bottom edge.
            canvas.drawText(secondaryText,
                    layoutMode == 0
                            ? -subTextBounds.left
                            : (paddedWatermark.getWidth() - subTextBounds.width()) / 2f - subTextBounds.left,
                    paddedWatermark.getHeight() -
                            subTextBounds.height() - subTextBounds.top - 1,
                    textPaint);
        }

        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bitmap;
    }

    private float computeBaseline(Paint paint, Rect textBounds) {
        // Takes the higher of the font ascent and the actual glyph top, so the box fits both the
        // font's metrics and the drawn glyphs.
        return Math.min(paint.ascent(), textBounds.top);
    }

    private Size measureWatermark(int textSize, int smallTextSize, int layoutSize) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        boolean smallLayout = (secondaryText != null && !secondaryText.isEmpty());
        if (smallLayout) {
            textPaint.setTextSize(smallTextSize);
            textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        } else {
            subTextBounds = new Rect();
        }

        float textBaseline = computeBaseline(paint, textBounds);
        // Likewise takes the lower of the font descent and the actual glyph bottom.
        float layoutBottom = Math.max(paint.descent(), textBounds.bottom);

        int width = Math.max(textBounds.width(), subTextBounds.width());
        int height = (int) (layoutBottom - textBaseline) + (smallLayout
                ? subTextBounds.height() + layoutSize
                : 2 * layoutSize);
        return new Size(width, height);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean forVideo, boolean twoPx) {
        // The large bitmap always uses the 2 px shadow offset and the fixed 178/63/20 values.
        return drawWatermark(forVideo, true, 178, 63, 20);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean forVideo, boolean twoPx) {
        // Scales the large proportions to textSize using integer division. For example, textSize
        // 89 gives 31 and 10.
        return drawWatermark(forVideo, false, textSize, textSize * 63 / 178, textSize * 20 / 178);
    }

    @Override
    protected int toPixels(float sp) {
        // Converts using the large main text size, 178 px per unit.
        return (int) (178f * sp);
    }

    @Override
    protected Size getSizeByDefault() {
        return measureWatermark(178, 63, 20);
    }
}
