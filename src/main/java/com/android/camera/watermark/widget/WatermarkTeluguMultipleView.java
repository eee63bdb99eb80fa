/*
 * Renders a watermark bitmap with the display text centered in a stroked rectangle at the top and
 * the secondary text centered in a filled band along the bottom, with a gap between them. The two
 * paints get opposite colors, so the secondary text contrasts with the band behind it.
 * createLargeBitmap uses fixed sizes at display text size 150, and createSmallBitmap scales them
 * from the current text size. drawWatermark measures first, which sets the text sizes and the
 * bounds used for placement.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;

import com.hmdglobal.app.camera.R;

public class WatermarkTeluguMultipleView extends WatermarkArtView {
    public WatermarkTeluguMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isColorBackground, boolean isDrawIcon) {
        // Large sizes: display text 150, secondary text 67, frame height 225, bottom band height
        // 94, gap 31, stroke basis 4. isDrawIcon has no effect; no icon is drawn.
        return drawWatermark(isColorBackground, true,
                150, 67 , 225, 94,
                31, 4);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isColorBackground, boolean isDrawIcon) {
        int textSize = this.textSize;
        // Integer division by 150: a text size of 60 gives 26, 90, 37 and 12.
        int smallScaleProportionTextSize = textSize * 67 / 150;
        int smallScaleProportionBorderHeight = textSize * 225 / 150;
        int smallScaleProportionTranscriptionHeight = textSize * 94 / 150;
        int smallScaleProportionBottomMargin = textSize * 31 / 150;
        int frameStrokeWidth = getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width);

        return drawWatermark(isColorBackground,false,
                textSize, smallScaleProportionTextSize, smallScaleProportionBorderHeight, smallScaleProportionTranscriptionHeight,
                smallScaleProportionBottomMargin, frameStrokeWidth);
    }

    @Override
    protected Size getSizeByDefault() {
        // Same sizes as the large bitmap, so the default size matches it.
        return measureSize(150, 67 , 225, 94, 31);
    }

    @Override
    protected int toPixels(float dp) {
        return (int)(150.0F * dp);
    }

    private Bitmap drawWatermark(boolean isColorBackground, boolean originalPhotoSize,
                                 int fontSizeMultiplier, int extraSpaceSpacing,
                                 int firstContentHeight, int firstContentXPadding, int iconMarginTop,
                                 int frameStrokeWidth) {
        // Black frame with white secondary text on the color variant, and white with black
        // otherwise.
        paint.setColor(isColorBackground ? Color.BLACK : Color.WHITE);
        textPaint.setColor(isColorBackground ? Color.WHITE : Color.BLACK);
        Size size = measureSize(fontSizeMultiplier, extraSpaceSpacing, firstContentHeight, firstContentXPadding, iconMarginTop);
        Bitmap result = newBitmap(size, !isColorBackground);

        Canvas canvas = new Canvas(result);
        RectF rectF = new RectF();
        rectF.set(0, size.getHeight() - firstContentXPadding, size.getWidth(), size.getHeight());

        // On the non-color variant the band is drawn at alpha 102 of 255, about 40 percent. Alpha
        // goes back to opaque right after, before the frame and text are drawn.
        if (!isColorBackground) {
            paint.setAlpha(102);
        }
        canvas.drawRect(rectF , paint);
        paint.setAlpha(0xff);

        // The shadow is set after the band, so only the frame and display text get it; textPaint
        // gets none here.
        if (!isColorBackground) {
            paint.setShadowLayer(0.5f, (originalPhotoSize ? 2 : 1), (originalPhotoSize ? 2 : 1), shadowColor);
        }

        // Half the stroke, truncated: 4 gives 2 and 3 gives 1.
        int halfStrokeWidth = (int)(frameStrokeWidth / 2.0f);
        // The frame spans the top firstContentHeight pixels, and its right edge drops one extra
        // pixel.
        rectF.set(halfStrokeWidth, halfStrokeWidth, size.getWidth() - halfStrokeWidth - 1, firstContentHeight);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rectF , paint);
        // The style goes back to FILL, so the text and the next call's band draw filled.
        paint.setStyle(Paint.Style.FILL);

        float textX = (size.getWidth() - textBounds.width()) / 2.0f - textBounds.left;
        // Centers the glyph box vertically within the frame's height, shifted down by half of
        // textBounds.bottom.
        canvas.drawText(displayText, textX,
                ((firstContentHeight - textBounds.height() + textBounds.bottom) / 2.0f - textBounds.top), paint);

        float subTextX = (size.getWidth() - subTextBounds.width()) / 2.0f - subTextBounds.left;
        // Centers the secondary text vertically in the bottom band: its glyph top lands at height
        // - (band + text height) / 2.
        canvas.drawText(secondaryText, subTextX,
                size.getHeight() - (firstContentXPadding + subTextBounds.height()) / 2.0f - subTextBounds.top, textPaint);

        paint.clearShadowLayer();
        return result;
    }

    private Size measureSize(int fontSizeMultiplier, int extraSpaceSpacing,
                             int firstContentHeight, int firstContentXPadding, int iconMarginTop) {
        paint.setTextSize(fontSizeMultiplier);
        paint.getTextBounds(displayText, 0, displayText.length(), this.textBounds);
        textPaint.setTextSize(extraSpaceSpacing);
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), this.subTextBounds);

        // Adds one display text size of margin to the wider text; text 400 and secondary 250 at
        // large scale give 550.
        int width = Math.max(textBounds.width(), subTextBounds.width()) + fontSizeMultiplier;
        // The height stacks the band, frame and gap: 94 + 225 + 31 = 350 at large scale. The frame
        // takes the top, the gap follows, then the band.
        int height = firstContentXPadding + firstContentHeight + iconMarginTop;
        return new Size(width, height);
    }
}
