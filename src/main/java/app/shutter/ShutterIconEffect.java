/*
 * Draws one icon in the shutter button, visible only while the button is in targetState. Entering
 * that state grows the icon in and fades it up. Leaving it grows and then shrinks the icon while
 * fading it out. Any other change snaps the icon to shown or hidden, and presses and exits never
 * animate it. The animators write iconScale and iconAlpha, draw reads them, and an overlay
 * drawable takes the icon's place while one is set.
 */
package app.shutter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;

import com.hmdglobal.app.camera.R;

import androidx.appcompat.content.res.AppCompatResources;
import app.camera.util.AppContext;

public class ShutterIconEffect extends ShutterElement {

  private final int targetState;
  private final Drawable icon;
  /**
   * Used for both the width and the height of the drawn square, so a non-square icon is drawn
   * square.
   */
  private final int iconWidth;
  private final boolean tintEnabled;

  /**
   * Multiplier of iconWidth; together with iconAlpha (0 to 255), a value of 0 in either hides the
   * icon.
   */
  private float iconScale = 0;
  private int iconAlpha = 0;

  /**
   * Set and cleared through setOverlayResource; an overlayResId of 0 means no overlay is set.
   */
  private Drawable overlay;
  private int overlayResId = 0;

  public ShutterIconEffect(
      Context context,
      int resId,
      int targetState,
      boolean tintEnabled,
      Callback updateCallback) {
    super(updateCallback);

    icon = AppCompatResources.getDrawable(context, resId);
    iconWidth = icon.getIntrinsicWidth();
    this.targetState = targetState;
    this.tintEnabled = tintEnabled;
  }

  private boolean isTargetState(int state) {
    return state == targetState;
  }

  /**
   * With p from 0 to 1 this grows the scale from 1.0 to 1.5, and updateShrinkScale takes it from
   * 1.5 down to 0.5 as p falls. The scale updaters never call notifyChanged, leaving redraws to
   * the alpha animator.
   */
  private void updateGrowScale(ValueAnimator animation) {
    iconScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateShrinkScale(ValueAnimator animation) {
    iconScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateAlpha(ValueAnimator animation) {
    iconAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  private void updateGrowScaleReverse(ValueAnimator animation) {
    iconScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateShrinkScaleReverse(ValueAnimator animation) {
    iconScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateAlphaReverse(ValueAnimator animation) {
    iconAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  /**
   * Grows the icon from 0.5 to 1.5 over fadeInDuration, then settles it to 1.0 over
   * fadeOutDuration after that delay, while alpha rises from 0 to 255 over longDuration.
   */
  private Animator[] createShowAnimators() {
    ValueAnimator animStart =
        ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
    animStart.addUpdateListener((ValueAnimator animation) -> updateGrowScaleReverse(animation));
    animStart.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));

    ValueAnimator animEnd =
        ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
    animEnd.setStartDelay(ShutterDrawable.fadeInDuration);
    animEnd.addUpdateListener((ValueAnimator animation) -> updateShrinkScaleReverse(animation));
    animEnd.setInterpolator(new PathInterpolator(0f, 0f, 0.5f, 1f));

    ValueAnimator alphaAnim = ValueAnimator.ofInt(0, 255).setDuration(ShutterDrawable.longDuration);
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateAlphaReverse(animation));
    alphaAnim.setInterpolator(
        AnimationUtils.loadInterpolator(
            AppContext.getInstance().getContext(),
            R.interpolator.ease));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public void draw(Canvas canvas) {
    if (iconScale > 0 && iconAlpha > 0) {
      Drawable drawable = overlay != null ? overlay : icon;

      drawable.setAlpha(iconAlpha);
      // Bounds are truncated to whole pixels and centred on the origin. For example, width 48 at
      // scale 1.5 gives a half width of 36 and bounds from -36 to 36.
      float halfWidth = (iconWidth * iconScale) / 2f;
      int l = (int) -halfWidth;
      int r = (int) halfWidth;
      drawable.setBounds(l, l, r, r);
      drawable.draw(canvas);
    }
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // The tint reaches only the base icon, never an overlay.
    if (tintEnabled) {
      icon.setColorFilter(cf);
    }
  }

  @Override
  public Animator[] createTransitionAnimators(final int oldState, final int newState) {
    boolean oldTarget = isTargetState(oldState);
    boolean newTarget = isTargetState(newState);

    // Snaps to resting values when the change does not cross into or out of the target state.
    if (oldTarget == newTarget) {
      iconScale = newTarget ? 1 : 0;
      iconAlpha = newTarget ? 255 : 0;
      return null;
    }

    if (!oldTarget) {
      return createShowAnimators();
    }

    // Leaving the target state, the icon grows from 1.0 to 1.5 and shrinks to 0.5, while alpha
    // falls from 255 to 0.
    ValueAnimator animStart =
        ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
    animStart.addUpdateListener((ValueAnimator animation) -> updateGrowScale(animation));
    animStart.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));

    ValueAnimator animEnd =
        ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
    animEnd.setStartDelay(ShutterDrawable.fadeInDuration);
    animEnd.addUpdateListener((ValueAnimator animation) -> updateShrinkScale(animation));
    animEnd.setInterpolator(new PathInterpolator(0.42f, 0f, 1f, 1f));

    ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0).setDuration(ShutterDrawable.longDuration);
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateAlpha(animation));
    alphaAnim.setInterpolator(new PathInterpolator(0.75f, 0f, 0.75f, 0.9f));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public Animator[] createEnterAnimators(int oldState) {
    if (isTargetState(oldState)) {
      return createShowAnimators();
    }
    iconScale = 0;
    iconAlpha = 0;
    return null;
  }

  @Override
  public Animator[] createExitAnimators(int oldState, boolean isAttaching, boolean locked) {
    return null;
  }

  @Override
  public Animator[] createPressAnimators(int state, boolean isAttaching) {
    return null;
  }

  public boolean setOverlayResource(Context context, int resId, int state) {
    boolean result = false;
    // Takes effect only for the target state and a different resource. It returns true when the
    // overlay changed and notifyChanged was called. A resId of 0 removes the overlay.
    if (state == targetState && overlayResId != resId) {
      overlayResId = resId;
      overlay = resId != 0 ? AppCompatResources.getDrawable(context, resId) : null;
      notifyChanged();
      result = true;
    }
    return result;
  }
}
