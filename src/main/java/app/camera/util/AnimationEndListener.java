/*
 * Forwards only the end event of an Animator to the callback's onAnimationFinished, leaving start,
 * repeat and cancel as no-ops.
 */
package app.camera.util;

import android.animation.Animator;

/**
 * Convenience implementation of {@link Animator.AnimatorListener} that simplifies a callback.
 */
class AnimationEndListener implements Animator.AnimatorListener {

  final AnimationHelper.AnimationCallback callback;

  AnimationEndListener(final AnimationHelper.AnimationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // In startFadeAnimation this fires once for each released Releasable, after its 700 ms run.
    callback.onAnimationFinished();
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
  }

  @Override
  public void onAnimationStart(Animator animation) {
  }

  @Override
  public void onAnimationCancel(Animator animation) {
  }
}
