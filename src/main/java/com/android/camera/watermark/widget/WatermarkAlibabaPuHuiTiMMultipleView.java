/*
 * Renders the main text as a bitmap, with an optional centered icon above it and a smaller
 * secondary line below it that has a short horizontal stroke on each side. measureWatermark sets
 * the text sizes on the shared paint and textPaint and fills textBounds and subTextBounds.
 * drawWatermark measures first and then reuses those bounds for every position, so the two must
 * run in that order. createLargeBitmap passes fixed pixel values, and createSmallBitmap derives
 * the same proportions from textSize. Video output is black with no shadow, and photo output is
 * white with a shadow.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.Size;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.hmdglobal.app.camera.R;

public class WatermarkAlibabaPuHuiTiMMultipleView extends WatermarkArtView {

    public WatermarkAlibabaPuHuiTiMMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the bitmap from top to bottom: an icon row of height iconSize, then a layoutSize band
     * for the main text, then a separatorPosition band that holds the secondary text and its side
     * strokes.
     */
    private Bitmap drawWatermark(boolean forVideo,
                                 boolean smallLayout,
                                 boolean twoPx,
                                 int textSize,
                                 int smallTextSize,
                                 int layoutSize,
                                 int separatorPosition,
                                 int iconSize,
                                 int tagLineWidth,
                                 int strikeWidth) {
        paint.setStrokeWidth(strikeWidth);
        paint.setColor(forVideo ? Color.BLACK : Color.WHITE);
        textPaint.setColor(forVideo ? Color.BLACK : Color.WHITE);

        // Measuring here sets both paints' text sizes and refreshes textBounds and subTextBounds,
        // which every coordinate below depends on.
        Size paddedWatermark = measureWatermark(textSize, smallTextSize, layoutSize,
                separatorPosition, iconSize, tagLineWidth);

        Bitmap bitmap = newBitmap(paddedWatermark, !forVideo);

        Canvas canvas = new Canvas(bitmap);

        // The create methods pass their withIcon argument as smallLayout, so the icon is drawn
        // only when it is requested.
        if (smallLayout) {
            VectorDrawable drawable = (VectorDrawable) ResourcesCompat.getDrawable(getResources(),
                    iconResId, null);
            if (drawable != null) {
                // Scales the icon to a height of iconSize and keeps its aspect ratio. For example,
                // an intrinsic size of 24x12 with iconSize 222 gives a width of 444, centered at
                // the top of the bitmap.
                int width = drawable.getIntrinsicWidth() * iconSize /
                        drawable.getIntrinsicHeight();
                Rect iconRect = new Rect();
                iconRect.set(
                        (paddedWatermark.getWidth() - width) / 2,
                        0,
                        (paddedWatermark.getWidth() + width) / 2,
                        iconSize);
                // For photos, the shadow is drawn before the icon is tinted white with SRC_IN,
                // which keeps the icon's shape and replaces its color.
                if (!forVideo) {
                    drawShadow(canvas, drawable, iconRect);
                    drawable.setColorFilter(ContextCompat.getColor(getContext(),
                            android.R.color.white),
                            PorterDuff.Mode.SRC_IN);
                }
                drawable.setBounds(iconRect);
                drawable.draw(canvas);
            }
        }

        // The shadow offset is 2 px for the large bitmap and 1 px for the small one, and it is
        // applied to both paints.
        if (!forVideo) {
            float dx = 1;
            float dy = 1;
            if (twoPx) dx = dy = 2;
            paint.setShadowLayer(0.5f, dx, dy, shadowColor);
            textPaint.setShadowLayer(0.5f, dx, dy, shadowColor);
        }

        // centerY is the vertical middle of the bottom separatorPosition band, where the strokes
        // sit.
        float centerY = paddedWatermark.getHeight() - separatorPosition / 2f;
        float gap = tagLineWidth * 0.25f;
        // centerX is the left edge of the horizontally centered secondary text.
        float centerX = (paddedWatermark.getWidth() - subTextBounds.width()) / 2f;
        // 为value部分绘制装饰线
        float startLineX = centerX - gap;
        float endLineX = centerX + subTextBounds.width() + gap;
        textPaint.setStrokeWidth(strikeWidth);
        // Draws two segments, each tagLineWidth long, separated from the text by a gap of a
        // quarter of tagLineWidth. With 42 the gap is 10.5, so the extra width is 2 × (42 + 10.5)
        // = 105, which is the 2.5 × tagLineWidth reserved in measureWatermark.
        canvas.drawLines(new float[]{
                startLineX - tagLineWidth, centerY,
                startLineX, centerY,
                endLineX, centerY,
                endLineX + tagLineWidth, centerY
        }, textPaint);

        // The baseline places the main text vertically centered inside the layoutSize band that
        // sits directly above the separator band.
        canvas.drawText(displayText,
                (paddedWatermark.getWidth() - textBounds.width()) / 2f - textBounds.left,
                paddedWatermark.getHeight() - separatorPosition - layoutSize + (layoutSize - textBounds.height() + textBounds.bottom) / 2f - textBounds.top,
                paint);
        // Centers the secondary text horizontally and places it vertically inside the bottom
        // separatorPosition band.
        canvas.drawText(secondaryText, (paddedWatermark.getWidth() - subTextBounds.width()) / 2f - subTextBounds.left, paddedWatermark.getHeight() + (-separatorPosition - subTextBounds.height() + subTextBounds.bottom) / 2f - subTextBounds.top, textPaint);

        // Both paints are shared fields, so the shadow is cleared to keep later drawing from
        // inheriting it.
        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bitmap;
    }

    private Size measureWatermark(int textSize,
                                  int smallTextSize,
                                  int layoutSize,
                                  int separatorPosition,
                                  int iconSize,
                                  int tagLineWidth) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        textPaint.setTextSize(smallTextSize);
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(),
                subTextBounds);

        int iconWidth = 0;
        if (iconResId != 0) {
            VectorDrawable drawable = (VectorDrawable) ResourcesCompat.getDrawable(getResources(),
                    iconResId, null);
            if (drawable != null) {
                iconWidth = drawable.getIntrinsicWidth() * iconSize /
                        drawable.getIntrinsicHeight();
            }
        }
        // The width is the widest of three things: the main text, the secondary text plus both
        // strokes and gaps, and the scaled icon.
        int width = Math.max(
                Math.max(textBounds.width(), subTextBounds.width() + (int) (tagLineWidth * 2.5f)),
                iconWidth);
        // The icon row adds height only when iconResId resolves to a drawable. This does not
        // depend on whether drawWatermark will actually draw the icon.
        int height = layoutSize + separatorPosition + (iconWidth == 0 ? 0 : iconSize);
        return new Size(width, height);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean forVideo, boolean withIcon) {
        // These are the full-resolution pixel values that the small variant scales down
        // proportionally.
        return drawWatermark(forVideo, withIcon, true, 150,
                62, 202, 88, 222,
                42, 7);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean forVideo, boolean withIcon) {
        // Uses integer division, so the values truncate. For example, textSize 75 gives 31, 101,
        // 44, 111 and 21.
        return drawWatermark(forVideo, withIcon, false, textSize,
                textSize * 62 / 150, textSize * 202 / 150, textSize * 88 / 150,
                textSize * 222 / 150, textSize * 42 / 150,
                getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width));
    }

    @Override
    protected int toPixels(float sp) {
        // Converts using the main text size of the large layout, 150 px per unit.
        return (int) (150f * sp);
    }

    @Override
    protected Size getSizeByDefault() {
        // The default size is measured with the large layout's fixed values.
        return measureWatermark(150, 62, 202, 88, 222, 42);
    }
}
