/*
 * Draws a circle and centred text whose colors come from two ColorStateLists, looked up against
 * the current drawable state on every draw. A single TextPaint is recoloured before the circle and
 * again before the text, and alpha and color filter set on it apply to both. onStateChange also
 * keeps a selected flag from the state set.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class StatefulCircleTextDrawable extends Drawable {
    protected boolean selected = false;
    private TextPaint paint;
    private String text;
    private float inset;
    private ColorStateList circleColor;
    private ColorStateList textColor;

    public StatefulCircleTextDrawable(ColorStateList textColor, ColorStateList circleColor, int textSize, float inset) {
        this.textColor = textColor;
        this.circleColor = circleColor;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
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

        int[] state = getState();
        // A state with no matching color falls back to transparent, which hides that part.
        paint.setColor(circleColor.getColorForState(state, Color.TRANSPARENT));
        // Radius is the smaller half-size minus inset; bounds of 60 by 60 with inset 2 give 28.
        canvas.drawCircle(hcenter, vcenter, Math.min(hcenter, vcenter) - inset, paint);

        paint.setColor(textColor.getColorForState(state, Color.TRANSPARENT));
        // Baseline offset centres the text vertically; ascent -20 and descent 6 give yPos =
        // vcenter + 7.
        float yPos = vcenter - (paint.descent() + paint.ascent()) / 2f;

        // text starts null and is passed straight here, so setText must be called before the first
        // draw.
        canvas.drawText(text, hcenter, yPos, paint);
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
