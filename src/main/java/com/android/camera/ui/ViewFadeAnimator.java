/*
 * Batches view fade requests and plays them as one two-phase sequence. fadeOut, fadeOutAll and
 * hide queue views to fade from opaque to transparent, and fadeIn and fadeInAll queue views to
 * fade the other way, each with optional end actions. startAnimation snapshots and clears the
 * queues, then plays the fade-out phase followed by the fade-in phase, so later requests go into
 * the next batch. Faded-out views end INVISIBLE and hidden ones GONE, both with alpha reset to 1.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.camera3.FeatureFlags;

public class ViewFadeAnimator implements ViewTransitioner {

  /**
   * Each phase lasts 100 ms, or 0 when the feature flag is set, so a full sequence takes 200 ms or
   * has zero duration.
   */
  public static final long animationDuration =
      FeatureFlags.getInstance().isFlagSet("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 100;

  private final TimeInterpolator easeOutInterpolator;
  private final TimeInterpolator easeInInterpolator;

  private final ArrayList<View> fadeInViews = new ArrayList<>();
  private final ArrayList<View> fadeOutViews = new ArrayList<>();
  private final ArrayList<View> goneViews = new ArrayList<>();
  private final ArrayList<Runnable> fadeOutEndActions = new ArrayList<>();
  private final ArrayList<Runnable> fadeInEndActions = new ArrayList<>();

  private Animator currentAnimator;

  public ViewFadeAnimator(Context context) {
    this.easeOutInterpolator =
        AnimationUtils.loadInterpolator(context, R.interpolator.ease_out);
    this.easeInInterpolator =
        AnimationUtils.loadInterpolator(context, R.interpolator.ease_in);
  }

  /**
   * The same animated value goes to faded-out and hidden views, so both groups dim together.
   */
  private static void applyAlpha(View[] fadeOutViewArray, View[] goneViewArray,
                                 ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    for (View viewToFade : fadeOutViewArray) {
      viewToFade.setAlpha(value);
    }
    for (View viewToFade : goneViewArray) {
      viewToFade.setAlpha(value);
    }
  }

  private static void applyAlphaTo(View[] fadeInViewArray, ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    for (View viewToFade : fadeInViewArray) {
      viewToFade.setAlpha(value);
    }
  }

  /**
   * Arrays are copied before the lists are cleared, so the listeners act on this batch only; an
   * empty batch still runs both phases and their end actions.
   */
  private Animator buildAnimator() {
    final View[] fadeInViewArray = fadeInViews.toArray(new View[0]);
    final View[] fadeOutViewArray = fadeOutViews.toArray(new View[0]);
    final View[] goneViewArray = goneViews.toArray(new View[0]);

    final Runnable[] fadeInEndArray = fadeInEndActions.toArray(new Runnable[0]);
    final Runnable[] fadeOutEndArray = fadeOutEndActions.toArray(new Runnable[0]);

    fadeInViews.clear();
    goneViews.clear();
    fadeOutViews.clear();

    fadeInEndActions.clear();
    fadeOutEndActions.clear();

    ValueAnimator outAnimator = ValueAnimator.ofFloat(1, 0).setDuration(animationDuration);
    outAnimator.setInterpolator(easeOutInterpolator);
    outAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Fade-out end actions run before the views' visibility changes and alpha is restored.
        for (Runnable r : fadeOutEndArray) {
          r.run();
        }
        for (View viewToFade : fadeOutViewArray) {
          viewToFade.setVisibility(View.INVISIBLE);
          // Alpha is reset so the view is opaque when it is next made visible.
          viewToFade.setAlpha(1);
        }
        for (View viewToFade : goneViewArray) {
          viewToFade.setVisibility(View.GONE);
          viewToFade.setAlpha(1);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    outAnimator.addUpdateListener(
        animation -> applyAlpha(fadeOutViewArray, goneViewArray, animation));

    ValueAnimator inAnimator = ValueAnimator.ofFloat(0, 1).setDuration(animationDuration);
    inAnimator.setInterpolator(easeInInterpolator);
    inAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        // Made transparent before becoming visible, so the view starts the fade from alpha 0
        // rather than showing at full opacity.
        for (View viewToFade : fadeInViewArray) {
          viewToFade.setAlpha(0);
          viewToFade.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        for (View viewToFade : fadeInViewArray) {
          viewToFade.setVisibility(View.VISIBLE);
          viewToFade.setAlpha(1);
        }
        // Fade-in end actions run last, after both phases.
        for (Runnable r : fadeInEndArray) {
          r.run();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    inAnimator.addUpdateListener(animation -> applyAlphaTo(fadeInViewArray, animation));

    AnimatorSet animatorSet = new AnimatorSet();
    // Fade-in starts only after fade-out ends.
    animatorSet.playSequentially(outAnimator, inAnimator);
    return animatorSet;
  }

  @Override
  public void fadeInAll(View[] byView, Runnable endAction) {
    fadeInViews.addAll(Arrays.asList(byView));
    if (endAction != null) {
      fadeInEndActions.add(endAction);
    }
  }

  @Override
  public void fadeIn(View byView, Runnable endAction) {
    fadeInViews.add(byView);
    if (endAction != null) {
      fadeInEndActions.add(endAction);
    }
  }

  @Override
  public void fadeOut(View fromView, Runnable endAction) {
    fadeOutViews.add(fromView);
    if (endAction != null) {
      fadeOutEndActions.add(endAction);
    }
  }

  @Override
  public void addPendingAction(Runnable action) {
    // Queued as a fade-in end action, so it runs after the whole sequence.
    fadeInEndActions.add(action);
  }

  @Override
  public void fadeOutAll(View[] fromView, Runnable endAction) {
    fadeOutViews.addAll(Arrays.asList(fromView));
    if (endAction != null) {
      fadeOutEndActions.add(endAction);
    }
  }

  @Override
  public void hide(View byView, Runnable endAction) {
    // Hidden views fade like faded-out views but end GONE, and their end action runs with the
    // fade-out actions.
    goneViews.add(byView);
    if (endAction != null) {
      fadeOutEndActions.add(endAction);
    }
  }

  /**
   * Stops the current sequence only while it is running; queued requests are left in place.
   */
  public void cancel() {
    if (null != currentAnimator && currentAnimator.isRunning()) {
      currentAnimator.cancel();
    }
  }

  public void startAnimation() {
    // A running sequence is cancelled before the new batch is built.
    if (null != currentAnimator && currentAnimator.isRunning()) {
      currentAnimator.cancel();
    }
    currentAnimator = buildAnimator();
    currentAnimator.start();
  }

  /**
   * Unlike addPendingAction, this runs at the end of the fade-out phase, before fade-in begins.
   */
  public void addEndAction(Runnable action) {
    fadeOutEndActions.add(action);
  }
}
