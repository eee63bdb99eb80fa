/*
 * Renders a centered text watermark as a bitmap. It has an optional icon at the top, the display
 * text in a band below it, and the secondary text in a bottom band with a short horizontal stroke
 * on each side. The large and small entry points feed one drawing routine with the same set of
 * sizes; the small one scales them from the current text size, and the default size uses the large
 * values. Measuring runs first inside drawing, because it sets both paints' text sizes and fills
 * the shared text bounds that every placement reads.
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

public class WatermarkRozhaOneFlowerMultipleView extends WatermarkArtView {
    public WatermarkRozhaOneFlowerMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isBlackTheme, boolean isDrawIcon) {
        // Fixed large-scale sizes, in order: display text size 150, secondary text size 90, text
        // band height 210, bottom band height 105, icon height 480, stroke segment length 23,
        // stroke width 7.
        return drawWatermark(isBlackTheme, isDrawIcon,true, 150, 90, 210, 105, 480, 23, 7);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isBlackTheme, boolean isDrawIcon) {
        int textSize = this.textSize;
        // Each size keeps its large-scale ratio to 150 using integer division. A text size of 60
        // gives 36, 84, 42, 192 and 9, since 60 * 23 / 150 = 9.2 truncates.
        int smallScaleProportionTextSize = textSize * 90 / 150;
        int smallScaleProportionMargin = textSize * 210 / 150;
        int smallScaleProportionPadding = textSize * 105 / 150;
        int width = textSize * 480 / 150;
        int textSpacing = textSize * 23 / 150;
        // The stroke width comes from a dimension resource instead of the 150 ratio, so it does
        // not scale with the text size.
        int frameStrokeWidth = getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width);
        return drawWatermark(isBlackTheme, isDrawIcon, false, textSize, smallScaleProportionTextSize, smallScaleProportionMargin, smallScaleProportionPadding, width, textSpacing, frameStrokeWidth);
    }

    @Override
    protected Size getSizeByDefault() {
        // Uses the large sizes, so the default size matches what createLargeBitmap produces for
        // the same texts and icon.
        return measureSize(150,90, 210, 105, 480, 23);
    }

    @Override
    protected int toPixels(float dp) {
        // Scales by the large display text size, so 0.5 gives 75; the cast truncates toward zero.
        return (int)(150.0F * dp);
    }

    private Bitmap drawWatermark(boolean isBlackTheme, boolean isHasIcon, boolean originalPhotoSize,
                                 int fontSizeMultiplier, int secondaryTextSize, int contentHeight, int frameLineHeight,
                                 int iconHeight, int frameWidth, int frameStrokeWidth) {
        paint.setStrokeWidth(frameStrokeWidth);
        this.paint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        this.textPaint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        // Must run before any placement below: it sets the text size on both paints and fills
        // textBounds and subTextBounds, which every coordinate after this reads.
        Size size = this.measureSize(fontSizeMultiplier, secondaryTextSize, contentHeight, frameLineHeight, iconHeight, frameWidth);
        Bitmap bitmap = this.newBitmap(size, !isBlackTheme);
        Canvas canvas = new Canvas(bitmap);
        if (isHasIcon) {
            VectorDrawable vectorDrawable = (VectorDrawable) ResourcesCompat.getDrawable(this.getResources(), this.iconResId, null);
            if (vectorDrawable != null) {
                // Keeps the drawable's aspect ratio at the requested height; a 24 by 24 drawable
                // at height 480 becomes 480 wide.
                int iconwidth = vectorDrawable.getIntrinsicWidth() * iconHeight / vectorDrawable.getIntrinsicHeight();
                Rect rect = new Rect();
                // Centers the icon horizontally across the bitmap, with its top on the bitmap's
                // top edge.
                rect.set((size.getWidth() - iconwidth) / 2, 0, (size.getWidth() + iconwidth) / 2, iconHeight);
                // On the light variant drawShadow runs before the white tint and the final draw,
                // so the icon itself is painted after it.
                if (!isBlackTheme) {
                    this.drawShadow(canvas, vectorDrawable, rect);
                    vectorDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                }

                vectorDrawable.setBounds(rect);
                vectorDrawable.draw(canvas);
            }
        }

        // The shadow offset is 2 pixels on the large bitmap and 1 on the small one. It is set
        // after the icon, so it applies only to the texts and strokes.
        if (!isBlackTheme) {
            this.paint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
            this.textPaint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
        }

        // This is the vertical middle of the bottom band.
        float lineY = (float) size.getHeight() - (float) frameLineHeight / 2.0F;
        // startX and endX sit one frameWidth outside the secondary text's edges, and each stroke
        // spans another frameWidth outward. Strokes plus gaps therefore take subTextBounds.width()
        // + 4 * frameWidth, the same term measureSize reserves. With text width 300 and frameWidth
        // 23, the left stroke runs from center - 196 to center - 173.
        float startX = ((float) size.getWidth() - (float) this.subTextBounds.width()) / 2.0F - (float) frameWidth;
        float endX = ((float) size.getWidth() + (float) this.subTextBounds.width()) / 2.0F + (float) frameWidth;
        // The strokes are drawn with textPaint, so they take the secondary text's color and
        // shadow.
        this.textPaint.setStrokeWidth((float) frameStrokeWidth);

        canvas.drawLines(new float[]{startX - (float) frameWidth, lineY, startX, lineY, endX, lineY, endX + (float) frameWidth, lineY}, this.textPaint);

        // Subtracting textBounds.left centers the visible glyphs rather than the pen origin.
        float textX = ((float) size.getWidth() - (float) this.textBounds.width()) / 2.0F - (float) this.textBounds.left;
        // The baseline puts the glyph box in the middle of the text band, which ends where the
        // bottom band starts. Adding textBounds.bottom shifts it down by half the descent.
        canvas.drawText(this.displayText, textX, (float) (size.getHeight() - frameLineHeight - contentHeight) + ((float) contentHeight - (float) this.textBounds.height() + (float) this.textBounds.bottom) / 2.0F - (float) this.textBounds.top, this.paint);

        float subTextX = ((float) size.getWidth() - (float) this.subTextBounds.width()) / 2.0F - (float) this.subTextBounds.left;
        // Same centering as the display text, applied to the bottom band of height
        // frameLineHeight.
        canvas.drawText(this.secondaryText, subTextX, (float) size.getHeight() + (-this.subTextBounds.height() + (float) (-frameLineHeight) + (float) this.subTextBounds.bottom) / 2.0F - (float) this.subTextBounds.top, this.textPaint);
        // The paints are shared with the rest of the class, so the shadow is removed before
        // returning; the stroke width stays as set.
        this.paint.clearShadowLayer();
        this.textPaint.clearShadowLayer();
        return bitmap;
    }

    private Size measureSize(int fontSizeMultiplier, int secondaryTextSize, int contentHeight, int frameLineHeight,
                             int iconHeight, int frameWidth) {
        this.paint.setTextSize((float) fontSizeMultiplier);
        this.paint.getTextBounds(this.displayText, 0, this.displayText.length(), this.textBounds);
        this.textPaint.setTextSize((float) secondaryTextSize);
        this.textPaint.getTextBounds(this.secondaryText, 0, this.secondaryText.length(), this.subTextBounds);
        int iconwidth = 0;
        // Icon space is reserved whenever iconResId is non-zero and the drawable loads. This holds
        // regardless of the isHasIcon flag that drawWatermark receives.
        if (this.iconResId != 0) {
            VectorDrawable vectorDrawable = (VectorDrawable) ResourcesCompat.getDrawable(this.getResources(), this.iconResId, null);
            if (vectorDrawable != null) {
                iconwidth = vectorDrawable.getIntrinsicWidth() * iconHeight / vectorDrawable.getIntrinsicHeight();
            }
        }

        // The width is the widest of the display text, the secondary text plus its four stroke
        // lengths, and the icon. Text 400, secondary 300 with frameWidth 23 (300 + 92 = 392) and
        // icon 480 gives 480.
        int width = Math.max(Math.max(this.textBounds.width(), this.subTextBounds.width() + frameWidth * 4), iconwidth);
        // Icon height counts only when an icon width was found. Otherwise the height is
        // contentHeight + frameLineHeight, which is 210 + 105 = 315 at large scale.
        int height = iconwidth == 0 ? 0 : iconHeight;
        return new Size(width, contentHeight + frameLineHeight + height);

    }
}
