/*
 * Draws a tap-to-focus ring with an exposure slider beside it, an EV icon on the slider and a lock
 * icon, animating them frame by frame from draw. startFocus lays out the icons and creates a
 * pending focus future, and postFocusResult completes it. updateState runs at the start of each
 * draw and moves the inherited state through enter, active, scanning, focused, fade-out and
 * inactive. onTouchEvent turns drags along the slider axis, chosen by device orientation, into an
 * exposure value in [-1, 1]; this value is reported to the listener and shifts the EV icon. Three
 * lock objects are taken around most uses of the future, the listener and the down event; reset,
 * cancel and release clear these.
 */
package com.android.camera.ui.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import animation.Easing;
import animation.FocusRingHost;
import animation.RingHost;
import com.android.camera.widget.ToastHelper;
import com.google.common.util.concurrent.SettableFuture;
import com.hmdglobal.app.camera.R;
import app.camera2.CameraConfig;
import camera.focus.ExposureControlListener;
import logging.Log2;
import app.camera.util.AppContext;
import app.camera.util.CanvasDrawing;
import app.camera.util.HapticFeedbackHelper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Inherited fields such as state, its timing fields, focusMath, rotation, paint, view and
 * lockSupported drive the animation that this class reads and advances.
 */
class ManualFocusRing extends FocusIndicator {

  private static final Log2.LogTag TAG = new Log2.LogTag("ManualFocusRing");

  /**
   * Rebuilt in draw only when the animated scale differs from the previous frame's scale.
   */
  private final Path ringPath = new Path();
  /**
   * Reused for every slider segment and reset before each one is drawn.
   */
  private final Path linePath = new Path();
  private final float cornerRadiusRatio;
  private final float spaceRatio;
  private final int lineColor;
  private final Paint linePaint;
  private final Paint dashedPaint;
  /**
   * Guards focusFuture, which startFocus, postFocusResult, updateState, onReset and cancelFocus
   * all read or replace.
   */
  private final Object focusLock = new Object();
  /**
   * Taken around listener callbacks so that setListener and release can swap the listener between
   * them.
   */
  private final Object listenerLock = new Object();
  private final FocusRingHost.RingShape ringShape;
  /**
   * Guards downEvent between touch handling and the reset, cancel, release and orientation paths
   * that drop it.
   */
  private final Object touchLock = new Object();
  private final int touchSlop;
  private final int lockedColor;
  private Drawable evHighlightIcon;
  private Drawable evIcon;
  private Drawable lockedIcon;
  private Drawable unlockedIcon;
  /**
   * Center of the lock icon, set by layoutLockIcon or layoutEvIcon; draw uses it for drawing and
   * hitTest uses it for hits.
   */
  private float lockX;
  private float lockY;
  /**
   * Pending autofocus result for the current tap: created in startFocus, completed by
   * postFocusResult, cancelled and cleared on reset or cancel.
   */
  private SettableFuture<FocusResult> focusFuture;
  /**
   * Visible area; the layout methods flip the slider and icons inward when they would fall outside
   * it.
   */
  private RectF bounds = new RectF();
  private ExposureControlListener listener = null;
  // -2 marks an unset value; otherwise it is kept within [-1, 1].
  private float ringRotation = -2.0f;

  /**
   * Copy of the ACTION_DOWN event that started a drag; while it is null, moves are ignored.
   */
  private MotionEvent downEvent = null;
  /**
   * Previous move event, used to measure the per-move delta; the first move after a down only
   * fills it.
   */
  private MotionEvent lastEvent = null;
  /**
   * Set when position, scale, orientation or exposure changes; draw calls layoutLockIcon only
   * while it is set, and that method clears it.
   */
  private boolean needsLayout = false;
  /**
   * Slider track length, four times the scale; -1 until the first layout.
   */
  private float ringDiameter = -1;
  private float ringCenterX = -1;
  private float ringCenterY = -1;
  /**
   * ringLeft and ringTop hold the EV icon center, which is offset along the slider from
   * ringCenterX and ringCenterY by the exposure value.
   */
  private float ringLeft = -1;
  private float ringTop = -1;
  /**
   * True from ACTION_DOWN until a move first exceeds touchSlop along the slider axis; while it is
   * true, smaller moves are dropped.
   */
  private boolean touchSlopPassed = false;
  private boolean lockIconEnabled = true; // AE_AF Unlock Icon Display
  /**
   * Chooses between the full layout (slider, EV icon and lock icon) and the lock icon alone.
   */
  private boolean evRingEnabled = false;
  /**
   * Largest exposure compensation in EV, set by updateMaxEv; stays 1 until that method changes it.
   */
  private float maxEv = 1.0f;
  private final float aeSingleEvDistance;

