package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

/**
 * The beauty level ruler of the photo mode. A level can show an icon in place of its number
 * label, as the AI portrait slot below level 0 does.
 */
public class BeautyLevelBar extends ArcRulerView {
    private final SparseArray<Drawable> levelIcons = new SparseArray<>();

    /**
     * Told of beauty level changes and of whether the bar is being touched.
     */
    public interface BeautifyListener {
        void onLevelChanged(int level);

        void onTouched(boolean touched);
    }

    public BeautyLevelBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautyLevelBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLevelIcon(int level, int drawableRes) {
        levelIcons.put(level, getContext().getDrawable(drawableRes));
        invalidate();
    }

    @Override
    protected void drawLabelText(Canvas canvas, ScalePoint point, boolean label, boolean active) {
        Drawable icon = levelIcons.get(point.level);
        if (icon == null) {
            super.drawLabelText(canvas, point, label, active);
            return;
        }
        // The icon is centred on the point and sized like the label text.
        int half = (int) (labelPaint.getTextSize() / 2.0f);
        canvas.save();
        canvas.rotate((float) (-rotationDegrees) - point.angle, point.posX, point.posY);
        icon.setBounds((int) point.posX - half, (int) point.posY - half,
                (int) point.posX + half, (int) point.posY + half);
        icon.draw(canvas);
        canvas.restore();
    }
}
