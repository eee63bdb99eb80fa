/*
 * Draws the shutter ring and its optional filled disk around the origin, and builds the animators
 * that move it between states. Every update listener writes the shared scale, strokeScale and
 * alpha fields and then calls notifyChanged. The create methods read those same fields, so a new
 * animation picks up from wherever the last one stopped. ShutterDrawable collects the returned
 * arrays and plays them together. Entry points with nothing to animate return null.
 */
package app.shutter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.animation.PathInterpolator;

import com.hmdglobal.app.camera.R;

public class ShutterCircle extends ShutterElement {
    /**
     * strokePaint draws the ring outline. fillPaint draws the solid disk under the same radius.
     * Both are white.
     */
    private final Paint strokePaint, fillPaint;
    private final int size, strokeWidth;
    /**
     * Live animation state. scale multiplies size, strokeScale multiplies strokeWidth, and alpha
     * is the fill's 0–255 opacity, where 0 skips the fill entirely.
     */
    private float scale = 1.0f;
    private float strokeScale = 1.0f;
    private int alpha = 0;
    /**
     * Tracks whether setColorFilter was last given a non-null filter. Only strokePaint receives
     * the filter, and draw checks this flag for the fill.
     */
    private boolean hasColorFilter = false;

    public ShutterCircle(Context context, Callback callback) {
        super(callback);
        this.size = context.getResources().getDimensionPixelSize(R.dimen.shutter_size);
        this.strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.shutter_stroke_width);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        // The shadow is set on the stroke paint only, so the fill disk is drawn without one.
        strokePaint.setShadowLayer(8.0f, 0, 0, context.getColor(R.color.shutter_shadow_color));
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        final float scaledSize = (size * scale);
        final float scaledStrokeWidth = (strokeWidth * strokeScale);
        strokePaint.setStrokeWidth(scaledStrokeWidth);
        // Subtracting the stroke width keeps the outer edge of the stroke inside the scaled size.
        // With size 100, strokeWidth 4 and both scales at 1, the radius is 48 and the stroke spans
        // 46–50, which is exactly half the size.
        final float radius = (scaledSize - scaledStrokeWidth) / 2;
        // Drawn at the origin because ShutterDrawable translates the canvas to its center before
        // drawing.
        canvas.drawCircle(0, 0, radius, strokePaint);
        if (alpha != 0) {
            if (hasColorFilter) {
                // The fill is skipped while a color filter is set.
            } else {
                fillPaint.setAlpha(alpha);
                canvas.drawCircle(0, 0, radius, fillPaint);
            }
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        hasColorFilter = colorFilter != null;
    }

    private void onExpandUpdate(float scaleStart, float alphaStart, ValueAnimator animator) {
        float frac = (float) animator.getAnimatedValue();
        // Scale moves linearly from scaleStart at frac 0 to 1.1 at frac 1. For a scale of 1 the
        // stroke formula gives (1.5-0.5-0.86)/0.14 = 1, and for 0.86 it gives 1.5. The stroke
        // therefore meets the ring animator's values continuously.
        scale = ((1.1f - scaleStart) * frac) + scaleStart;
        // Thicker stroke while the ring is below full size.
        strokeScale = scale < 1 ? (1.5f - 0.5f * scale - 0.86f) / 0.13999999f : 1;
        // Fades the fill from alphaStart at frac 0 down to 0 at frac 1. The int cast truncates.
        alpha = (int) ((-alphaStart * frac) + (alphaStart));
        notifyChanged();
    }

    private void onScaleUpdate(ValueAnimator animator) {
        float frac = (float) animator.getAnimatedValue();
        // The driving animator runs from 1 to 0, so scale eases back from 1.1 to 1.0.
        scale = (frac * 0.100000024f) + 1.0f;
        strokeScale = 1.0f;
        notifyChanged();
    }

    private void onRingUpdate(ValueAnimator animator) {
        float frac = (float) animator.getAnimatedValue();
        // With frac going from 0 to 1, the ring shrinks from scale 1 to 0.86 while the stroke
        // thickens from 1 to 1.5.
        scale = (-0.13999999f * frac) + 1.0f;
        strokeScale = (frac * 0.5f) + 1.0f;
        notifyChanged();
    }

    private void onFadeUpdate(float range, int fadeStart, int fadeEnd, ValueAnimator animator) {
        float frac = (float) animator.getAnimatedValue();
        // range rescales the ring curve so the ring returns from its current shrink, not from a
        // full one. With range 0.5 and frac 1, scale is 0.93 and strokeScale is 1.25. Both reach 1
        // as frac reaches 0.
        scale = (-0.13999999f * frac * range) + 1.0f;
        strokeScale = (frac * 0.5f * range) + 1.0f;
        // At frac 1 alpha equals fadeStart, and at frac 0 it equals fadeEnd. The show animator
        // runs from 1 to 0.
        alpha = (int) (((fadeStart - fadeEnd) * frac) + fadeEnd);
        notifyChanged();
    }

    /**
     * Only these modes let the show animators fade the fill up to full opacity.
     */
    private boolean isSpecialMode(int mode) {
        return mode == 1 || mode == 2;
    }

