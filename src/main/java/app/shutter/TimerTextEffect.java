/*
 * Draws the timer countdown text in the shutter button while the button is in state 3 or 5. A
 * change into those states grows the text in and fades it up. A change out of them grows and then
 * shrinks the text while fading it out. Any other change snaps the text to shown or hidden.
 * setText replaces the string and calls notifyChanged, and draw sizes the text by textScale on
 * every call.
 */
package app.shutter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;

import com.hmdglobal.app.camera.R;

import app.camera.util.AppContext;

/** Animates the timer countdown in the shutter button. */
public class TimerTextEffect extends ShutterElement {
  private final Paint paint;
  /**
   * Reused on each draw to measure the current text.
   */
  private final Rect textBounds;
  private final int textSize;
  private float textScale = 0;
  private int textAlpha = 0;
  /**
   * Must not be null, because draw calls text.length().
   */
  private String text = "";

  public TimerTextEffect(Context context, Callback updateCallback) {
    super(updateCallback);
    Resources resources = context.getResources();
    textSize = resources.getDimensionPixelSize(R.dimen.shutter_button_timer_text_size);
    textBounds = new Rect();

    paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(textSize);
    paint.setColor(resources.getColor(R.color.tutorial_title_text_color));
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  private boolean isActiveState(int state) {
    return state == 3 || state == 5;
  }

  /**
   * With p from 0 to 1 this grows the scale from 1.0 to 1.5, and updateShrinkScale takes it from
   * 1.5 down to 0.5 as p falls. Only the alpha updaters call notifyChanged.
   */
  private void updateGrowScale(ValueAnimator animation) {
    textScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateShrinkScale(ValueAnimator animation) {
    textScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateTextAlpha(ValueAnimator animation) {
    textAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  private void updateShrinkScaleReverse(ValueAnimator animation) {
    textScale = 0.5f + 1 * (float) animation.getAnimatedValue();
  }

  private void updateGrowScaleReverse(ValueAnimator animation) {
    textScale = 1.0f + 0.5f * (float) animation.getAnimatedValue();
  }

  private void updateTextAlphaReverse(ValueAnimator animation) {
    textAlpha = (int) animation.getAnimatedValue();
    notifyChanged();
  }

  /**
   * The text scale goes from 0.5 to 1.5 over fadeInDuration, then from 1.5 to 1.0 after that
   * delay, while alpha rises from 0 to 255 over longDuration.
   */
  private Animator[] createShowAnimators() {
    ValueAnimator animStart =
        ValueAnimator.ofFloat(0, 1).setDuration(ShutterDrawable.fadeInDuration);
    animStart.addUpdateListener((ValueAnimator animation) -> updateShrinkScaleReverse(animation));
    animStart.setInterpolator(new PathInterpolator(0f, 0f, 0.6f, 1f));

    ValueAnimator animEnd =
        ValueAnimator.ofFloat(1, 0).setDuration(ShutterDrawable.fadeOutDuration);
    animEnd.setStartDelay(ShutterDrawable.fadeInDuration);
    animEnd.addUpdateListener((ValueAnimator animation) -> updateGrowScaleReverse(animation));
    animEnd.setInterpolator(new PathInterpolator(0f, 0f, 0.5f, 1f));

    ValueAnimator alphaAnim = ValueAnimator.ofInt(0, 255).setDuration(ShutterDrawable.longDuration);
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateTextAlphaReverse(animation));
    alphaAnim.setInterpolator(
        AnimationUtils.loadInterpolator(
            AppContext.getInstance().getContext(),
            R.interpolator.ease));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public void draw(Canvas canvas) {
    // Only the scale is checked, so at alpha 0 the text is still drawn, fully transparent.
    if (textScale > 0) {
      paint.setAlpha(textAlpha);
      // The text size follows the scale; for example, size 30 at scale 1.5 draws at 45.
      paint.setTextSize(textSize * textScale);
      paint.getTextBounds(text, 0, text.length(), textBounds);
      // Centre alignment puts the text on x = 0, and a baseline at half the bounds height centres
      // it vertically. For example, bounds with top -30 and bottom 0 put the baseline at 15, so
      // the text spans -15 to 15.
      canvas.drawText(text, 0, (textBounds.bottom - textBounds.top) / 2f, paint);
    }
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public Animator[] createTransitionAnimators(final int oldState, final int newState) {
    boolean oldActive = isActiveState(oldState);
    boolean newActive = isActiveState(newState);

    // Snaps to resting values when the change stays inside or outside the active states.
    if (oldActive == newActive) {
      textScale = newActive ? 1 : 0;
      textAlpha = newActive ? 255 : 0;
      return null;
    }

    if (!oldActive) {
      return createShowAnimators();
    }

    // Leaving the active states, the text grows from 1.0 to 1.5 and shrinks to 0.5, while alpha
    // fades from 255 to 0.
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
    alphaAnim.addUpdateListener((ValueAnimator animation) -> updateTextAlpha(animation));
    alphaAnim.setInterpolator(new PathInterpolator(0.75f, 0f, 0.75f, 0.9f));

    return new Animator[]{animStart, animEnd, alphaAnim};
  }

  @Override
  public Animator[] createEnterAnimators(int oldState) {
    // Any other previous state leaves the scale and alpha unchanged.
    if (isActiveState(oldState)) {
      return createShowAnimators();
    }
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

  public void setText(String text) {
    this.text = text;
    notifyChanged();
  }
}