  public ManualFocusRing(
      Context context,
      RingHost ringHost,
      Paint p,
      float defaultFocusRingScale,
      FocusRingHost.RingShape shape) {
    super(context, ringHost, p, 0.0f, defaultFocusRingScale);

    // The resources hold whole percentages, so 25 becomes 0.25 before buildRingPath uses it.
    cornerRadiusRatio =
        context.getResources().getInteger(R.integer.focus_ring_corner_radius_percentage) / 100.0f;
    spaceRatio = context.getResources().getInteger(R.integer.focus_ring_space_percentage) / 100.0f;
    ringShape = shape;

    evHighlightIcon = context.getResources().getDrawable(R.drawable.ic_ev_highlight);
    evIcon = context.getResources().getDrawable(R.drawable.ic_ev);
    lockedIcon = context.getResources().getDrawable(R.drawable.ic_locked);
    unlockedIcon = context.getResources().getDrawable(R.drawable.ic_unlocked);

    lockedColor = context.getResources().getColor(R.color.focus_brightness_line_locked_color);
    lineColor = context.getResources().getColor(R.color.focus_brightness_line_color);

    // Paint for the solid slider segment on the far side of the EV icon; setFocusLocked updates
    // its color.
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setColor(lineColor);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(
        context.getResources().getDimensionPixelSize(R.dimen.focus_brightness_line_stroke));
    linePaint.setShadowLayer(
        context.getResources().getDimensionPixelSize(R.dimen.focus_brightness_line_shadow_radius),
        context.getResources().getDimension(R.dimen.focus_brightness_line_shadow_dx),
        context.getResources().getDimension(R.dimen.focus_brightness_line_shadow_dy),
        context.getResources().getColor(R.color.focus_brightness_line_shadow_color));

    // Paint for the dashed slider segment, with the same stroke and shadow as linePaint so the two
    // halves match.
    dashedPaint = new Paint();
    dashedPaint.setAntiAlias(true);
    dashedPaint.setColor(lineColor);
    dashedPaint.setStyle(Paint.Style.STROKE);
    dashedPaint.setStrokeWidth(
        context.getResources().getDimensionPixelSize(R.dimen.focus_brightness_line_stroke));
    dashedPaint.setShadowLayer(
        context.getResources().getDimensionPixelSize(R.dimen.focus_brightness_line_shadow_radius),
        context.getResources().getDimension(R.dimen.focus_brightness_line_shadow_dx),
        context.getResources().getDimension(R.dimen.focus_brightness_line_shadow_dy),
        context.getResources().getColor(R.color.focus_brightness_line_shadow_color));
    float dashLength =
        context.getResources().getDimension(R.dimen.focus_brightness_line_dash_intervals);
    // Equal on and off intervals of dashLength, with the pattern starting one unit in.
    dashedPaint.setPathEffect(new DashPathEffect(new float[] {dashLength, dashLength}, 1));

    aeSingleEvDistance =
        context.getResources().getDimension(R.dimen.touch_ae_single_ev_distance);

    ViewConfiguration vc = ViewConfiguration.get(context);
    // Drags along the slider must exceed this system slop before the exposure changes.
    touchSlop = (int) (vc.getScaledTouchSlop() * 1.0f);
  }

