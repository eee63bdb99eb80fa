/*
 * Draws a stacked watermark: an optional centred icon on top, the main text in a band below it
 * flanked by two line drawables, and the secondary text on a strip at the bottom. measureContent
 * fills the text bounds and computes the bitmap size, and renderBitmap reuses those bounds to
 * place every element, so it calls measureContent first. The large bitmap uses fixed pixel metrics
 * built around a text size of 150, while the small one scales each metric by textSize / 150.
 */
package com.android.camera.watermark.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.Size;

import androidx.core.content.res.ResourcesCompat;

import com.hmdglobal.app.camera.R;

public class WatermarkTeluguSunsetMultipleView extends WatermarkArtView {

    public WatermarkTeluguSunsetMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A true first flag gives black main text and strip with white secondary text and no shadow
     * passes; false gives white main text, black secondary text, 2 px of shadow room, shadowed
     * icon and lines, a 40% strip and a text shadow. rectHeight is the main-text band and
     * rectHeightPadding the bottom strip height.
     */
    private Bitmap renderBitmap(boolean drawShadow, boolean drawIcon,
                                            boolean isLarge, int textSize, int rectWidth, int rectHeight,
                                            int rectHeightPadding, int iconSize, int lineWidth, int lineMargin,
                                            int rectWidthPadding) {
        paint.setColor(drawShadow ? Color.BLACK : Color.WHITE);
        textPaint.setColor(drawShadow ? Color.WHITE : Color.BLACK);
        Size size = measureContent(textSize, rectWidth, rectHeight,
                rectHeightPadding, iconSize, lineWidth, lineMargin, rectWidthPadding);
        // Extra shadow room is added only when shadow passes will be drawn.
        Bitmap result = newBitmap(size, !drawShadow);
        Canvas canvas = new Canvas(result);

        if(drawIcon) {
            VectorDrawable icon = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), iconResId, null);
            if(icon != null) {
                // Keeps the icon's aspect ratio at a height of iconSize; a 24 by 24 icon at 370
                // becomes 370 wide, centred horizontally at the top.
                int width = iconSize * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
                Rect bounds = new Rect();
                bounds.set((size.getWidth() - width) / 2, 0, (size.getWidth() + width) / 2, iconSize);
                if (!drawShadow) {
                    drawShadow(canvas, icon, bounds);
                    // drawShadow leaves its tint on the drawable, so the white filter must be set
                    // after it and before the main draw.
                    icon.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
                icon.setBounds(bounds);
                icon.draw(canvas);
            }
        }