    /**
     * Press animators are built only for these modes.
     */
    private boolean isActiveMode(int mode) {
        return mode == 1 || mode == 2 || mode == 4 || mode == 5;
    }

    /**
     * Grows the ring to 1.1x its size, then settles it back to full size.
     */
    private Animator[] createExpandAnimators(float startScale, float startAlpha) {
        // Runs onExpandUpdate over fadeInDuration with frac going from 0 to 1, growing the ring to
        // 1.1. Both returned animators are played together, so the start delay below is what
        // orders them.
        ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
        shrinkAnimator.addUpdateListener(anim -> onExpandUpdate(startScale, startAlpha, anim));
        shrinkAnimator.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));
        ValueAnimator expandAnimator = ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
        // Starts once the first animator has finished.
        expandAnimator.setStartDelay(ShutterDrawable.fadeInDuration);
        expandAnimator.addUpdateListener(anim -> onScaleUpdate(anim));
        expandAnimator.setInterpolator(new PathInterpolator(0f, 0f, 0.5f, 1f));
        return new Animator[] {
                shrinkAnimator, expandAnimator
        };
    }

    /**
     * Returns the ring to full size and fades the fill towards its target alpha.
     */
    private Animator[] createShowAnimators(int newMode, boolean pressed, long totalDuration) {
        // Maps the current scale back to progress along the ring curve. Scale 0.86 gives 1, scale
        // 1 gives 0, and scale 0.93 gives 0.5.
        final float current = (1.0f - scale) / 0.13999999f;
        final int startAlpha = alpha;
        // The fill ends fully opaque only when a pressed state meets mode 1 or 2. Otherwise it
        // fades to transparent.
        final int endAlpha = isSpecialMode(newMode) && pressed ? 255 : 0;
        // When no fade is needed, the duration is proportional to how far the ring still has to
        // travel. Progress 0.5 with a total of 300 gives 150, and a ring already at full size
        // gives 0. Math.abs keeps the duration non-negative when scale is above 1.
        final long halfDuration = startAlpha == endAlpha ? (int) (totalDuration * Math.abs(current)) : totalDuration;
        ValueAnimator showAnimator = ValueAnimator.ofFloat(1, 0).setDuration(halfDuration);
        showAnimator.addUpdateListener(anim -> onFadeUpdate(current, startAlpha, endAlpha, anim));
        // This curve is used only when nothing fades and the new mode is 2. Both of its control
        // points sit at x=1.
        if (startAlpha == endAlpha && newMode == 2) {
            showAnimator.setInterpolator(new PathInterpolator(1f, 0f, 1f, 1f));
        } else {
            showAnimator.setInterpolator(new PathInterpolator(0.2f, 0f, 0.6f, 1f));
        }
        return new Animator[] {
                showAnimator
        };
    }

    @Override
    public Animator[] createTransitionAnimators(int oldMode, int newMode) {
        // Staying in the same mode snaps the ring to rest with no fill and contributes no
        // animators.
        if (oldMode == newMode) {
            scale = 1.0f;
            strokeScale = 1.0f;
            alpha = 0;
            return null;
        }
        // Switching between modes 1 and 4 returns the ring to full size. Because pressed is false,
        // any fill fades out.
        if ((oldMode == 1 && newMode == 4) || (oldMode == 4 && newMode == 1)) {
            return createShowAnimators(newMode, false, ShutterDrawable.mediumDuration);
        }
        // Every other mode change grows and settles the ring, starting from its present scale and
        // fill.
        return createExpandAnimators(scale, alpha);
    }

    @Override
    public Animator[] createEnterAnimators(int mode) {
        // Entering starts from rest: full size and no fill.
        return createExpandAnimators(1, 0);
    }

    @Override
    public Animator[] createExitAnimators(int mode, boolean expanded, boolean pressed) {
        if (pressed) {
            final float current = (1.0f - scale) / 0.13999999f;
            // The range is 1 whenever the progress lies between 0 and 1, so the shortDuration is
            // used unscaled. It exceeds 1 only when the ring is larger than full size.
            final float range = Math.max((1 - current), 1);
            // Starts from the current progress rather than 0, so a partly shrunk ring continues
            // from where it is. Progress 0.5 animates from 0.5 to 1, taking scale from 0.93 to
            // 0.86.
            ValueAnimator exitAnimator = ValueAnimator.ofFloat(current, 1)
                    .setDuration((int) (range * ShutterDrawable.shortDuration));
            exitAnimator.addUpdateListener(anim -> onRingUpdate(anim));
            exitAnimator.setInterpolator(new PathInterpolator(0.1f, 0f, 0.8f, 1f));
            return new Animator[] { exitAnimator };
        }
        return createShowAnimators(mode, expanded, ShutterDrawable.mediumDuration);
    }

    @Override
    public Animator[] createPressAnimators(int mode, boolean pressed) {
        // Modes other than 1, 2, 4 and 5 contribute no press animation.
        if (!isActiveMode(mode)) {
            return null;
        }
        return createShowAnimators(mode, pressed, ShutterDrawable.releaseDuration);
    }
}