  /**
   * Advances the state machine to the frame time. The checks run in sequence, so one call can make
   * several transitions: enter turns into active and then fade-out when the enter delay has
   * passed, the scale animation has ended and no future exists.
   */
  private void updateState(long currentTime) {
    if (state == State.STATE_INACTIVE) {
      return;
    }

    // After the enter delay, each session starts with the exposure value unset so the EV icon sits
    // at the slider center, and the listener learns whether exposure control is shown.
    if (state == State.STATE_ENTER && currentTime > enterStart + enterDelay) {
      state = State.STATE_ACTIVE;
      activeSince = currentTime;
      ringRotation = -2;
      needsLayout = true;
      synchronized (listenerLock) {
        if (listener != null) {
          listener.onExposureControlAvailableChanged(evRingEnabled);
        }
      }
    }

    // While the scale animation runs, the icons must follow the changing scale.
    if (state == State.STATE_ACTIVE && focusMath.isRunning()) {
      needsLayout = true;
    }

    // Once the scale settles, the ring waits for the focus result if one was requested; otherwise
    // it fades out.
    if (state == State.STATE_ACTIVE && !focusMath.isRunning()) {
      boolean hasFuture;
      synchronized (focusLock) {
        hasFuture = (focusFuture != null);
      }
      if (hasFuture) {
        state = State.STATE_ACTIVE_SCANNING;
        needsLayout = true;
      } else {
        state = State.STATE_FADE_OUT;
        fadeStartTime = currentTime;
      }
    }

    if (state == State.STATE_ACTIVE_SCANNING) {
      FocusResult result = null;
      boolean hasFocusResult = false;
      boolean error = false;
      // The read happens under the lock because other methods replace or clear the future. get()
      // does not block here because isDone was checked first.
      synchronized (focusLock) {
        if (focusFuture != null) {
          hasFocusResult = true;
          if (focusFuture.isDone()) {
            try {
              result = focusFuture.get();
            } catch (InterruptedException | ExecutionException | CancellationException ex) {
              Log2.e(TAG, "Get Focus Result fail : " + ex);
              error = true;
            }
          }
        }
      }

      // A future that is not yet done leaves result null and the state unchanged, so scanning goes
      // on until a later frame.
      if (hasFocusResult && !error) {
        if (result != null) {
          switch (result) {
            // Both results keep the ring shown; when locking is supported the device vibrates and
            // shows the lock toast with duration -1.
            case STATE_FOCUSED:
            case STATE_UNFOCUSED:
              state = State.STATE_ACTIVE_FOCUSED;
              focusedSince = currentTime;
              lastInteraction = currentTime;
              if (lockSupported) {
                HapticFeedbackHelper.getInstance().vibrate();
                ToastHelper.showForDuration(R.string.ae_af_lock,
                    ToastHelper.ToastPosition.MINOR_TOP, -1);
              }
              break;

            // Any other result ends the session with a fade.
            default:
              state = ManualFocusRing.State.STATE_FADE_OUT;
              fadeStartTime = currentTime;
              break;
          }
        }
      } else {
        // No pending future, or getting its result failed
        state = State.STATE_FADE_OUT;
        fadeStartTime = currentTime;
      }
    }

    // Fade-out lasts fadeDuration, and hard stop lasts a fixed 64, the same span draw uses for its
    // alpha ramp.
    if (state == State.STATE_FADE_OUT && currentTime > fadeStartTime + fadeDuration) {
      state = State.STATE_INACTIVE;
    }

    if (state == State.STATE_HARD_STOP && currentTime > hardStopStart + 64.0f) {
      state = State.STATE_INACTIVE;
    }
  }

  /**
   * Places the slider beside the focus ring, the EV icon along it and the lock icon beyond its end
   * for the current orientation, flipping each one to the other side when it would leave bounds.
   * With scale 50 and exposure 0.5, the track is 200 long and in orientation 0 the EV icon sits 50
   * above the track center.
   */
  private void layoutLockIcon(float scale) {
    ringDiameter = scale * 2 * 2;
    float offset = ringRotation != -2 ? scale * 2 * ringRotation : 0;
    // Estimates how far the slider reaches past the focus center; with target 30 it is 63 + 12 +
    // 10 = 85.
    final float dist =
        focusMath.getTarget() * 2.1f + 12f + focusMath.getTarget() / 3;
    // The lock icon sits 1.5 icon heights, scaled by current over target scale, beyond half the
    // track.
    final float iconDistance =
        scale / focusMath.getTarget() * (lockedIcon.getIntrinsicHeight() * 1.5f)
            + ringDiameter / 2.0f;
    // Decides whether the lock icon fits on its preferred side.
    final float maxDist =
        lockedIcon.getIntrinsicHeight() * 2 + 12f + focusMath.getTarget() * 2.0f;
    switch (getOrientation()) {
      case 0:
        // Orientation 0 puts the slider right of the ring and the lock icon above it; near the
        // right or top edge they move to the left or below.
        boolean flipX = getCenterX() + dist > bounds.right;
        ringCenterX = getCenterX() + (flipX ? -scale * 2.1f : scale * 2.1f);
        ringCenterY = getCenterY();
        ringLeft = ringCenterX;
        ringTop = ringCenterY - offset;
        boolean flipYTop = getCenterY() - maxDist < bounds.top;
        lockX = ringCenterX;
        lockY = ringCenterY + (flipYTop ? iconDistance : -iconDistance);
        break;

      // Orientation 90 puts the slider above and the lock icon to the left, each flipped near the
      // top or left edge.
      case 90:
        boolean flipYLeft = getCenterY() - dist < bounds.top;
        ringCenterX = getCenterX();
        ringCenterY = getCenterY() + (flipYLeft ? scale * 2.1f : -scale * 2.1f);
        ringLeft = ringCenterX - offset;
        ringTop = ringCenterY;
        boolean flipXLeft = getCenterX() - maxDist < bounds.left;
        lockX = ringCenterX + (flipXLeft ? iconDistance : -iconDistance);
        lockY = ringCenterY;
        break;

      // Orientation 180 puts the slider left and the lock icon below, and a positive exposure
      // moves the EV icon down the screen.
      case 180:
        boolean flipXRight = getCenterX() - dist < bounds.left;
        ringCenterX = getCenterX() + (flipXRight ? scale * 2.1f : -scale * 2.1f);
        ringCenterY = getCenterY();
        ringLeft = ringCenterX;
        ringTop = ringCenterY + offset;
        boolean flipYBottom = getCenterY() + maxDist > bounds.bottom;
        lockX = ringCenterX;
        lockY = ringCenterY + (flipYBottom ? -iconDistance : iconDistance);
        break;

      // Orientation 270 puts the slider below and the lock icon to the right.
      case 270:
        boolean flipYRight = getCenterY() + dist > bounds.bottom;
        ringCenterX = getCenterX();
        ringCenterY = getCenterY() + (flipYRight ? -scale * 2.1f : scale * 2.1f);
        ringLeft = ringCenterX + offset;
        ringTop = ringCenterY;
        boolean flipXRight2 = getCenterX() + maxDist > bounds.right;
        lockX = ringCenterX + (flipXRight2 ? -iconDistance : iconDistance);
        lockY = ringCenterY;
        break;
    }
    // Clearing the flag stops draw from repeating this layout until something changes again.
    needsLayout = false;
  }

