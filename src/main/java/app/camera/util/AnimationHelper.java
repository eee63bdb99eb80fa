package app.camera.util;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Paint;

import common.Releasable;

public class AnimationHelper {

  public static ValueAnimator createFadeOutAnimator() {
    // Counts alpha from 255 down to 0 over 1000 ms, after a 3000 ms delay; the caller must start
    // it.
    final ValueAnimator animator = ValueAnimator.ofInt(0xff, 0x00);
    animator.setDuration(1000);
    animator.setStartDelay(3000);
    return animator;
  }

  /**
   * Simple interface for getting a callback when an animation is complete.
   */
  public interface AnimationCallback {
    public void onValueUpdate(ValueAnimator animation, float fraction);
    public void onAnimationFrame(ValueAnimator animation, float fraction);
    public void onAnimationFinished();
  }

  public static void setShadowAlpha(Paint paint, int defaultShadowColor, int alpha) {
    // When the alpha on an object is changing, we also want to adjust the alpha on the shadowLayer.
    // Otherwise, the shadow gets drawn at full-opacity, resulting in a dark, bold shadow effect.
    paint.setAlpha(alpha);
    // Shadow alpha scales with the paint alpha, e.g. alpha 128 on a shadow colour with alpha 200
    // gives round(200 * 128 / 255) = 100.
    int shadowAlpha = scaleAlpha(defaultShadowColor,
      ((float)alpha)/255.0f);
    paint.setShadowLayer(paint.getShadowLayerRadius(), paint.getShadowLayerDx(),
      paint.getShadowLayerDy(), shadowAlpha);
  }

  private static int scaleAlpha(int color, float factor) {
    // Keeps the colour's RGB and only scales its alpha; factor should stay within 0 to 1 for a
    // valid alpha.
    return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color),
      Color.green(color), Color.blue(color));
  }

  /**
   * Helper method to start an animation with standard parameters.
   *
   * @param callback The callback on which to call back with frames and end events.
   * @return A Releasable that, when released, starts a second animation on the callback.
   */
  public static Releasable startAnimation(final AnimationCallback callback) {
    // This first animation reports only through onAnimationFrame and has no end listener, so
    // onAnimationFinished never fires for it.
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f)
      .setDuration(700L);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float animatedValue = (float) animation.getAnimatedValue();
        callback.onAnimationFrame(animation, animatedValue);
      }
    });
    valueAnimator.start();
    // The returned Releasable is independent of the animation already running; each release starts
    // a new fade animation.
    return createAnimation(callback);
  }

  // Returns a Releasable that, when released, will start the animation specified by the callback.
  public static Releasable createAnimation(final AnimationCallback callback) {
    return new Releasable() {
      @Override
      public void close() {
        startFadeAnimation(callback);
      }
    };
  }

  // Start an animation that reports its frames and its end via the callbacks offered in the AnimationCallback.
  private static void startFadeAnimation(final AnimationCallback callback) {
    // Reports frames through onValueUpdate and its end through onAnimationFinished, never through
    // onAnimationFrame.
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    valueAnimator.setDuration(700L);
    valueAnimator.addUpdateListener(new AnimationUpdateListener(callback));
    valueAnimator.addListener(new AnimationEndListener(callback));
    valueAnimator.start();
  }
}
