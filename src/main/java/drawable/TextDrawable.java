/*
 * Draws only the inherited label, centred with the same baseline shift, with no circle; while
 * selected it first clears the shared paint's color filter.
 */
package drawable;

import android.graphics.Canvas;

public class TextDrawable extends CircleTextDrawable {
    public TextDrawable(int textColor, int textSize, int inset ) {
        super(textColor, textSize, inset);
    }

    @Override
    public void draw(Canvas canvas) {
        float hcenter = getBounds().width() / 2.0f;
        float vcenter = getBounds().height() / 2.0f;

        if (selected) {
            setColorFilter(null);
        }

        float yPos = vcenter - (paint.descent() + paint.ascent()) / 2f;

        canvas.drawText(text, hcenter, yPos, paint);
    }
}
