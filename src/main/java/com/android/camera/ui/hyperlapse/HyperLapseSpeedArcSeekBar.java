/*
 * A hyperlapse speed selector drawn on an arc, where each level of the ruler shows an icon instead
 * of plain label text. The level's title and subtitle come from parallel string lists. setIcons
 * fills the icon list and sets the level range, so it decides how many levels exist.
 * setDescription and setSceneDescription fill lists read by the same index. Each lookup turns a
 * ruler level into a list index with fromInternalLevel. It falls back to the superclass text when
 * that index has no entry or its string is empty.
 */
package com.android.camera.ui.hyperlapse;

import android.content.Context;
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

public class HyperLapseSpeedArcSeekBar extends ScaledLevelView {
    /**
     * The icon, description and scene lists are meant to line up by index: entry i of each belongs
     * to level index i.
     */
    private final List<ScaledIcon> icons = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();
    private final List<String> sceneDescriptions = new ArrayList<>();
    private final Paint iconPaint = new Paint();
    private final int iconSize;
    private final int textShadowColor;
    private final int dividerWidth;
    private final Paint textPaint;

    public HyperLapseSpeedArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        iconPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.hyperlapse_module_icon_size);

        // Indices 0 to 4 below are positions within R.styleable.HyperLapseSpeedArcSeekBar; the array is recycled
        // only after all five reads.
        final TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.HyperLapseSpeedArcSeekBar, 0, 0);
        textShadowColor = ta.getColor(0, 0x00000000);
        dividerWidth = ta.getDimensionPixelSize(3, 0);

        textPaint = new Paint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(ta.getDimensionPixelSize(4, 0));
        textPaint.setColor(ta.getColor(2, 0));
        textPaint.setShadowLayer(ta.getInteger(1, 0), 0.0f, 0.0f, textShadowColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        ta.recycle();
    }

    @Override
    protected boolean needsRelayout() {
        return true;
    }

    @Override
    protected int getInfoMoreDividerWidth() {
        return dividerWidth;
    }

    @Override
    protected Paint getInfoMorePaint() {
        return textPaint;
    }

    @Override
    protected int getInfoMoreShadowColor() {
        return textShadowColor;
    }

    @Override
    protected void drawLabelText(Canvas canvas, ArcRulerView.ScalePoint point, boolean active, boolean labeled) {
        final int i = fromInternalLevel(point.level);
        // A level outside the icon list draws nothing at all, not even the superclass label.
        final ScaledIcon icon = (i >= 0 && i < icons.size()) ? icons.get(i) : null;
        if (icon == null) {
            return;
        }
        // With rotationDegrees 90 the icon is only counter-rotated by -90, ignoring its place on
        // the arc. With 0 it is turned by -point.angle so it follows the arc, and with 180 it is
        // turned by -180 - point.angle.
        float angle = -rotationDegrees - ((rotationDegrees % 180 == 0) ? point.angle : 0);
        Bitmap bitmap = icon.getBitmap();
        Matrix matrix = new Matrix();
        // The steps must run in this order: centre the bitmap on the origin, rotate about that
        // centre, then move the centre onto the ruler point.
        matrix.postTranslate(-bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f);
        matrix.postRotate(angle);
        matrix.postTranslate(point.posX, point.posY);

        canvas.drawBitmap(bitmap, matrix, iconPaint);
    }

    @Override
    protected String getTitle(int height) {
        final int i = fromInternalLevel(height);
        // An index that is out of range or missing in the description list gives null, which
        // TextUtils.isEmpty treats like an empty string.
        String title = (i >= 0 && i < descriptions.size()) ? descriptions.get(i) : null;
        if (TextUtils.isEmpty(title)) {
            title = super.getTitle(height);
        }
        return title;
    }

    public void setDescription(int code) {
        descriptions.clear();
        TypedArray typedArray = null;
        try {
            typedArray = getResources().obtainTypedArray(code);

            for (int i = 0;i < typedArray.length();++i) {
                // Strings are added by position, so description i pairs with icon i from setIcons.
                descriptions.add(i, typedArray.getString(i));
            }
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    public void setIcons(int iconsRes) {
        icons.clear();
        List<Integer> levels = new ArrayList<>();
        TypedArray typedArray = null;
        try {
            typedArray = getResources().obtainTypedArray(iconsRes);
            for (int i = 0;i < typedArray.length();++i) {
                icons.add(i, new ScaledIcon(getContext(), typedArray.getResourceId(i, 0)));
                // Each label is the plain index 0..n-1, so the labels line up with the icon list
                // positions.
                levels.add(i);
            }
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        setLabelList(levels);
        // The range covers exactly one level per icon, for example five icons give levels 0 to 4
        // with start value 0.
        setRange(0, icons.size() - 1, 0);
    }

    public void setSceneDescription(int code) {
        sceneDescriptions.clear();
        TypedArray typedArray = null;
        try {
            typedArray = getResources().obtainTypedArray(code);

            for (int i = 0;i < typedArray.length();++i) {
                sceneDescriptions.add(i, typedArray.getString(i));
            }
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected String getSubtitle(int level) {
        final int i = fromInternalLevel(level);
        String subTitle = (i >= 0 && i < sceneDescriptions.size()) ? sceneDescriptions.get(i) : null;
        if (TextUtils.isEmpty(subTitle)) {
            subTitle = super.getSubtitle(level);
        }
        return subTitle;
    }

    private class ScaledIcon {
        private Bitmap bitmap;

        public ScaledIcon(Context context, int resId) {
            bitmap = loadIcon(context, resId);
        }

        private Bitmap loadIcon(Context context, int resId) {
            Drawable drawable = context.getDrawable(resId);
            Bitmap bmp = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            // Only the width decides the scale, so the aspect ratio is kept. A 96x64 drawable with
            // iconSize 48 gives factor 0.5 and a 48x32 result.
            final float factor = (float) iconSize / (float) bmp.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(factor, factor);
            // bmp is still blank here, so this call only makes a blank bitmap of the scaled size.
            // The drawable is then drawn straight at that size instead of having its pixels
            // resampled.
            Bitmap scaledBmp = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            Canvas canvas = new Canvas(scaledBmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            // The unscaled bitmap was only needed for its size and is freed once the scaled copy
            // exists.
            bmp.recycle();
            return scaledBmp;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
