/*
 * Renders a watermark bitmap with the display text centered inside a stroked rectangle. The
 * secondary text sits at the top right across the rectangle's top edge, and an optional icon sits
 * at the bottom left, with the frame shifted right by an icon padding. createLargeBitmap passes
 * fixed sizes at a display text size of 175, and createSmallBitmap scales the same sizes from the
 * current text size. Both go through drawWatermark, which measures first to set the paints and
 * fill the shared bounds. frameRect is allocated once in initPaints and reused on every draw.
 */
package com.android.camera.watermark.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.Size;

import androidx.core.content.res.ResourcesCompat;

import com.hmdglobal.app.camera.R;

public class WatermarkRozhaOneMultipleView extends WatermarkArtView {

    /**
     * Allocated in initPaints and overwritten on each draw, so drawing needs no new rectangle for
     * the frame.
     */
    private RectF frameRect;

    public WatermarkRozhaOneMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean isBlackTheme, boolean isDrawIcon) {
        // Large sizes, in order: display text 175, secondary text 90, horizontal content padding
        // 110, frame bottom 380, icon height 340, icon horizontal offset 82, icon vertical extra
        // 9, stroke 4. The icon offsets stay here even when isDrawIcon is false.
        return drawWatermark(isBlackTheme, isDrawIcon,
                true,175,90,110,380,340, 82, 9, 4);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean isBlackTheme, boolean isDrawIcon) {

        int textSize = this.textSize;
        // When isDrawIcon is false, the icon height and both icon offsets become 0, so the frame
        // starts at the left edge plus half the stroke. For text size 70 this gives 36, 44 and
        // 152, and with an icon 136, 32 and 3.
        return drawWatermark(isBlackTheme, isDrawIcon,false,textSize,textSize * 90 / 175,textSize * 110 / 175,
                textSize * 380 / 175, isDrawIcon? textSize * 340 / 175 : 0, isDrawIcon? textSize * 82 / 175 : 0,
                isDrawIcon? textSize * 9 / 175 : 0,
                this.getResources().getDimensionPixelSize(R.dimen.watermark_frame_stroke_width));
    }

    @Override
    protected int toPixels(float dp) {
        // Scales by the large display text size, so 0.5 gives 87 (87.5 truncated).
        return (int)(175.0F * dp);
    }

    @Override
    protected void initPaints() {
        // The base paints are set up first; frameRect is then created for drawWatermark.
        super.initPaints();
        this.frameRect = new RectF();
    }

    @Override
    protected Size getSizeByDefault() {
        // Icon offsets are reserved only when an icon resource is set.
        return measureSize(175,90,110, 380, iconResId != 0? 82 : 0, iconResId != 0? 9 : 0);
    }

    private Bitmap drawWatermark(boolean isBlackTheme, boolean isHasIcon,
                                 boolean originalPhotoSize, int fontSizeMultiplier, int extraSpaceSpacing, int firstContentXPadding,
                                 int firstContentHeight, int iconHeight, int iconXPadding, int iconYPadding,
                                 int frameStrokeWidth) {
        this.paint.setStrokeWidth((float) frameStrokeWidth);
        this.paint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        this.textPaint.setColor(isBlackTheme?Color.BLACK:Color.WHITE);
        // Sets the text sizes on both paints and fills textBounds and subTextBounds before
        // anything is placed; iconHeight does not enter the measurement.
        Size size = this.measureSize(fontSizeMultiplier, extraSpaceSpacing, firstContentXPadding, firstContentHeight, iconXPadding, iconYPadding);
        Bitmap result = this.newBitmap(size, !isBlackTheme);
        Canvas canvas = new Canvas(result);

        if (isHasIcon) {
            VectorDrawable drawable = (VectorDrawable) ResourcesCompat.getDrawable(this.getResources(),
                    this.iconResId, null);
            if (drawable != null) {
                int iconWidth = drawable.getIntrinsicWidth() * iconHeight / drawable.getIntrinsicHeight();
                Rect iconRect = new Rect();
                // The icon keeps its aspect ratio at iconHeight and sits at the left edge, with
                // its bottom on the bitmap's bottom edge.
                iconRect.set(0, 0, iconWidth, iconHeight);
                iconRect.offset(0, size.getHeight() - iconHeight);
                if (!isBlackTheme) {
                    this.drawShadow(canvas, drawable, iconRect);
                    drawable.setColorFilter(ContextCompat.getColor(this.getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                }

                drawable.setBounds(iconRect);
                drawable.draw(canvas);
            }
        }

        // The shadow offset is 2 for the large bitmap and 1 for the small one. It is set after the
        // icon, so it applies to the frame stroke and both texts.
        if (!isBlackTheme) {
            this.paint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
            this.textPaint.setShadowLayer(0.5F, (float) (originalPhotoSize ? 2 : 1), (float) (originalPhotoSize ? 2 : 1), this.shadowColor);
        }

        // Insetting by half the stroke keeps the stroke, which straddles the rectangle's edges,
        // inside the bitmap; the right edge drops one more pixel. The top sits half the secondary
        // text's height down, so the top edge crosses the middle of the secondary text row.
        float one1F = (float)frameStrokeWidth / 2.0F;
        this.paint.setStyle(Paint.Style.STROKE);
        this.frameRect.set(one1F + (float)iconXPadding, subTextBounds.height()/2.0F, (float)size.getWidth() - one1F - 1f, (float)firstContentHeight);
        canvas.drawRect(this.frameRect, this.paint);
        // CLEAR turns covered pixels transparent whatever the paint color is. It is reset right
        // after, so the texts draw normally.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.paint.setStyle(Paint.Style.FILL);

        // clear the part of the frame's top edge behind the secondary text
        canvas.drawRect((float)(size.getWidth() - iconXPadding - subTextBounds.width()) - 0.6F * (float)extraSpaceSpacing, 0, size.getWidth(), subTextBounds.height() + (float)extraSpaceSpacing * 0.5F, this.paint);
        this.paint.setXfermode(null);
        // Centers the glyphs across frameRect's width, shifted right by iconXPadding to follow the
        // frame's offset; the half-stroke inset is not added.
        float textX = (float)(frameRect.width() - (float)textBounds.width()) / 2.0F - (float)textBounds.left + (float)iconXPadding;
        // The baseline centers the glyph box vertically inside frameRect, shifted down by half of
        // textBounds.bottom.
        canvas.drawText(displayText, textX, frameRect.top + ((float)frameRect.height() - (float)textBounds.height() + (float)textBounds.bottom) / 2.0F - (float)textBounds.top, this.paint);

        // Right-aligns the secondary text with a 1 pixel margin. The baseline at -top + 1 puts its
        // glyph top 1 pixel below the bitmap's top.
        float subTextX = size.getWidth() - subTextBounds.width() - subTextBounds.left - 1;
        canvas.drawText(this.secondaryText, subTextX, -subTextBounds.top + 1, textPaint);

        // The paints are shared, so the shadow is removed before returning; the style stays FILL
        // and the stroke width as set.
        this.paint.clearShadowLayer();
        this.textPaint.clearShadowLayer();

        return result;
    }

    private Size measureSize(int fontSizeMultiplier, int extraSpaceSpacing, int firstContentXPadding,
                             int firstContentHeight, int iconXPadding, int iconYPadding) {
        this.paint.setTextSize((float) fontSizeMultiplier);
        this.paint.getTextBounds(this.displayText, 0, this.displayText.length(), this.textBounds);
        this.textPaint.setTextSize((float) extraSpaceSpacing);
        this.textPaint.getTextBounds(this.secondaryText, 0, this.secondaryText.length(), this.subTextBounds);

        // Takes the wider of the display text and the secondary text plus twice extraSpaceSpacing,
        // then adds padding on both sides and the icon offset. Large example with text 500 and
        // secondary 300: max(500, 480) + 220 + 82 = 802.
        int width = Math.max(this.textBounds.width(), (int)(float)(subTextBounds.width() + extraSpaceSpacing*2)) + firstContentXPadding * 2 + iconXPadding;

        // Half the secondary text height is where the frame's top edge sits; iconYPadding is added
        // below the frame bottom.
        int height = subTextBounds.height() / 2;

        return new Size(width, firstContentHeight + height + iconYPadding);
    }
}
