/*
 * Draws a centred text label and, while the state includes state_selected, a filled circle behind
 * it with the text cut out. One TextPaint serves both circle and text, so alpha and color filter
 * apply to both; onStateChange sets the flag that draw reads.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class CircleTextDrawable extends Drawable {
    protected boolean selected = false;
    protected TextPaint paint;
    protected String text;
    private int inset;

    public CircleTextDrawable(int textColor, int textSize, int inset) {

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, 500, false);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        this.inset = inset;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        float hcenter = getBounds().width() / 2.0f;
        float vcenter = getBounds().height() / 2.0f;

        if (selected) {
            // Radius is the smaller half-size less inset; bounds of 100 by 80 with inset 4 give 40
            // - 4 = 36.
            canvas.drawCircle(hcenter, vcenter, Math.min(hcenter, vcenter) - inset, paint);
            // CLEAR makes the following text erase the circle's pixels, leaving the label as a
            // transparent cutout.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // Moves the baseline so the text's vertical middle sits on vcenter; ascent is negative, so
        // ascent -30 and descent 8 put the baseline 11 below the centre.
        float yPos = vcenter - (paint.descent() + paint.ascent()) / 2f;

        canvas.drawText(text, hcenter, yPos, paint);

        if (selected) {
            // Reset so the next circle is painted normally instead of cleared.
            paint.setXfermode(null);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean statefulStateChange = super.onStateChange(stateSet);

        // Recomputed from scratch on each call, so losing state_selected clears the flag.
        selected = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_selected) {
                selected = true;
                break;
            }
        }

        return statefulStateChange;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

}