  /**
   * Used when the slider is off: places only the lock icon, scale × 2.1 from the focus center on
   * the side chosen by orientation, and leaves needsLayout as it is. With scale 40 the icon sits
   * 84 from the center.
   */
  private void layoutEvIcon(float scale) {
    // The flip test reserves room for the ring's reach plus one icon height.
    final float dist =
        focusMath.getTarget() * 2.1f + 12f + lockedIcon.getIntrinsicHeight();
    final float iconDistance = scale * 2.1f;
    switch (getOrientation()) {
      case 0:
        boolean flipX = getCenterX() + dist > bounds.right;
        lockX = getCenterX() + (flipX ? -iconDistance : iconDistance);
        lockY = getCenterY();
        break;

      case 90:
        boolean flipYLeft = getCenterY() - dist < bounds.top;
        lockX = getCenterX();
        lockY = getCenterY() + (flipYLeft ? iconDistance : -iconDistance);
        break;

      case 180:
        boolean flipXRight = getCenterX() - dist < bounds.left;
        lockX = getCenterX() + (flipXRight ? iconDistance : -iconDistance);
        lockY = getCenterY();
        break;

      case 270:
        boolean flipYRight = getCenterY() + dist > bounds.bottom;
        lockX = getCenterX();
        lockY = getCenterY() + (flipYRight ? -iconDistance : iconDistance);
        break;
    }
  }

  /**
   * Read at the next layout and draw, and passed to the listener when updateState enters the
   * active state.
   */
  public void setEvRingEnabled(boolean enabled) {
    evRingEnabled = enabled;
  }

  public void setListener(ExposureControlListener newListener) {
    synchronized (listenerLock) {
      listener = newListener;
    }
  }

  /**
   * Completes whichever future is pending; when none exists, the result is dropped.
   */
  public void postFocusResult(FocusResult result) {
    synchronized (focusLock) {
      if (focusFuture != null) {
        focusFuture.set(result);
      }
    }
  }

  public void setLockIconEnabled(boolean enabled) {
    lockIconEnabled = enabled;
  }

  /**
   * Takes the camera's largest exposure compensation as step count times step size, then caps it
   * by the app's own limit. For 12 steps of 1/6 EV the camera allows 2.0; an app limit of 1.5
   * brings maxEv down to 1.5.
   */
  public void updateMaxEv(CameraConfig cameraConfig) {
    if (cameraConfig == null) {
      return;
    }

    float maxEvFromConfig =
        cameraConfig.getMaxAeCompensation() * cameraConfig.getExposureCompensationStep();
    // A zero product keeps the previous value.
    if(maxEvFromConfig != 0) {
      maxEv = maxEvFromConfig;
    }


    // Without a context the app cap is skipped and the camera value stands.
    Context context = AppContext.getInstance().getContext();
    if(context != null) {
      TypedValue typedValue = new TypedValue();
      context.getResources().getValue(R.dimen.max_ev_from_app, typedValue, true);
      float maxEvFromApp = typedValue.getFloat();
      maxEv = Math.min(maxEv, maxEvFromApp);
    }
    Log2.log(TAG, "mMaxEv = " + maxEv);
  }

