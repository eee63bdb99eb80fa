/*
 * Renders the main text between two horizontal strokes that match its width, with a secondary line
 * below whose letter spacing is widened toward the main text's width. measureWatermark sets the
 * text sizes, calls setTagLetterSpacing, and then remeasures the secondary text with the new
 * spacing. drawWatermark takes every coordinate from those bounds.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Size;

import com.hmdglobal.app.camera.R;

public class WatermarkGiraffeyMultipleView extends WatermarkArtView {
    public WatermarkGiraffeyMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap drawWatermark(boolean forVideo,
                                 boolean twoPx,
                                 int textSize,
                                 int smallTextSize,
                                 int layoutSize,
                                 int tagStrokeWidth) {
        paint.setColor(forVideo ? Color.BLACK : Color.WHITE);
        paint.setStrokeWidth(tagStrokeWidth);
        textPaint.setColor(forVideo ? Color.BLACK : Color.WHITE);

        Size paddedWatermark = measureWatermark(textSize, smallTextSize, layoutSize);

        Bitmap bitmap = newBitmap(paddedWatermark, !forVideo);

        Canvas canvas = new Canvas(bitmap);

        // Half the stroke width is inset so that the full thickness of each stroke stays inside
        // the bitmap.
        float offset = tagStrokeWidth / 2f;

        float lineStartX = (paddedWatermark.getWidth() - textBounds.width()) / 2f;
        float lineStopX = lineStartX + textBounds.width();
        float lineTopY = offset;
        // The bottom stroke sits layoutSize below the main text, mirroring the layoutSize gap
        // above it.
        float lineBottomY = (textBounds.height() + layoutSize * 2) - offset;

        if (!forVideo) {
            float dx = 1;
            float dy = 1;
            if (twoPx) dx = dy = 2;
            paint.setShadowLayer(0.5f, dx, dy, shadowColor);
            textPaint.setShadowLayer(0.5f, dx, dy, shadowColor);
        }

        canvas.drawLine(lineStartX, lineTopY,
                lineStopX, lineTopY,
                paint);
        canvas.drawLine(lineStartX, lineBottomY,
                lineStopX, lineBottomY,
                paint);

        // Places the glyph top exactly layoutSize below the top edge.
        canvas.drawText(displayText,
                lineStartX - textBounds.left,
                layoutSize - textBounds.top,
                paint);
        // Centers the secondary text horizontally, with its glyph bottom one pixel above the
        // bitmap's bottom edge.
        canvas.drawText(secondaryText,
                (paddedWatermark.getWidth() - subTextBounds.width()) / 2f - subTextBounds.left,
                paddedWatermark.getHeight() - subTextBounds.height() - subTextBounds.top - 1,
                textPaint);

        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bitmap;
    }

    private Size measureWatermark(int textSize, int smallTextSize, int layoutSize) {
        paint.setTextSize(textSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        textPaint.setTextSize(smallTextSize);
        setTagLetterSpacing(textBounds.width());
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);

        int width = Math.max(textBounds.width(), subTextBounds.width());
        // Two layoutSize gaps surround the main text between the strokes, and another half
        // layoutSize separates the strokes from the secondary line.
        int height = textBounds.height() + (int) (layoutSize * 2.5f) + subTextBounds.height();
        return new Size(width, height);
    }

    /**
     * The spacing is reset to 0 first so the measurement reflects unspaced text. The target width
     * is the smaller of the main text width and 10 × textSize. For example, textSize 58, a main
     * width of 600, and 8 characters 400 px wide give 200 / 8 / 58 ≈ 0.43, capped by
     * textLetterSpacing. A secondary text that is already wider keeps a spacing of 0.
     */
    private void setTagLetterSpacing(int textWidth) {
        textPaint.setLetterSpacing(0);
        float textSize = textPaint.getTextSize();
        textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), subTextBounds);
        // 文字最大可扩充为真实文字大小的10倍，
        float rightSpaceWidth = Math.min(textWidth, textSize * 10) - subTextBounds.width();
        // 当计算的小文字长度大于大文字长度则不再扩展
        if (rightSpaceWidth < 0) {
            return;
        }
        float letterSpacing = Math.min(textLetterSpacing, rightSpaceWidth / secondaryText.length() / textSize);
        textPaint.setLetterSpacing(letterSpacing);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean forVideo, boolean twoPx) {
        // Full-resolution values, with a 4 px stroke and a 2 px shadow offset.
        return drawWatermark(forVideo, true, 180, 58, 50, 4);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean forVideo, boolean twoPx) {
        // Scales the proportions to textSize using integer division. The stroke width comes from a
        // dimension resource.
        return drawWatermark(forVideo, false, textSize,
                textSize * 58 / 180, textSize * 50 / 180,
                getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width));
    }

    @Override
    protected int toPixels(float sp) {
        // Converts using the large main text size, 180 px per unit.
        return (int) (180f * sp);
    }

    @Override
    protected Size getSizeByDefault() {
        // The default size is measured with the large layout's fixed values.
        return measureWatermark(180, 58, 50);
    }
}
