/*
 * Replaces the text labels of a ScaledLevelView arc with icons, one per level. setIcons reads a
 * typed array of drawables, renders each into a bitmap scaled to the outline width, and resets the
 * label list and range to 0..count-1. setDescription reads a typed array of strings that getTitle
 * uses for the same indexes. While the base view draws, it calls drawLabelText for each scale
 * point; that method keeps the icon upright against the arc's rotation and rings the selected one
 * with two circles.
 */
package com.android.camera.ui.cinema;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.ScaledLevelView;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

public class IconArcSeekBar extends ScaledLevelView {
    /**
     * Indexed by level index; only setIcons fills it, and an index without an entry draws nothing.
     */
    private final List<IconBitmap> icons = new ArrayList<IconBitmap>();
    private final List<String> descriptions = new ArrayList<String>();
    private final Paint iconPaint = new Paint();
    /**
     * Both outline paints stroke circles outlineRough thick around the selected icon, in two
     * colors.
     */
    private final Paint outlinePaint;
    private final Paint outlineSecondPaint;
    private final int outlineWidth;
    private final int outlineRough;

    /**
     * Renders a drawable into a bitmap outlineWidth pixels wide, keeping its aspect ratio. It
     * creates an empty bitmap at the drawable's intrinsic size, makes a scaled copy of it through
     * a matrix, and draws the drawable into that copy with bounds matching the copy. The unscaled
     * bitmap is then recycled. For example, a 48x48 drawable with an outline width of 96 gets a
     * scale of 2 and becomes 96x96.
     */
    private class IconBitmap {
        public Bitmap bitmap;

        public IconBitmap(Context context, int iconId) {
            Drawable drawable = context.getDrawable(iconId);
            Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
            float scale = (float) outlineWidth / b.getWidth();
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            b.recycle();
        }
    }

    public IconArcSeekBar(Context context, AttributeSet attr) {
        super(context, attr);

        iconPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);
        Resources resource = context.getResources();
        outlineWidth = resource.getDimensionPixelSize(R.dimen.cinema_module_filter_outline_width);
        outlineRough = resource.getDimensionPixelSize(R.dimen.cinema_module_filter_outline_rough);
        outlinePaint = new Paint();
        outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineRough);
        outlinePaint.setColor(resource.getColor(R.color.cinema_module_filter_outline_color));

        outlineSecondPaint = new Paint();
        outlineSecondPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        outlineSecondPaint.setStyle(Paint.Style.STROKE);
        outlineSecondPaint.setStrokeWidth(outlineRough);
        outlineSecondPaint.setColor(resource.getColor(R.color.cinema_module_filter_outline_second_color));
    }

    @Override
    protected boolean needsRelayout() {
        return true;
    }

    @Override
    protected void drawLabelText(Canvas canvas, ArcRulerView.ScalePoint scalePoint, boolean drawArcText,
        boolean isSelectedTextPoint) {

        // Scale points carry the base view's internal level. fromInternalLevel turns it back into
        // an icon index, and an index outside the list draws nothing.
        int level = fromInternalLevel(scalePoint.level);
        IconBitmap icon = level >= 0 && level < icons.size() ? icons.get(level) : null;

        if (icon == null) {
            return;
        }

        Bitmap bitmap = icon.bitmap;
        Matrix matrix = new Matrix();
        // The bitmap is first centred on the origin, then rotated by the opposite of
        // rotationDegrees so it stays upright while the arc turns, then moved to the scale point.
        // Rotating before centring would swing the icon around its corner.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(-rotationDegrees);
        matrix.postTranslate(scalePoint.posX, scalePoint.posY);
        canvas.drawBitmap(icon.bitmap, matrix, iconPaint);
        // For the selected level, the inner ring has radius outlineWidth/2 + outlineRough and the
        // outer ring outlineWidth/2 + 2*outlineRough. With a width of 96 and a rough value of 4,
        // the radii are 52 and 56, and the 4 px strokes span 50–54 and 54–58, so the rings touch.
        if (level == getLevel()) {
            canvas.drawCircle(scalePoint.posX, scalePoint.posY, outlineWidth / 2f + outlineRough, outlinePaint);
            canvas.drawCircle(scalePoint.posX, scalePoint.posY, outlineWidth / 2f + outlineRough * 2,
                outlineSecondPaint);
        }
    }

    @Override
    protected String getTitle(int level) {
        // Falls back to the base title when no description exists for the index or the stored one
        // is empty, so calling setDescription is optional.
        int index = fromInternalLevel(level);
        String text = index >= 0 && index < descriptions.size() ? descriptions.get(index) : null;
        return TextUtils.isEmpty(text) ? super.getTitle(level) : text;
    }

    public void setDescription(int resId) {
        // Replaces any earlier descriptions, and the typed array is recycled in finally even if
        // reading throws.
        descriptions.clear();
        TypedArray descs = null;
        try {
            descs = getResources().obtainTypedArray(resId);
            for (int i = 0; i < descs.length(); ++i) {
                descriptions.add(i, descs.getString(i));
            }
        } finally {
            if (descs != null) {
                descs.recycle();
            }
        }
    }

    public void setIcons(int resId) {
        // Labels are simply 0..n-1, one per icon, and the range is then set to span them with 0 as
        // its third argument.
        icons.clear();
        List<Integer> labels = new ArrayList<Integer>();
        TypedArray drawable = null;
        try {
            drawable = getResources().obtainTypedArray(resId);
            for (int i = 0; i < drawable.length(); ++i) {
                // Each icon is decoded right away, so loading costs one scaled bitmap per entry up
                // front.
                icons.add(i, new IconBitmap(getContext(), drawable.getResourceId(i, 0)));
                labels.add(i);
            }
        } finally {
            if (drawable != null) {
                drawable.recycle();
            }
        }

        setLabelList(labels);
        setRange(0, icons.size() - 1, 0);
    }

}