  /**
   * On each frame, samples scale and rotation at the predicted time and advances state with the
   * event time. Then draws the ring, the exposure slider and the lock icon with an alpha chosen by
   * state.
   */
  @Override
  public void draw(final long evt_time, final long pred_time, final Canvas canvas) {
    float evt_time_scale = focusMath.getValue(pred_time);
    float evt_time_rotation = rotation.getValue(pred_time);

    updateState(evt_time);

    if (!isVisible()) {
      return;
    }
    // Requesting the next frame keeps the animation and the state checks running while the ring is
    // visible.
    view.invalidate();
    int alpha;
    // Fade-out and hard stop both ramp alpha from 255 to 0 over their spans.
    if (state == ManualFocusRing.State.STATE_FADE_OUT) {
      float progress = Easing.progress(evt_time, fadeStartTime, fadeDuration);
      alpha = (int) Easing.lerp(255, 0, interpolator.interpolate(progress));
    } else if (state == ManualFocusRing.State.STATE_HARD_STOP) {
      float progress = Easing.progress(evt_time, hardStopStart, 64.0f);
      alpha = (int) Easing.lerp(255, 0, interpolator.interpolate(progress));
    } else if (state == State.STATE_ACTIVE_FOCUSED && !isLocked()) {
      float progress = Easing.progress(evt_time, lastInteraction + 1000L, 250);
      alpha = (int) Easing.lerp(255, 128, interpolator.interpolate(progress));
    } else if (state == State.STATE_INACTIVE) {
      alpha = 0;
    } else {
      alpha = 255;
    }
    paint.setColor(isLocked() ? lockedColor : lineColor);
    paint.setAlpha(alpha);

    // lastScale holds the previous frame's scale, so the path is rebuilt only on change.
    if (evt_time_scale != lastScale) {
      CanvasDrawing.buildRingPath(ringPath, evt_time_scale, spaceRatio, cornerRadiusRatio);
    }

    // Drawn at the focus center, turned opposite to the animated rotation.
    CanvasDrawing.drawPath(
        canvas, ringPath, paint, getCenterX(), getCenterY(), evt_time_rotation * -1.0f);

    // The slider and icons appear in these four states only.
    if (state == State.STATE_ACTIVE_FOCUSED
        || state == State.STATE_ACTIVE
        || state == State.STATE_ACTIVE_SCANNING
        || state == State.STATE_FADE_OUT) {
      // During fade-out the slider and EV icon vanish at once, while the ring and lock icon fade.
      int evAlpha = state == State.STATE_FADE_OUT ? 0 : alpha;

      if (evRingEnabled) {
        if (needsLayout) {
          layoutLockIcon(evt_time_scale);
        }

        // dist is half the EV icon size, and gap keeps the lines clear of the icon. With scale 60
        // the track is 240; at exposure 0 in orientation 0 the dashed line runs from center − 120
        // to center − 22 and the solid one from center + 22 to center + 120.
        final float dist = evt_time_scale / 3;
        final float gap = 2.0f;

        dashedPaint.setAlpha(evAlpha);
        linePaint.setAlpha(evAlpha);

        // Each orientation draws a dashed segment from one track end to the EV icon and a solid
        // one from the icon to the other end. A segment whose ends cross is skipped, as happens at
        // exposure ±1, where the offset equals half the track.
        switch (getOrientation()) {
          case 0:
            float top = ringCenterY - ringDiameter / 2.0f;
            float end = ringTop - (dist + gap);
            if (top < end) {
              linePath.reset();
              linePath.moveTo(ringCenterX, top);
              linePath.lineTo(ringCenterX, end);
              canvas.drawPath(linePath, dashedPaint);
            }

            float top2 = ringTop + (dist + gap);
            float end2 = ringCenterY + ringDiameter / 2.0f;
            if (top2 < end2) {
              linePath.reset();
              linePath.moveTo(ringCenterX, top2);
              linePath.lineTo(ringCenterX, end2);
              canvas.drawPath(linePath, linePaint);
            }
            break;

          case 90:
            float left = ringCenterX - ringDiameter / 2.0f;
            float end3 = ringLeft - (dist + gap);
            if (left < end3) {
              linePath.reset();
              linePath.moveTo(left, ringCenterY);
              linePath.lineTo(end3, ringCenterY);
              canvas.drawPath(linePath, dashedPaint);
            }

            float left2 = ringLeft + (dist + gap);
            float end4 = ringCenterX + ringDiameter / 2.0f;
            if (left2 < end4) {
              linePath.reset();
              linePath.moveTo(left2, ringCenterY);
              linePath.lineTo(end4, ringCenterY);
              canvas.drawPath(linePath, linePaint);
            }
            break;

          case 180:
            float bottom = ringCenterY + ringDiameter / 2.0f;
            float end5 = ringTop + (dist + gap);
            if (bottom > end5) {
              linePath.reset();
              linePath.moveTo(ringCenterX, bottom);
              linePath.lineTo(ringCenterX, end5);
              canvas.drawPath(linePath, dashedPaint);
            }

            float bottom2 = ringTop - (dist + gap);
            float end6 = ringCenterY - ringDiameter / 2.0f;
            if (bottom2 > end6) {
              linePath.reset();
              linePath.moveTo(ringCenterX, bottom2);
              linePath.lineTo(ringCenterX, end6);
              canvas.drawPath(linePath, linePaint);
            }
            break;

          case 270:
            float right = ringCenterX + ringDiameter / 2.0f;
            float end7 = ringLeft + (dist + gap);
            if (right > end7) {
              linePath.reset();
              linePath.moveTo(right, ringCenterY);
              linePath.lineTo(end7, ringCenterY);
              canvas.drawPath(linePath, dashedPaint);
            }

            float right2 = ringLeft - (dist + gap);
            float end8 = ringCenterX - ringDiameter / 2.0f;
            if (right2 > end8) {
              linePath.reset();
              linePath.moveTo(right2, ringCenterY);
              linePath.lineTo(end8, ringCenterY);
              canvas.drawPath(linePath, linePaint);
            }
            break;
        }

        // The EV icon is a square of side 2 × dist centered on ringLeft, ringTop; the highlighted
        // drawable is used when locked.
        Rect bound = new Rect();
        bound.set(
            (int) (ringLeft - dist),
            (int) (ringTop - dist),
            (int) (ringLeft + dist),
            (int) (ringTop + dist));
        Drawable icon = isLocked() ? evHighlightIcon : evIcon;
        icon.setBounds(bound);
        icon.setAlpha(evAlpha);
        icon.draw(canvas);
      } else {
        // With the slider off, the lock icon position is recomputed every frame, whatever
        // needsLayout holds.
        if (lockIconEnabled) {
          layoutEvIcon(evt_time_scale);
        }
      }

      // Rotating the canvas about the icon center by the negative orientation keeps the icon
      // upright for the device.
      if (lockIconEnabled) {
        canvas.save();
        canvas.translate(lockX, lockY);
        canvas.rotate(-getOrientation());
        Drawable icon = isLocked() ? lockedIcon : unlockedIcon;
        Rect bound = new Rect();
        // Half size scales with current over target scale, so at the target scale a 48-tall
        // drawable is drawn 48 tall.
        int drawIconSize = (int) (evt_time_scale / focusMath.getTarget() * icon.getIntrinsicHeight() / 2.0f);
        bound.set((-drawIconSize), (-drawIconSize), (drawIconSize), (drawIconSize));
        icon.setBounds(bound);
        icon.setAlpha(alpha);
        icon.draw(canvas);
        canvas.restore();
      }
    }
    // Saved only when visible, because the early return skips this line.
    lastScale = evt_time_scale;
  }

