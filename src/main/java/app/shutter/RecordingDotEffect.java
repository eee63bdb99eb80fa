/*
 * Draws a dot in the shutter button and builds the animators that change its size, corner rounding
 * and opacity as the button moves between integer states. State 2 counts as recording, and states
 * 1, 2 and 4 as active for presses and exits. The dot color is chosen per state, white for state 4
 * and red otherwise. The update listeners write dotScale, cornerFactor and dotAlpha, and draw
 * reads them. The listeners that change alpha or corners call notifyChanged.
 */
package app.shutter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;

import com.hmdglobal.app.camera.R;

import app.camera.util.AppContext;

/** Animates the red dot inside the shutter button when recording. */
public class RecordingDotEffect extends ShutterElement {
  private final Paint paint;
  private final int dotSize;
  private final int roundRadius;

  /**
   * Multiplier of dotSize. At 0 the dot is hidden, 1 is the resting recording size and 1.5 the
   * enlarged pressed size.
   */
  private float dotScale = 0;
  /**
   * Ranges from 0 to 1. At 0 the dot is drawn as a circle, and at 1 its corner radius is reduced
   * by roundRadius.
   */
  private float cornerFactor = 0;
  private int dotAlpha = 0;

  public RecordingDotEffect(Context context, Callback updateCallback) {
    super(updateCallback);
    dotSize = context.getResources().getDimensionPixelSize(R.dimen.shutter_red_dot_size);
    roundRadius =
        context.getResources().getDimensionPixelSize(R.dimen.shutter_red_dot_recording_round_radius);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.RED);
    paint.setAlpha(0);
    // Add a drop shadow on the dot.
    paint.setShadowLayer(6f, 0f, 0f, context.getColor(R.color.shutter_shadow_color));
  }

  /**
   * Moves from the given start values toward scale 1.5, corner factor 1 and full alpha as p goes
   * from 0 to 1. Alpha heads for 510 and is capped at 255, so from 0 it is full at p = 0.5 (0 +
   * 0.5 × 510 = 255). A start of exactly 255 stays at 255.
   */
  private void animateDot(float oldScale, float oldCorner, float oldAlpha, ValueAnimator animation) {
    float p = (float) animation.getAnimatedValue();
    dotScale = oldScale + p * (1.5f - oldScale);
    cornerFactor = oldCorner + p * (1 - oldCorner);
    dotAlpha = oldAlpha != 255 ? Math.min(255, (int) (oldAlpha + p * (510 - oldAlpha))) : 255;
    notifyChanged();
  }

  private void animateDotRange(
      float newScale,
      float oldScale,
      float newCorner,
      float newAlpha,
      float oldAlpha,
      ValueAnimator animation) {
    // The animator runs p from 1 down to 0, and the caller passes current values in the new slots
    // and targets in the old ones, so each value moves from its current value to its target and
    // the corner factor ends at 0. For example, new 1.5, old 0 and p 0.5 give a scale of 0.75.
    float p = (float) animation.getAnimatedValue();
    dotScale = oldScale + p * (newScale - oldScale);
    cornerFactor = p * newCorner;
    dotAlpha = (int) (oldAlpha + p * (newAlpha - oldAlpha));
    notifyChanged();
  }

  // Animates from the current dot values either towards the enlarged pressed look or back to the
  // resting look of the given state.
  private Animator[] createDotAnimators(int state, boolean isAttaching, long duration) {
    float startScale = dotScale;
    if (isAttaching) {
      float startCorner = cornerFactor;
      float startAlpha = dotAlpha;
      ValueAnimator animation = ValueAnimator.ofFloat(0, 1).setDuration(duration);
      animation.addUpdateListener(
          (ValueAnimator animator) -> animateDot(startScale, startCorner, startAlpha, animator));
      animation.setInterpolator(new PathInterpolator(0.2f, 0f, 0.6f, 1f));
      return new Animator[]{animation};
    }
    float targetScale;
    if (!isRecordingState(state)) {
      targetScale = 0;
    } else {
      targetScale = 1;
    }
    float startCorner = cornerFactor;
    float startAlpha = dotAlpha;
    float targetAlpha;
    if (!isRecordingState(state)) {
      targetAlpha = 0;
    } else {
      targetAlpha = 255;
    }
    // Null means no animation is needed, because the dot already rests at its target with a round
    // shape.
    if (startScale == targetScale && startAlpha == targetAlpha && startCorner == 0) {
      return null;
    }
    ValueAnimator animation = ValueAnimator.ofFloat(1, 0).setDuration(duration);
    animation.addUpdateListener(
        (ValueAnimator animator) ->
            animateDotRange(
                startScale, targetScale, startCorner, startAlpha, targetAlpha, animator));
    animation.setInterpolator(new PathInterpolator(0.2f, 0f, 0.6f, 1f));
    return new Animator[]{animation};
  }

  private int getDotColor(int state) {
    if (state != 4) {
      return Color.RED;
    }
    return Color.WHITE;
  }

  private boolean isActiveState(int state) {
    return state == 1 || state == 2 || state == 4;
  }

  private boolean isRecordingState(int state) {
    return state == 2;
  }

  /**
   * With p from 0 to 1 the scale grows from 1.0 to 1.5, and each scale updater below maps its own
   * range the same way. None of the scale updaters calls notifyChanged, so redraws come from the
   * alpha animator running alongside them.
   */
  private void updateDotScaleUp(ValueAnimator animation) {
    dotScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateDotScaleDown(ValueAnimator animation) {
    dotScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateDotAlpha(ValueAnimator animation) {
    dotAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  private void updateDotScaleUpReverse(ValueAnimator animation) {
    dotScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateDotScaleDownReverse(ValueAnimator animation) {
    dotScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateDotAlphaReverse(ValueAnimator animation) {
    dotAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  /**
   * Moves from oldScale at p = 1 to newScale at p = 0. For example, old 1.5, new 1 and p 0.5 give
   * 1.25.
   */
  private void updateDotRecordScale(float oldScale, float newScale, ValueAnimator animation) {
    dotScale = newScale + (oldScale - newScale) * (float) animation.getAnimatedValue();
    notifyChanged();
  }

  /**
   * Shows the dot. It grows from 0.5 to 1.5 over fadeInDuration, then, after that delay, settles
   * to 1.0 over fadeOutDuration, while alpha rises from 0 to 255 over longDuration.
   */
  private Animator[] createShowAnimators() {
    ValueAnimator animStart =
        ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
    animStart.addUpdateListener((ValueAnimator animation) -> updateDotScaleUpReverse(animation));
    animStart.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));

    ValueAnimator animEnd =
        ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
    animEnd.setStartDelay(ShutterDrawable.fadeInDuration);
    animEnd.addUpdateListener((ValueAnimator animation) -> updateDotScaleDownReverse(animation));
    animEnd.setInterpolator(new PathInterpolator(0f, 0f, 0.5f, 1f));

    ValueAnimator alphaAnim = ValueAnimator.ofInt(0, 255).setDuration(ShutterDrawable.longDuration);
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateDotAlphaReverse(animation));
    alphaAnim.setInterpolator(
        AnimationUtils.loadInterpolator(
            AppContext.getInstance().getContext(),
            R.interpolator.ease));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public void draw(Canvas canvas) {
    if (dotScale > 0 && dotAlpha > 0) {
      paint.setAlpha(dotAlpha);
      // Half the side of a square centred on the canvas origin; for example, dotSize 40 at scale 1
      // spans -20 to 20. A corner radius equal to this half side makes a circle.
      float width = (dotSize * dotScale) / 2f;
      canvas.drawRoundRect(
          -width,
          -width,
          width,
          width,
          width - (roundRadius * cornerFactor),
          width - (roundRadius * cornerFactor),
          paint);
    }
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public Animator[] createTransitionAnimators(final int oldState, final int newState) {
    boolean oldTarget = isRecordingState(oldState);
    boolean newTarget = isRecordingState(newState);

    // Only a move into or out of the recording state animates. Any other change snaps the dot to
    // the resting values for the new state.
    if (oldTarget == newTarget) {
      cornerFactor = 0;
      dotScale = newTarget ? 1 : 0;
      dotAlpha = newTarget ? 255 : 0;
      return null;
    }

    // Entering recording sets the dot color for the new state before showing the dot.
    if (!oldTarget) {
      paint.setColor(getDotColor(newState));
      return createShowAnimators();
    }

    // Leaving recording, the dot grows from 1.0 to 1.5 and then shrinks to 0.5, while alpha fades
    // from 255 to 0 over longDuration.
    ValueAnimator animStart =
        ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
    animStart.addUpdateListener((ValueAnimator animation) -> updateDotScaleUp(animation));
    animStart.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));

    ValueAnimator animEnd =
        ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
    animEnd.setStartDelay(ShutterDrawable.fadeInDuration);
    animEnd.addUpdateListener((ValueAnimator animation) -> updateDotScaleDown(animation));
    animEnd.setInterpolator(new PathInterpolator(0.42f, 0f, 1f, 1f));

    ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0).setDuration(ShutterDrawable.longDuration);
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateDotAlpha(animation));
    alphaAnim.setInterpolator(new PathInterpolator(0.75f, 0f, 0.75f, 0.9f));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public Animator[] createEnterAnimators(int oldState) {
    // Any other previous state leaves the dot hidden and reset.
    if (isRecordingState(oldState)) {
      return createShowAnimators();
    }
    cornerFactor = 0;
    dotScale = 0;
    dotAlpha = 0;
    return null;
  }

  @Override
  public Animator[] createExitAnimators(int oldState, boolean isAttaching, boolean locked) {
    // When locked, an enlarged dot is only brought back to scale 1 over shortDuration. A locked
    // dot at scale 1 or below gets no animation, and the active-state path is not taken.
    if (locked) {
      if (dotScale > 1) {
        float start = dotScale;
        ValueAnimator animation =
            ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.shortDuration);
        animation.addUpdateListener(
            (ValueAnimator animator) -> updateDotRecordScale(start, 1, animator));
        animation.setInterpolator(new PathInterpolator(0.1f, 0f, 0.8f, 1f));
        return new Animator[]{animation};
      }
    } else if (isActiveState(oldState)) {
      return createDotAnimators(oldState, isAttaching, ShutterDrawable.mediumDuration);
    }
    return null;
  }

  @Override
  public Animator[] createPressAnimators(int state, boolean isAttaching) {
    // Presses in inactive states leave the dot untouched. Otherwise the color is set before the
    // grow or settle animation that isAttaching selects.
    if (!isActiveState(state)) {
      return null;
    }
    paint.setColor(getDotColor(state));
    return createDotAnimators(state, isAttaching, ShutterDrawable.releaseDuration);
  }
}
