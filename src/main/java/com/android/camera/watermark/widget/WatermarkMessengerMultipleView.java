/*
 * Renders a watermark bitmap of an optional centred vector logo, with the display text across its
 * middle and the secondary text wrapped below. Both bitmap hooks call drawWatermark, and the small
 * one scales the large constants by textSize/80. measureWatermark sets paint's text size and
 * textBounds, which drawWatermark then uses to place the text. The bitmap is as tall as the logo
 * box and as wide as the wider of that box and the text. Non-printable output is white with a
 * shadow, and printable output is black without one.
 */
package com.android.camera.watermark.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Size;

import androidx.core.content.res.ResourcesCompat;

public class WatermarkMessengerMultipleView extends WatermarkArtView {

    public WatermarkMessengerMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The logo is drawn first and the secondary layout last, because createFittedLayout changes
     * textPaint's size and spacing.
     */
    private Bitmap drawWatermark(boolean watermarkPrintable, boolean showLogo, boolean isFullSize, int textSize, int secondaryTextSize, int logoSize, int logoOffset) {
        paint.setColor(watermarkPrintable ? Color.BLACK : Color.WHITE);
        textPaint.setColor(watermarkPrintable ? Color.BLACK : Color.WHITE);

        Size size = measureWatermark(textSize, logoSize);
        Bitmap bmp = newBitmap(size, !watermarkPrintable);
        Canvas canvas = new Canvas(bmp);

        if (showLogo) {
            // If the drawable comes back null the logo is skipped, but the text is still drawn.
            VectorDrawable vectorDrawable = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), iconResId, null);
            if (vectorDrawable != null) {
                // The icon fills the logo box less logoOffset on each side and keeps its intrinsic
                // aspect ratio in integer math: the large call gives height 380 - 10 = 370, and a
                // square icon is then 370 wide.
                int iconHeight = logoSize - logoOffset * 2;
                int iconWidth = iconHeight * vectorDrawable.getIntrinsicWidth() / vectorDrawable.getIntrinsicHeight();
                Rect iconRect = new Rect();
                iconRect.set(0, 0, iconWidth, iconHeight);
                iconRect.offset((size.getWidth() - iconWidth) / 2, (size.getHeight() - iconHeight) / 2);

                if (!watermarkPrintable) {
                    drawShadow(canvas, vectorDrawable, iconRect);
                    // SRC_IN recolours every drawn pixel white while keeping its alpha, so the
                    // icon's shape is unchanged.
                    vectorDrawable.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                }

                vectorDrawable.setBounds(iconRect);
                vectorDrawable.draw(canvas);
            }
        }

        if (!watermarkPrintable) {
            float offsetX = isFullSize ? 2 : 1;
            float offsetY = isFullSize ? 2 : 1;

            paint.setShadowLayer(.5f, offsetX, offsetY, shadowColor);
            textPaint.setShadowLayer(.5f, offsetX, offsetY, shadowColor);
        }

        // Display text ink is centred both ways, then lowered by a quarter of textSize (20 px in
        // the large call).
        float textX = (size.getWidth() - textBounds.width()) / 2f - textBounds.left;
        float textY = (size.getHeight() - textBounds.height()) * .5f - textBounds.top + textSize * .25f;
        canvas.drawText(displayText, textX, textY, paint);

        canvas.save();
        // Secondary text wraps within 60% of logoSize (228 px large); its top sits 1.4 secondary
        // sizes below the centre (190 + 56 = 246 px large), and layoutX centres the layout's fixed
        // width.
        int maxLayoutWidth = (int) (logoSize * .6f);
        StaticLayout layout = createFittedLayout(textPaint, secondaryTextSize, maxLayoutWidth);
        float layoutX = ((float) size.getWidth() - layout.getWidth()) / 2f;
        float layoutY = size.getHeight() / 2f + 1.4f * secondaryTextSize;
        canvas.translate(layoutX, layoutY);
        layout.draw(canvas);
        canvas.restore();

        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bmp;
    }

    /**
     * As a side effect this sets paint's text size and textBounds for drawWatermark; the large
     * call gives 380 tall and max(380, text width) wide.
     */
    private Size measureWatermark(int textSize, int logoSize) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        int watermarkSize = Math.max(logoSize, textBounds.width());
        return new Size(watermarkSize, logoSize);
    }

    /**
     * Same fitting as the medal view, but a wrapped first build shrinks the text to 90% with no
     * letter spacing; the result may still wrap, and textPaint keeps these settings.
     */
    private StaticLayout createFittedLayout(TextPaint textPaint, int textSize, int maxWidth) {
        textPaint.setLetterSpacing(textLetterSpacing);
        textPaint.setTextSize(textSize);
        StaticLayout layout1 = new StaticLayout(secondaryText, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 0.9f, 0f, true);
        if (layout1.getLineCount() > 1) {
            textPaint.setLetterSpacing(.0f);
            textPaint.setTextSize(textSize * .9f);
        }

        return new StaticLayout(secondaryText, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 0.9f, 0f, true);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean watermarkPrintable, boolean showLogo) {
        return drawWatermark(watermarkPrintable, showLogo, true, 80, 40, 380, 5);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean watermarkPrintable, boolean showLogo) {
        int textSize = this.textSize;
        // Large constants times textSize/80 in truncating integer math: textSize 40 gives 20, 190
        // and 2.
        int secondaryTextSize = 40 * this.textSize / 80;
        int logoHeight = 380 * this.textSize / 80;
        int logoPadding = 5 * this.textSize / 80;

        return drawWatermark(watermarkPrintable, showLogo, false, textSize, secondaryTextSize, logoHeight, logoPadding);
    }

    @Override
    protected int toPixels(float dp) {
        // 80 is the large text size: 0.5 gives 40.
        final float density = 80;
        return (int) (density * dp);
    }

    @Override
    protected Size getSizeByDefault() {
        return measureWatermark(80, 380);
    }
}
