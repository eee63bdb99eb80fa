/*
 * Renders a medal-style watermark bitmap: two concentric rings, an arched sash cut out of them and
 * outlined with notched tails at both ends, the display text across the middle, today's date boxed
 * by two rules near the top, and the secondary text wrapped near the bottom. Both bitmap hooks
 * call drawMedal, and the small one scales every large-size constant by textSize/64. measureMedal
 * sizes the bitmap and also sets both paints' text sizes, textBounds and subTextBounds, which
 * drawMedal then reads, so it must run first. The date is captured when the view is built and
 * re-read on each updateContent.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Size;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public class WatermarkMessengerMedalMultipleView extends WatermarkArtView {
    /**
     * Short-style date, computed once at construction and recomputed by updateContent so a view
     * kept across days picks up the new date.
     */
    private String dateInfo = getDateInfo();

    public WatermarkMessengerMedalMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Formats today's date in the system default zone with the default locale's SHORT style, so
     * field order and separators follow the locale.
     */
    private String getDateInfo() {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
        LocalDate currentDate = LocalDate.now();
        return currentDate.format(formatter);
    }

    /**
     * Steps run in an order the cut-outs rely on: rings first, then the sash, whose CLEAR fill
     * erases ring pixels under it, then the texts. Colour is black for printable output and white
     * otherwise, and only the non-printable case adds a shadow offset of 2 px (full size) or 1 px.
     * The medalWidth argument becomes the bitmap height; the width comes out wider, at least 400 +
     * 180 + 208 = 788 in the large call.
     */
    private Bitmap drawMedal(boolean watermarkPrintable, boolean isFullSize, int primaryTextSize,
                             int secondaryTextSize, int subsidiaryTextSize, int medalWidth,
                             int borderWidth, int sashWidth, int sashHeight, int longitudinalMargin) {

        paint.setColor(watermarkPrintable ? Color.BLACK : Color.WHITE);
        textPaint.setColor(watermarkPrintable ? Color.BLACK : Color.WHITE);

        // Argument order matters: subsidiaryTextSize is what measureMedal applies to textPaint, so
        // the date is drawn at that size, while secondaryTextSize only reaches the fitted layout.
        Size size = measureMedal(primaryTextSize, subsidiaryTextSize, medalWidth, longitudinalMargin, sashWidth);
        Bitmap bmp = newBitmap(size, !watermarkPrintable);
        Canvas canvas = new Canvas(bmp);

        if (!watermarkPrintable) {
            float offsetX = isFullSize ? 2 : 1;
            float offsetY = isFullSize ? 2 : 1;

            paint.setShadowLayer(.5f, offsetX, offsetY, shadowColor);
            textPaint.setShadowLayer(.5f, offsetX, offsetY, shadowColor);
        }

        paint.setStyle(Paint.Style.STROKE);

        float centerX = size.getWidth() / 2f;
        float centerY = size.getHeight() / 2f;

        // The outer ring's radius comes from the height and is pulled in by half the stroke so the
        // 3*borderWidth stroke stays inside the bitmap; the large call gives stroke 12 and radius
        // 200 - 6 = 194.
        float ringWidth = 3 * borderWidth;
        paint.setStrokeWidth(ringWidth);
        canvas.drawCircle(centerX, centerY, size.getHeight() / 2f - ringWidth / 2, paint);

        ringWidth = borderWidth;
        paint.setStrokeWidth(ringWidth);
        // The inner ring sits two outer-stroke widths further in: the large call gives radius 200
        // - 24 - 2 = 174 with a 4 px stroke, leaving a gap inside the outer ring.
        float offset = 3 * borderWidth;
        canvas.drawCircle(centerX, centerY, size.getHeight() / 2f - offset * 2 - ringWidth / 2, paint);

        paint.setStrokeWidth(2 * borderWidth);
        // The sash chord runs from x = 0.8*sashWidth to width - 0.8*sashWidth, so it is centred;
        // its ends sit at the top of the display text's box and it bulges upward by sashHeight.
        float ribbonWidth = 1.6f * sashWidth;
        float ribbonHeight = 0.8f * sashWidth;
        float ribbonX = ribbonHeight;
        float ribbonY = (size.getHeight() - textBounds.height()) / 2f;
        drawRibbon(canvas, ribbonX, ribbonY, size.getWidth() - ribbonWidth, sashHeight, sashWidth);

        paint.setStyle(Paint.Style.FILL);
        float textWidth = textBounds.width();
        float textHeight = textBounds.height();
        float textX = (size.getWidth() - textWidth) / 2 - textBounds.left;
        // Centres the display text's ink bounds, then lowers it by a quarter of its text size (16
        // px in the large call).
        float textY = (size.getHeight() - textHeight) * .5f - textBounds.top + primaryTextSize * .25f;
        canvas.drawText(displayText, textX, textY, paint);

        textPaint.setStyle(Paint.Style.STROKE);
        // ringWidth now holds borderWidth, so the rules around the date match the inner ring's
        // stroke.
        textPaint.setStrokeWidth(ringWidth);
        // The two horizontal rules span 90% of the date's width and lie 0.9 date heights above and
        // below the line at 23% of the height, where the date is centred (92 px down in the large
        // call).
        float left = size.getWidth() * .5f - subTextBounds.width() * .45f;
        float right = left + subTextBounds.width() * .9f;
        float top = .23f * size.getHeight() - subTextBounds.height() * .9f;
        float bottom = top + subTextBounds.height() * 1.8f;

        canvas.drawLines(new float[]{left, top, right, top, left, bottom, right, bottom}, textPaint);

        textPaint.setStyle(Paint.Style.FILL);

        float subTextWidth = subTextBounds.width();
        float subTextHeight = subTextBounds.height();
        float subTextX = (size.getWidth() - subTextWidth) / 2 - subTextBounds.left;
        float subTextY = .23f * size.getHeight() - subTextHeight * .5f - subTextBounds.top;
        // The date must be drawn before createFittedLayout, which changes textPaint's size and
        // letter spacing.
        canvas.drawText(dateInfo, subTextX, subTextY, textPaint);

        canvas.save();
        // Secondary text wraps within 60% of medalWidth (240 px large) with its top at 75% of the
        // height; a StaticLayout reports the width it was built with, so layoutX centres that box.
        int maxLayoutWidth = (int) (medalWidth * .6f);
        StaticLayout layout = createFittedLayout(textPaint, secondaryTextSize, maxLayoutWidth);
        float layoutX = (size.getWidth() - layout.getWidth()) / 2f;
        float layoutY = .75f * size.getHeight();
        canvas.translate(layoutX, layoutY);
        layout.draw(canvas);
        canvas.restore();

        // Shadows are cleared because paint and textPaint are shared fields that later drawing
        // reuses.
        paint.clearShadowLayer();
        textPaint.clearShadowLayer();

        return bmp;
    }

    // Arc-shaped sash across the medal: its area is cleared first, then outlined.
    private void drawRibbon(Canvas canvas, float x, float y, float width, float height, float ribbonWidth) {
        // Chord-and-bulge circle: for chord w and bulge h the radius is w²/(8h) + h/2, so the arc
        // passes through (x, y) and (x + width, y) and peaks at y - height, with its centre that
        // radius below the peak.
        float centerX = x + width / 2;
        float halfHeight = height / 2;

        float circleRadius = width * width / height / 8;
        float circleY = y - halfHeight + circleRadius;
        float radius = Math.abs(halfHeight + circleRadius);

        RectF oval = new RectF(centerX - radius, circleY - radius, centerX + radius, circleY + radius);
        // Half the angle the chord subtends at the centre, in degrees; it is also the arc's tilt
        // at each end, which the tails reuse.
        float angle = (float) Math.toDegrees(Math.asin(width / radius / 2.0));

        // Tails are drawn first so the CLEAR fill below erases the parts that pass under the band.
        drawRibbonTails(canvas, x, y, angle, ribbonWidth);

        Path arcPath = new Path();
        // The outer arc sweeps from -90 - angle through the top; the oval shrunk by ribbonWidth
        // supplies the inner arc traced back, closing a curved band ribbonWidth thick.
        arcPath.addArc(oval, -90 - angle, angle * 2);
        oval.inset(ribbonWidth, ribbonWidth);
        arcPath.arcTo(oval, -90 + angle, -angle * 2);
        arcPath.close();

        paint.setStyle(Paint.Style.FILL);
        // CLEAR fill punches the band out of the rings and tails beneath, then the same path is
        // stroked normally; the xfermode must be reset, or later drawing would also erase.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(arcPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(null);
        canvas.drawPath(arcPath, paint);
    }

    /**
     * Each tail is stroked, since paint is still in STROKE style here, in a frame moved to the
     * sash's left chord end, turned by -angle to follow the arc and pushed ribbonWidth along the
     * turned y axis.
     */
    private void drawRibbonTails(Canvas canvas, float x, float y, float angle, float ribbonWidth) {
        // For ribbonWidth 130 the tail box runs from (-78, -78) to (39, 39), with its notch point
        // at (-39, -19.5).
        float right = 0.6f * ribbonWidth;
        float bottom = 0.3f * ribbonWidth;
        Path tail = createTailPath(-right, -right, bottom, bottom);

        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(-angle);
        canvas.translate(0f, ribbonWidth);
        canvas.drawPath(tail, paint);
        canvas.restore();

        // Mirrored tail on the other side of the medal.
        canvas.save();
        // The flip is about the canvas centre, and the sash is centred on the canvas, so the copy
        // lands at the right chord end.
        canvas.scale(-1, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.translate(x, y);
        canvas.rotate(-angle);
        canvas.translate(0f, ribbonWidth);
        canvas.drawPath(tail, paint);
        canvas.restore();
    }

    /**
     * Builds a swallowtail: a box whose left side is notched in to (left/2, midpoint of top and
     * bottom), plus an open stroke from the origin to the bottom-right corner.
     */
    private Path createTailPath(float left, float top, float right, float bottom) {
        Path tail = new Path();
        tail.moveTo(left, top);
        tail.lineTo(right, top);
        tail.lineTo(right, bottom);
        tail.lineTo(left, bottom);
        tail.lineTo(left * 0.5f, (top + bottom) * 0.5f);
        tail.close();
        tail.moveTo(0, 0);
        tail.lineTo(right, bottom);
        return tail;
    }

    /**
     * Width is the larger of medalHeight and the display text width, plus longitudinalMargin on
     * each side and 1.6*sashWidth; height is medalHeight.
     */
    private Size measureMedal(int primaryTextSize, int secondaryTextSize, int medalHeight, int longitudinalMargin, int sashWidth) {
        paint.setTextSize(primaryTextSize);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);

        textPaint.setTextSize(secondaryTextSize);
        textPaint.getTextBounds(dateInfo, 0, dateInfo.length(), subTextBounds);

        float ribbonWidth = 1.6f;
        int medalWidth = Math.max(medalHeight, textBounds.width()) + 2 * longitudinalMargin + (int) (ribbonWidth * sashWidth);
        return new Size(medalWidth, medalHeight);
    }

    /**
     * Lays out secondaryText centred with 0.9 line spacing; if it wraps, letter spacing drops to 0
     * and the size to 95% before the final build, which may still wrap. The size and spacing set
     * here remain on textPaint after return.
     */
    private StaticLayout createFittedLayout(TextPaint textPaint, int textSize, int maxWidth) {
        textPaint.setLetterSpacing(textLetterSpacing);
        textPaint.setTextSize(textSize);
        StaticLayout layout1 = new StaticLayout(secondaryText, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 0.9f, 0f, true);
        if (layout1.getLineCount() > 1) {
            textPaint.setLetterSpacing(.0f);
            textPaint.setTextSize(textSize * .95f);
        }

        return new StaticLayout(secondaryText, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 0.9f, 0f, true);
    }

    @Override
    protected Bitmap createLargeBitmap(boolean watermarkPrintable, boolean multipleWatermark) {
        return drawMedal(watermarkPrintable, true, 64, 24, 40, 400, 4, 130, 30, 90);
    }

    @Override
    protected Bitmap createSmallBitmap(boolean watermarkPrintable, boolean multipleWatermark) {
        int primaryTextSize = textSize;
        // Each large constant times textSize/64 in truncating integer math: textSize 32 gives 12,
        // 20, 200, 2, 65, 15 and 45; below 16, borderWidth becomes 0.
        int secondaryTextSize = 24 * textSize / 64;
        int subsidiaryTextSize = 40 * textSize / 64;
        int medalWidth = 400 * textSize / 64;
        int borderWidth = 4 * textSize / 64;
        int sashWidth = 130 * textSize / 64;
        int sashHeight = 30 * textSize / 64;
        int longitudinalMargin = 90 * textSize / 64;

        return drawMedal(watermarkPrintable, false, primaryTextSize, secondaryTextSize, subsidiaryTextSize, medalWidth, borderWidth, sashWidth, sashHeight, longitudinalMargin);
    }

    @Override
    protected int toPixels(float dp) {
        // 64 is the large primary text size, and the product is truncated: 0.5 gives 32.
        final float density = 64;
        return (int) (density * dp);
    }

    @Override
    protected Size getSizeByDefault() {
        return measureMedal(64, 40, 400, 90, 130);
    }

    @Override
    public void updateContent(boolean watermarkPrintable, boolean multipleWatermark, String timestamp, int tagColor, String handle) {
        // The date is refreshed before delegating, so the new value is in place for anything the
        // superclass call renders.
        dateInfo = getDateInfo();
        super.updateContent(watermarkPrintable, multipleWatermark, timestamp, tagColor, handle);
    }
}
