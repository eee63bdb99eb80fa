/*
 * Image view that paints a round backdrop under its image and tints the image by state. The fill
 * disc changes color with selection, and a selected ball also gets a ring. A color filter is then
 * chosen from the activated, selected and enabled flags before the superclass draws on top. Sizes
 * and colors come from shared resources, so the circles do not follow the view's actual size.
 */
package com.android.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.android.camera.ui.RotateImageView;
import com.hmdglobal.app.camera.R;

public class SwitchBallView extends RotateImageView {
    /**
     * Field initializers run after the superclass constructor returns, so resources are available
     * here.
     */
    protected final int strokeWidth = getResources().getDimensionPixelSize(R.dimen.expandable_switch_stroke);
    protected final int ballSize = getResources().getDimensionPixelSize(R.dimen.expandable_switch_size);
    protected final int padding = getResources().getDimensionPixelSize(R.dimen.expandable_switch_padding);
    protected final int strokeColor = getResources().getColor(R.color.switch_ball_stroke_color);
    protected final int backgroundColor = getResources().getColor(R.color.switch_ball_background_color);
    protected final int selectedBackgroundColor = getResources().getColor(R.color.switch_ball_selected_background_color);
    protected final float ratio = 0.6f;
    protected Paint paint;

    public SwitchBallView(Context context) {
        this(context, null);
    }

    public SwitchBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchBallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        // One Paint serves both circles; draw resets style and color before each shape.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        final boolean selected = isSelected();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? selectedBackgroundColor : backgroundColor);
        // Fill radius is ballSize / 2 - padding, centered in the view: ballSize 40 and padding 4
        // give 16.
        canvas.drawCircle(cx, cy, ballSize / 2f - padding, paint);

        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            // A stroke is centered on its radius, so subtracting strokeWidth / 2 keeps its outer
            // edge on the fill edge. With stroke 2 the ring radius is 15 and covers 14 to 16.
            canvas.drawCircle(cx, cy, (ballSize - strokeWidth) / 2f - padding, paint);
        }

        // The filter is set before super.draw so the image drawn there takes the tint. Selected
        // and enabled but not activated shows the image untinted; unselected states, and selected
        // disabled ones not activated, use the unselected color.
        if (isActivated() && selected) {
            setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.switch_ball_activated_color), PorterDuff.Mode.SRC_IN);
        } else if (selected && isEnabled()) {
            setColorFilter(null);
        } else {
            setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.switch_ball_unselected_color), PorterDuff.Mode.SRC_IN);
        }

        super.draw(canvas);
    }
}
