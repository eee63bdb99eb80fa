/*
 * Arc ruler that shows one bokeh effect per scale point. setEffects fills parallel lists of effect
 * names and pre-scaled icon bitmaps, then sets levels 0 to n-1 as the range. When drawing, each
 * point's internal level is turned back into a list index and the matching icon is drawn centred
 * on the point. The title for a level is the effect name, or the base view's title when the name
 * is empty.
 */
package com.android.camera.ui.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.ScaledLevelView;

import java.util.ArrayList;
import java.util.List;

import app.bokeh2.BokehTypes;

public class EffectArcSeekBar extends ScaledLevelView {

    private final List<EffectIcon> icons = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private final Paint paint;

    private final int iconSize;

    public EffectArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        iconSize = context.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.portrait_module_icon_size);
    }

    @Override
    protected boolean needsRelayout() {
        return true;
    }

    @Override
    protected void drawLabelText(Canvas canvas, ArcRulerView.ScalePoint scaldPoint, boolean activated, boolean showGuideLine) {
        // Levels outside the lists draw nothing. setEffects fills icons and labels together, so
        // the bound on labels.size() also bounds icons.
        int level = fromInternalLevel(scaldPoint.level);
        EffectIcon ic = level >= 0 && level < labels.size() ? icons.get(level) : null;
        if (ic == null)
            return;
        Bitmap bitmap = ic.getBitmap();

        // At 0 or 180 degrees the icon also turns by the point's angle, so it follows the arc. At
        // 90 or 270 only the view rotation is undone, so rotationDegrees 90 turns every icon by
        // -90.
        float angle = -rotationDegrees - (rotationDegrees % 180 == 0 ? scaldPoint.angle : 0);
        Matrix matrix = new Matrix();
        // The bitmap is centred on the origin before rotating so it turns about its own centre,
        // and is then moved onto the scale point.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postTranslate(scaldPoint.posX, scaldPoint.posY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    protected String getTitle(int internalLevel) {
        final int level = fromInternalLevel(internalLevel);
        String label = level >= 0 && level < labels.size() ? labels.get(level) : null;
        return TextUtils.isEmpty(label) ? super.getTitle(internalLevel) : label;
    }

    public void setEffects(List<BokehTypes.BokehType> effects) {
        List<Integer> levels = new ArrayList<>();
        labels.clear();
        icons.clear();
        for (int i = 0; i < effects.size(); ++i) {
            BokehTypes.BokehType bokeh = effects.get(i);
            labels.add(getResources().getString(bokeh.nameRes));
            icons.add(new EffectIcon(getContext(), bokeh.previewRes));
            levels.add(i);
        }
        setLabelList(levels);
        setRange(0, icons.size() - 1, 0);
    }

    private class EffectIcon {

        private Bitmap bitmap;

        public EffectIcon(Context context, int drawableId) {
            this.bitmap = createIcon(context, drawableId);
        }

        /**
         * Makes an empty bitmap at the drawable's intrinsic size and rescales it so its width
         * equals iconSize, with the height scaled by the same factor. It then draws the drawable
         * to fill the result, so a 96-pixel-wide drawable with iconSize 48 gives scale 0.5 and a
         * half-size icon.
         */
        private Bitmap createIcon(Context context, int drawableId) {
            Drawable drawable = context.getDrawable(drawableId);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            float scale = (float) iconSize / (float) bitmap.getWidth();
            if (scale != 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // The unscaled bitmap is released once the scaled copy exists.
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
