/*
 * Renders an optional icon centered in the bitmap, then draws both text lines rotated -8 degrees
 * around the bitmap center, with the main text above the center and the secondary text below it.
 * measureWatermark sets the text sizes, stretches the secondary letter spacing through
 * fitLetterSpacing, and derives the size from the rotated main text. drawWatermark measures first
 * and then reuses the bounds.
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

public class WatermarkLobsterMultipleView extends WatermarkArtView {

    public WatermarkLobsterMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * largerSize sets the bitmap height and smallerSize sets the margin around the icon. The
     * create methods pass withIcon as smallLayout.
     */
    private Bitmap drawWatermark(boolean forVideo,
                                 boolean smallLayout,
                                 boolean twoPx,
                                 int textSize,
                                 int smallTextSize,
                                 int largerSize,
                                 int smallerSize) {
        paint.setColor(forVideo ? Color.BLACK : Color.WHITE);
        textPaint.setColor(forVideo ? Color.BLACK : Color.WHITE);

        Size paddedWatermark = measureWatermark(textSize, smallTextSize, largerSize);
        Bitmap bitmap = newBitmap(paddedWatermark, !forVideo);
        Canvas canvas = new Canvas(bitmap);

        if (smallLayout) {
            VectorDrawable drawable = (VectorDrawable) ResourcesCompat.getDrawable(getResources(),
                    iconResId, null);
            if (drawable != null) {
                // The icon height leaves smallerSize above and below within largerSize. For
                // example, 300 - 2 × 12 gives 276, and the icon is centered on both axes.
                int iconViewHeight = largerSize - smallerSize * 2;
                int width = drawable.getIntrinsicWidth() * iconViewHeight / drawable.getIntrinsicHeight();
                Rect iconRect = new Rect();
                iconRect.set(0, 0, width, iconViewHeight);
                iconRect.offset((paddedWatermark.getWidth() - width) / 2,
                        (paddedWatermark.getHeight() - iconViewHeight) / 2);
                if (! forVideo) {
                    // For photos, the shadow is drawn before the icon is tinted white with SRC_IN.
                    drawShadow(canvas, drawable, iconRect);
                    drawable.setColorFilter(ContextCompat.getColor(getContext(),
                            android.R.color.white),
                            PorterDuff.Mode.SRC_IN);
                }
                drawable.setBounds(iconRect);
                drawable.draw(canvas);
            }
        }
        // save and restore confine the translation and rotation to the text drawing.
        canvas.save();
        canvas.translate(paddedWatermark.getWidth() / 2f, paddedWatermark.getHeight() / 2f);
        canvas.rotate(-8);
        if (!forVideo) {
            float dx = 1;
            float dy = 1;
            if (twoPx) dx = dy = 2;
            paint.setShadowLayer(0.5f, dx, dy, shadowColor);
            textPaint.setShadowLayer(0.5f, dx, dy, shadowColor);
        }
        // Centers the main text horizontally and vertically on a point 0.2 × textSize above the
        // bitmap center, which is 19.2 px for size 96.
        canvas.drawText(displayText, -textBounds.width() / 2f - textBounds.left,
                -textBounds.height() * 0.5f - textBounds.top - textSize * 0.2f, paint);
        // The glyph top of the secondary text sits half its height plus smallTextSize below the
        // center.
        canvas.drawText(secondaryText, -subTextBounds.width() / 2f - subTextBounds.left,
                subTextBounds.height() / 2f - subTextBounds.top + smallTextSize, textPaint);
        paint.clearShadowLayer();
        textPaint.clearShadowLayer();
        canvas.restore();
        return bitmap;
    }

    private Size measureWatermark(int textSize, int smallTextSize, int largerSize) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        textPaint.setTextSize(smallTextSize);
        fitLetterSpacing();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        //因为主文字旋转了8度角，所以需要计算整体宽度
        //宽度应该为原始宽度按照sinA和cosA旋转后各个值的总和
        //-0.1396263435f 为角度（8度）->弧度的公式换算结果, -0.1396263435f=(float)((-8 * Math.PI) / 180)
        int height = (largerSize);
        // sin(-8°) is about -0.139, so the height term reduces the width. For example, a width of
        // 500 and a height of 100 with size 96 give about 495 - 13.9 + 96 ≈ 577, and the result is
        // never less than largerSize.
        int width = (int) (textBounds.width() * Math.cos(-0.1396263435f)
                + textBounds.height() * Math.sin(-0.1396263435f) + textSize);
        width = Math.max(largerSize,width);
        return new Size(width, height);
    }

    /**
     * Resets the spacing, then widens the secondary text to 7 × its text size without any further
     * cap. For example, size 35 gives a target of 245, and 10 characters 145 px wide give 100 / 10
     * / 35 ≈ 0.29. Text that is already wider keeps a spacing of 0.
     */
    private void fitLetterSpacing() {
        textPaint.setLetterSpacing(0);
        float textSize = textPaint.getTextSize();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        // 副文字最多扩展到7倍字号的宽度
        float rightSpaceWidth = 7f * textSize - subTextBounds.width();
        if (rightSpaceWidth < 0) {
            return;
        }
        float letterSpacing = rightSpaceWidth / secondaryText.length() / textSize;
        textPaint.setLetterSpacing(letterSpacing);

    }

    @Override
    protected Bitmap createLargeBitmap(boolean forVideo, boolean withIcon) {
        // Full-resolution values with a 2 px shadow offset.
        return drawWatermark(forVideo, withIcon,
                true, 96, 35, 300, 12);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean forVideo, boolean withIcon) {
        // Scales the proportions to textSize using integer division. For example, textSize 48
        // gives 17, 150 and 6.
        return drawWatermark(forVideo, withIcon,
                false, textSize, textSize * 35 / 96,
                textSize * 300 / 96, textSize * 12 / 96);
    }

    @Override
    protected int toPixels(float sp) {
        // Converts using the large main text size, 96 px per unit.
        return (int) (96f * sp);
    }

    @Override
    protected Size getSizeByDefault() {
        // The default size is measured with the large layout's fixed values.
        return measureWatermark(96, 35, 300);
    }
}
