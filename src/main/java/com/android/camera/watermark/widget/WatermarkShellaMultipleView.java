/*
 * Renders a watermark bitmap with the secondary text wrapped in an opposite-aligned column, a
 * full-height vertical line to its right, and the display text after that line, vertically
 * centered. drawWatermark builds the column with a StaticLayout, measures, then draws, and
 * getSizeByDefault builds the same layout at large sizes. createLayout and measureSize both set
 * text sizes on the shared paints, so the layout is built before measuring and drawing.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Size;

import com.hmdglobal.app.camera.R;

public class WatermarkShellaMultipleView extends WatermarkArtView {
    public WatermarkShellaMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isBlackTheme, boolean isDrawIcon) {
        // Large sizes: display text 180, secondary text 60, minimum height 270, spacing 35, stroke
        // 4. No icon is drawn, so isDrawIcon has no effect.
        return drawWatermark(isBlackTheme, true, 180, 60, 270, 35, 4);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isBlackTheme, boolean isDrawIcon) {
        int textSize = this.textSize;
        // The sizes keep their ratio to 180 using integer division; a text size of 90 gives 30,
        // 135 and 17.
        int shortLineLength = textSize * 60 / 180;
        int boxLineLength = textSize * 270 / 180;
        int textSpacing = textSize * 35 / 180;
        int frameStrokeWidth = getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width);

        return drawWatermark(isBlackTheme, false,textSize, shortLineLength, boxLineLength, textSpacing, frameStrokeWidth);
    }

    @Override
    protected Size getSizeByDefault() {
        // Same layout and sizes as createLargeBitmap, so the default size matches the large
        // bitmap.
        StaticLayout layout = createLayout(this.textPaint, 60, 180);
        return measureSize(layout,180, 270, 35);
    }

    @Override
    protected int toPixels(float dp) {
        return (int)(180.0F * dp);
    }

    private Bitmap drawWatermark(boolean isBlackTheme, boolean originalPhotoSize, int fontSizeMultiplier, int extraSpaceSpacing,
                                 int firstContentHeight, int firstContentXPadding, int frameStrokeWidth) {
        this.paint.setStrokeWidth((float) frameStrokeWidth);
        this.paint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        this.textPaint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        // The column is as wide as the display text size (180 at large scale), and the secondary
        // text is sized to extraSpaceSpacing.
        StaticLayout layout = this.createLayout(this.textPaint, extraSpaceSpacing, fontSizeMultiplier);
        Size size = this.measureSize(layout,fontSizeMultiplier, firstContentHeight, firstContentXPadding);
        Bitmap result = this.newBitmap(size, !isBlackTheme);
        Canvas canvas = new Canvas(result);
        if (!isBlackTheme) {
            this.paint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
            this.textPaint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
        }

        canvas.save();
        // Shifts the layout so it is vertically centered; save and restore keep this translation
        // from moving the line and text below.
        canvas.translate(0.0F, ((float)size.getHeight() - (float)layout.getHeight()) / 2.0F);
        layout.draw(canvas);
        canvas.restore();

        // The divider sits one spacing to the right of the column. With column width 180 and
        // spacing 35 it is at 215, and the display text starts at 285 or later.
        float line1X = layout.getWidth() + firstContentXPadding;
        float textX = (float)this.computeTextX(layout, textBounds, firstContentXPadding);
        // Casting to int puts the line on a whole pixel.
        canvas.drawLine((float)((int)line1X), 0.0F, (float)((int)line1X), size.getHeight(), this.paint);
        // The baseline centers the glyph box vertically in the full bitmap height.
        canvas.drawText(displayText, textX, ((float)size.getHeight() - (float)textBounds.height()) / 2.0F - (float)textBounds.top, this.paint);

        this.paint.clearShadowLayer();
        this.textPaint.clearShadowLayer();
        return result;
    }

    private Size measureSize(StaticLayout layout, int fontSizeMultiplier, int extraSpaceSpacing, int firstContentHeight) {
        this.paint.setTextSize((float) fontSizeMultiplier);
        this.paint.getTextBounds(this.displayText, 0, this.displayText.length(), this.textBounds);
        // The third argument is the minimum height and the fourth the spacing. The width ends at
        // the display text's right bound, and the height is the taller of the column and the
        // minimum height (270 at large scale).
        int width = computeTextX(layout, this.textBounds, firstContentHeight) + textBounds.right;
        int height = Math.max(layout.getHeight(), extraSpaceSpacing);
        return new Size(width, height);
    }

    private StaticLayout createLayout(TextPaint paint, int extraSpaceSpacing, int firstContentHeight) {
        paint.setTextSize((float) extraSpaceSpacing);
        // A line spacing multiplier of 0.9 tightens the lines. includepad true adds font padding
        // at the top and bottom, which layout.getHeight() includes.
        return new StaticLayout(this.secondaryText, paint, firstContentHeight, Layout.Alignment.ALIGN_OPPOSITE, 0.9F, 0.0F, true);
    }

    private int computeTextX(StaticLayout layout, Rect bounds, int contentHeight) {
        // This is where the display text starts: three spacings past the column, or further right
        // if the glyphs reach left of their origin. Column 180 and spacing 35 give 285 unless
        // -bounds.left is larger.
        return Math.max(layout.getWidth() + contentHeight * 3, -bounds.left);
    }
}