  /**
   * Clears per-tap state: cancels any pending focus future, drops touch tracking, tells the
   * listener that exposure control is gone and shows the lock toast with duration 0.
   */
  @Override
  public void onReset(final long time) {
    super.onReset(time);

    synchronized (focusLock) {
      if (focusFuture != null) {
        focusFuture.cancel(true);
        focusFuture = null;
      }
    }

    synchronized (touchLock) {
      downEvent = null;
    }
    lastEvent = null;

    synchronized (listenerLock) {
      if (listener != null) {
        listener.onExposureControlAvailableChanged(false);
      }
    }

    ToastHelper.showForDuration(R.string.ae_af_lock, ToastHelper.ToastPosition.MINOR_TOP, 0);
  }

  /**
   * Hit when inside a circle of radius one lock-icon height around the lock icon; comparing
   * squared distances avoids a square root.
   */
  @Override
  public boolean hitTest(final float x, final float y) {
    return (Math.pow(x - this.lockX, 2) + Math.pow(y - this.lockY, 2))
        < (lockedIcon.getIntrinsicHeight() * lockedIcon.getIntrinsicHeight());
  }

  /**
   * True only when locking is supported and both arguments are equal; startFocus passes its start
   * and end scales.
   */
  @Override
  public boolean isTouchAccepted(final float x, final float y) {
    return (lockSupported && x == y);
  }

  /**
   * Stored as given; the layout methods read it in their flip tests.
   */
  @Override
  public void setBounds(final RectF bounds) {
    this.bounds = bounds;
  }