        VectorDrawable lines = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.watermark_lines, null);
        if(lines != null) {
            int height = lineWidth * lines.getIntrinsicHeight() / lines.getIntrinsicWidth();
            Rect bounds = new Rect();
            bounds.set(0, 0, lineWidth, height);
            // Places the left line so its right edge sits lineMargin left of the main text and its
            // bottom rests on the main text baseline.
            bounds.offset((int) ((size.getWidth() - textBounds.width()) / 2f) - lineMargin - lineWidth,
                    (int) ((rectHeight - textBounds.height() + textBounds.bottom) / 2f) + size.getHeight() - rectHeightPadding - rectHeight - textBounds.top - height);
            if (!drawShadow) {
                drawShadow(canvas, lines, bounds);
                lines.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
            lines.setBounds(bounds);
            lines.draw(canvas);

            // Shifts the same bounds by the text width plus one line and both margins, so the
            // right line starts lineMargin after the text.
            bounds.offset(textBounds.width() + lineWidth + 2 * lineMargin, 0);
            if (!drawShadow) {
                drawShadow(canvas, lines, bounds);
                lines.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
            lines.setBounds(bounds);
            lines.draw(canvas);
        }

        RectF rect = new RectF();
        // The strip spans the secondary text plus rectWidthPadding on each side and fills the
        // bottom rectHeightPadding pixels.
        rect.set((size.getWidth() - subTextBounds.width()) / 2f - rectWidthPadding,
                size.getHeight() - rectHeightPadding,
                (size.getWidth() + subTextBounds.width()) / 2f + rectWidthPadding,
                size.getHeight());
        if(!drawShadow) {
            // (int) (255 * 0.4f) is 102; the alpha goes back to 255 right after, so the text is
            // drawn opaque.
            paint.setAlpha((int) (255 * 0.4f));
        }
        canvas.drawRect(rect, paint);
        paint.setAlpha(255);

        if (!drawShadow) {
            // The large bitmap gets the full 2 px offset and the small one 1 px.
            paint.setShadowLayer(shadowRatio, isLarge ? offsetX : offsetX / 2f,
                    isLarge ? offsetY : offsetY / 2f, shadowColor);
        }
        // Centres the main text within the rectHeight band directly above the strip; subtracting
        // the bounds' left and top turns them into a drawing origin.
        canvas.drawText(displayText,
                (size.getWidth() - textBounds.width()) / 2f - textBounds.left,
                size.getHeight() - rectHeightPadding - rectHeight + (rectHeight - textBounds.height() + textBounds.bottom) / 2f - textBounds.top,
                paint);

        // Centres the secondary text vertically within the bottom strip.
        canvas.drawText(secondaryText,
                (size.getWidth() - subTextBounds.width()) / 2f - subTextBounds.left,
                size.getHeight() + (-rectHeightPadding - subTextBounds.height() + subTextBounds.bottom) / 2f - subTextBounds.top,
                textPaint);
        // The paint is shared with later renders and with draw, so the shadow layer is removed
        // before returning.
        paint.clearShadowLayer();
        return result;
    }

    /**
     * Width is the widest of main text plus both lines and margins, secondary text plus strip
     * padding, and the icon; at the large metrics that is text + 324, secondary + 300, or the icon
     * width. Height is band plus strip, plus iconSize when an icon loaded: 268 + 88 + 370 = 726.
     */
    private Size measureContent(int textSize, int rectWidth, int rectHeight,
                                       int rectHeightPadding, int iconSize, int lineWidth, int lineMargin,
                                       int rectWidthPadding) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        // The secondary text is measured, and later drawn, at the size passed as rectWidth, 75 for
        // the large bitmap.
        textPaint.setTextSize(rectWidth);
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);

        int iconWidth = 0;
        if(iconResId != 0) {
            VectorDrawable icon = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), iconResId, null);
            if (icon != null) {
                iconWidth = iconSize * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
            }
        }
        int width = Math.max(
                Math.max(textBounds.width() + 2 * (lineWidth + lineMargin), subTextBounds.width() + 2 * rectWidthPadding),
                iconWidth);
        int height = rectHeight + rectHeightPadding + (iconWidth == 0 ? 0 : iconSize);
        return new Size(width, height);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean drawShadow, boolean uppercase) {
        // The second flag, which callers set when an icon resource exists, becomes drawIcon.
        return renderBitmap(drawShadow, uppercase, true,
                150, 75, 268, 88, 370, 116, 46, 150);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean drawShadow, boolean uppercase) {
        // Each metric is scaled by textSize / 150 with integer division; textSize 60 gives 30,
        // 107, 35, 148, 46, 18 and 60.
        return renderBitmap(drawShadow, uppercase, false,
                textSize, textSize * 75 / 150, textSize * 268 / 150, textSize * 88 / 150, textSize * 370 / 150, textSize * 116 / 150, textSize * 46 / 150, textSize * 150 / 150);
    }

    @Override
    protected int toPixels(float scale) {
        // Turns the fit ratio into a text size against the 150 base: ratio 0.4 gives 60.
        return (int) (150 * scale);
    }

    @Override
    protected Size getSizeByDefault() {
        // Default size measured at the large metrics, which onMeasure fits into the available
        // space.
        return measureContent(150, 75, 268, 88, 370, 116, 46, 150);
    }
}
