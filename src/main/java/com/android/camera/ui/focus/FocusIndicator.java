package com.android.camera.ui.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import animation.Easing;
import animation.RingHost;

/**
 * Base of the focus rings: where the ring stands, its orientation and lock, its state from
 * entering to fading out, and the animated scale and rotation that draw samples.
 */
abstract class FocusIndicator {

  enum State {
    STATE_INACTIVE,
    STATE_ENTER,
    STATE_ACTIVE,
    STATE_ACTIVE_SCANNING,
    STATE_ACTIVE_FOCUSED,
    STATE_FADE_OUT,
    STATE_HARD_STOP
  }

  /** Outcome of an active focus scan. */
  enum FocusResult {
    STATE_FOCUSED,
    STATE_UNFOCUSED
  }

  protected final RingHost view;
  protected final Paint paint;
  protected final Easing interpolator = new Easing(1.0f);
  // Ring scale, from startFocus's start scale to its end scale.
  protected final RingAnimation focusMath;
  // Ring rotation in degrees: the orientation, plus the lock offset while locked.
  protected final RingAnimation rotation;
  protected final long enterDelay;
  protected final long fadeDuration;

  protected State state = State.STATE_INACTIVE;
  protected long enterStart;
  protected long activeSince;
  protected long focusedSince;
  protected long lastInteraction;
  protected long fadeStartTime;
  protected long hardStopStart;
  // -1 until the first draw, so the first frame builds the ring path.
  protected float lastScale = -1.0f;
  protected boolean lockSupported = false;

  private final float lockOffset;
  private float centerX;
  private float centerY;
  private int orientation = 0;
  private boolean locked = false;

  /**
   * lockOffset is the extra rotation of a locked ring, defaultScale the scale it rests at before
   * the first focus. The enter delay and fade take the system's short animation time, the scale
   * and rotation animations its medium one.
   */
  FocusIndicator(Context context, RingHost view, Paint paint, float lockOffset,
      float defaultScale) {
    this.view = view;
    this.paint = paint;
    this.lockOffset = lockOffset;
    int shortTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    int mediumTime = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    enterDelay = shortTime;
    fadeDuration = shortTime;
    focusMath = new RingAnimation(mediumTime, defaultScale);
    rotation = new RingAnimation(mediumTime, 0.0f);
  }

  public abstract void draw(long evt_time, long pred_time, Canvas canvas);

  public abstract boolean hitTest(float x, float y);

  public abstract boolean isTouchAccepted(float x, float y);

  public abstract void setBounds(RectF bounds);

  public void setCenter(float x, float y) {
    centerX = x;
    centerY = y;
  }

  public void setLockSupported(boolean supported) {
    lockSupported = supported;
  }

  public float getCenterX() {
    return centerX;
  }

  public float getCenterY() {
    return centerY;
  }

  public int getOrientation() {
    return orientation;
  }

  public boolean isLocked() {
    return locked;
  }

  public float getLockOffset() {
    return lockOffset;
  }

  /** The ring is drawn in every state but INACTIVE. */
  public boolean isVisible() {
    return state != State.STATE_INACTIVE;
  }

  public boolean isRotating() {
    return rotation.isRunning();
  }

  /** Enters at time, scaling from startScale to endScale. */
  public void startFocus(long time, float startScale, float endScale) {
    state = State.STATE_ENTER;
    enterStart = time;
    lastInteraction = time;
    focusMath.reset();
    focusMath.setStart(startScale);
    focusMath.setTarget(endScale);
    view.invalidate();
  }

  /** A visible ring fades out from time. */
  public void cancelFocus(long time) {
    if (isVisible()) {
      state = State.STATE_FADE_OUT;
      fadeStartTime = time;
    }
    view.invalidate();
  }

  /** Unlocks, and a visible ring stops at once with the short hard-stop fade from time. */
  public void onReset(long time) {
    locked = false;
    rotation.setStart(orientation);
    rotation.setTarget(orientation);
    if (isVisible()) {
      state = State.STATE_HARD_STOP;
      hardStopStart = time;
    }
    view.invalidate();
  }

  /** A lock turns the ring by the lock offset, an unlock turns it back. */
  public void setFocusLocked(boolean lock) {
    locked = lock;
    rotation.reset();
    rotation.setStart(rotation.getTarget());
    rotation.setTarget(orientation + (lock ? lockOffset : 0.0f));
    view.invalidate();
  }

  /** The ring turns to the new orientation at once; subclasses may animate the turn. */
  public void onOrientationChanged(int orientation) {
    this.orientation = orientation;
    float angle = orientation + (locked ? lockOffset : 0.0f);
    rotation.setStart(angle);
    rotation.setTarget(angle);
  }

  /** The host's preview size changed: the ring is drawn again. */
  public void onSizeChanged(int id) {
    view.invalidate();
  }

  /** The host's preview scale changed: the ring is drawn again. */
  public void onScaleChanged(int id) {
    view.invalidate();
  }

  /** Stops drawing. */
  public void release() {
    state = State.STATE_INACTIVE;
  }

  /**
   * A value moving from a start to a target over a fixed time. The animation runs from the first
   * sample after reset; it counts as running until a sample reaches its end.
   */
  static final class RingAnimation {
    private final Easing easing = new Easing(1.0f);
    private final float duration;
    private float start;
    private float target;
    private long startMillis = -1L;
    private boolean running = false;

    RingAnimation(float duration, float value) {
      this.duration = duration;
      start = value;
      target = value;
    }

    void reset() {
      startMillis = -1L;
      running = true;
    }

    void setStart(float value) {
      start = value;
    }

    void setTarget(float value) {
      target = value;
    }

    float getTarget() {
      return target;
    }

    boolean isRunning() {
      return running;
    }

    float getValue(long time) {
      if (startMillis < 0) {
        startMillis = time;
      }
      float progress = Math.max(0.0f, Math.min(1.0f, (time - startMillis) / duration));
      running = progress < 1.0f;
      return Easing.lerp(start, target, easing.interpolate(progress));
    }
  }
}