  /**
   * Drops the icon, touch and listener references after the base release.
   */
  @Override
  public void release() {
    super.release();

    if (evHighlightIcon != null) {
      evHighlightIcon = null;
    }
    if (evIcon != null) {
      evIcon = null;
    }
    if (lockedIcon != null) {
      lockedIcon = null;
    }
    if (unlockedIcon != null) {
      unlockedIcon = null;
    }
    synchronized (touchLock) {
      downEvent = null;
    }
    lastEvent = null;
    synchronized (listenerLock) {
      listener = null;
    }
  }

  @Override
  public void onSizeChanged(final int id) {
    super.onSizeChanged(id);
    needsLayout = true;
  }

  @Override
  public void onScaleChanged(final int id) {
    super.onScaleChanged(id);
    needsLayout = true;
  }

  /**
   * Gives both slider paints the ring's color, which draw sets from isLocked on each frame, and
   * shows the lock toast with duration 0.
   */
  @Override
  public void setFocusLocked(final boolean lock) {
    super.setFocusLocked(lock);
    dashedPaint.setColor(lock ? lockedColor : lineColor);
    linePaint.setColor(lock ? lockedColor : lineColor);

    ToastHelper.showForDuration(R.string.ae_af_lock, ToastHelper.ToastPosition.MINOR_TOP, 0);
  }

  /**
   * Discards any drag in progress and marks the layout dirty. When visible and not already
   * rotating, it also restarts the rotation animation from the old orientation to the new one.
   */
  @Override
  public void onOrientationChanged(final int orientation) {
    final int oldOrientation = getOrientation();
    super.onOrientationChanged(orientation);

    synchronized (touchLock) {
      downEvent = null;
    }

    if (isVisible() && !isRotating()) {
      rotation.reset();
      float start = oldOrientation;
      float end = orientation;

      // Rotate the short way between 0 and 270
      if (oldOrientation == 0 && orientation == 270) {
        // From 0 to 270 the animation runs from 360 to 270, a quarter turn back, instead of three
        // quarters forward.
        start = oldOrientation + 360;
      } else if (oldOrientation == 270 && orientation == 0) {
        // From 270 to 0 it runs from 270 to 360.
        end = orientation + 360;
      }
      rotation.setStart(start);
      // When locked, the target also includes the lock offset.
      rotation.setTarget(end + (isLocked() ? getLockOffset() : 0));

      view.invalidate();
    }
    needsLayout = true;
  }

  /**
   * Starts a new tap: lays out the icons at the final scale, then, unless isTouchAccepted holds,
   * blocks touches until the ring is active and replaces the focus future.
   */
  @Override
  public void startFocus(final long time, final float startScale, final float endScale) {
    super.startFocus(time, startScale, endScale);

    if(evRingEnabled) {
      layoutLockIcon(endScale);
    } else {
      layoutEvIcon(endScale);
    }

    // When this holds, the lock toast is shown with duration -1 and no new future is created.
    if (isTouchAccepted(startScale, endScale)) {
      ToastHelper.showForDuration(R.string.ae_af_lock, ToastHelper.ToastPosition.MINOR_TOP, -1);
      return;
    }
    // No down time is below Long.MAX_VALUE, so onTouchEvent ignores downs until updateState sets
    // activeSince on entering active.
    activeSince = Long.MAX_VALUE;
    focusedSince = Long.MAX_VALUE;

    synchronized (listenerLock) {
      if (listener != null) {
        listener.onExposureControlAvailableChanged(false);
      }
    }

    // Cancelling the earlier future before replacing it leaves one pending future for updateState
    // to scan.
    synchronized (focusLock) {
      if (focusFuture != null) {
        focusFuture.cancel(true);
        focusFuture = null;
      }
      focusFuture = SettableFuture.create();
    }
  }

  /**
   * Stops at once: the state goes straight to inactive with no fade, and the future, touch
   * tracking and listener state are cleared as in onReset.
   */
  @Override
  public void cancelFocus(final long time) {
    super.cancelFocus(time);
    state = State.STATE_INACTIVE;

    synchronized (focusLock) {
      if (focusFuture != null) {
        focusFuture.cancel(true);
        focusFuture = null;
      }
    }

    synchronized (touchLock) {
      downEvent = null;
    }
    lastEvent = null;

    synchronized (listenerLock) {
      if (listener != null) {
        listener.onExposureControlAvailableChanged(false);
      }
    }

    ToastHelper.showForDuration(R.string.ae_af_lock, ToastHelper.ToastPosition.MINOR_TOP, 0);
  }

