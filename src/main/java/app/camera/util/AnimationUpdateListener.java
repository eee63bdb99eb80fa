/*
 * Relays every animation frame to the callback's onValueUpdate, passing the animator's current
 * value as the fraction.
 */
package app.camera.util;

import android.animation.ValueAnimator;

/**
 * Convenience implementation of {@link ValueAnimator.AnimatorUpdateListener} that simplifies a
 * callback.
 */
class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  final AnimationHelper.AnimationCallback callback;

  AnimationUpdateListener(AnimationHelper.AnimationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The cast requires a float animator, such as startFadeAnimation's 0-to-1 one.
    float animatedValue = (float) animation.getAnimatedValue();
    callback.onValueUpdate(animation, animatedValue);
  }
}