  /**
   * Handles drags on the exposure slider only while the ring is active, scanning or focused;
   * movement along the slider axis, divided by half the track length, changes the exposure value.
   */
  public void onTouchEvent(final MotionEvent event) {
    switch (state) {
      case STATE_ACTIVE_FOCUSED:
      case STATE_ACTIVE_SCANNING:
      case STATE_ACTIVE:
        switch (event.getAction()) {
          case MotionEvent.ACTION_UP:
            synchronized (touchLock) {
              downEvent = null;
            }
            lastEvent = null;
            touchSlopPassed = false;
            break;

          case MotionEvent.ACTION_DOWN:
            // Touches that began before the ring became active are ignored.
            if (event.getDownTime() < activeSince) {
              return;
            }
            synchronized (touchLock) {
              // obtain makes a copy that outlives this call.
              downEvent = MotionEvent.obtain(event);
            }
            lastEvent = null;
            touchSlopPassed = true;
            break;

          case MotionEvent.ACTION_MOVE:
            boolean down = false;
            synchronized (touchLock) {
              down = downEvent != null;
            }

            if (down) {
              // The first move only records a reference point for the per-move delta.
              if (lastEvent == null) {
                lastEvent = MotionEvent.obtain(event);
                break;
              } else {
                // The totals from the down event feed the slop test, while the deltas from the
                // previous move feed the exposure change.
                final int totalX = (int) (event.getX() - downEvent.getX());
                final int totalY = (int) (event.getY() - downEvent.getY());
                final int diffX = (int) (event.getX() - lastEvent.getX());
                final int diffY = (int) (event.getY() - lastEvent.getY());

                // The previous copy is recycled before it is replaced, so one copy is held at a
                // time.
                lastEvent.recycle();
                lastEvent = MotionEvent.obtain(event);

                float diff = 0;
                switch (getOrientation()) {
                  case 0:
                    // Orientation 0 uses vertical motion; moves are dropped until it exceeds
                    // touchSlop from the down point.
                    if (touchSlopPassed && Math.abs(totalY) <= touchSlop) {
                      return;
                    }
                    if (ringRotation == -2) {
                      ringRotation = 0;
                    }
                    // The move becomes a fraction of half the track, clamped to one and negated so
                    // that dragging up raises exposure. With a 240 track, a 30 upward move gives
                    // −30 / 120 = −0.25, negated to +0.25.
                    diff = diffY / (ringDiameter / 2.0f);
                    diff = Math.max(-1.0f, Math.min(1.0f, diff)) * -1.0f;
                    break;
                  case 90:
                    if (touchSlopPassed && Math.abs(totalX) <= touchSlop) {
                      return;
                    }
                    if (ringRotation == -2) {
                      ringRotation = 0;
                    }
                    // Orientation 90 uses horizontal motion, negated so that dragging left raises
                    // exposure.
                    diff = diffX / (ringDiameter / 2.0f);
                    diff = Math.max(-1.0f, Math.min(1.0f, diff)) * -1.0f;
                    break;
                  case 180:
                    if (touchSlopPassed && Math.abs(totalY) <= touchSlop) {
                      return;
                    }
                    if (ringRotation == -2) {
                      ringRotation = 0;
                    }
                    diff = diffY / (ringDiameter / 2.0f);
                    // Orientations 180 and 270 keep the sign, matching their flipped screen
                    // directions.
                    diff = Math.max(-1.0f, Math.min(1.0f, diff)) * 1.0f;
                    break;
                  case 270:
                    if (touchSlopPassed && Math.abs(totalX) <= touchSlop) {
                      return;
                    }
                    if (ringRotation == -2) {
                      ringRotation = 0;
                    }
                    diff = diffX / (ringDiameter / 2.0f);
                    diff = Math.max(-1.0f, Math.min(1.0f, diff)) * 1.0f;
                    break;
                }
                // After the first counted move the slop test no longer applies, so small later
                // moves still adjust exposure.
                if (touchSlopPassed) {
                  touchSlopPassed = false;
                }
                ringRotation += diff;
                // Clamping stops the value at the track ends; for example 0.9 + 0.25 stays at 1.
                ringRotation = Math.max(-1.0f, Math.min(1.0f, ringRotation));
                // Reports the clamped value, then marks the layout dirty so the EV icon follows
                // the drag.
                if (listener != null) {
                  listener.onExposureCompensationChanged(ringRotation);
                }
                needsLayout = true;
                // Moving lastInteraction restarts the dimming delay in draw.
                lastInteraction = ringShape.getTime();
              }
            }
            break;
        }
        break;

      default:
        break;
    }
  }
}
