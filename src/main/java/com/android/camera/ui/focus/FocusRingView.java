package com.android.camera.ui.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import animation.Easing;
import animation.FocusRingHost;
import animation.RingHost;
import app.camera2.CameraConfig;
import camera.focus.ExposureControlListener;
import camera.focus.FocusControls;
import com.hmdglobal.app.camera.R;

/**
 * The focus ring over the preview. A tap shows the active ring, with its EV track and AE/AF lock
 * icon, at the tapped point; continuous focus shows the passive ring, without them, at the last
 * point or the preview center. Both rings are ManualFocusRings drawn here on one clock.
 */
public class FocusRingView extends View
        implements FocusControls, RingHost, FocusRingHost.RingShape {

    private final ManualFocusRing activeRing;
    private final ManualFocusRing passiveRing;
    private final float minRadius;
    private final float maxRadius;
    private final RectF previewRect = new RectF();
    private ExposureControlListener listener;
    private boolean focusAvailable = false;
    private boolean lockRegion = false;

    public FocusRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minRadius = getResources().getDimension(R.dimen.focus_ring_min_radius);
        maxRadius = getResources().getDimension(R.dimen.focus_ring_max_radius);
        activeRing = new ManualFocusRing(context, this, newRingPaint(), minRadius, this);
        activeRing.setListener(this);
        passiveRing = new ManualFocusRing(context, this, newRingPaint(), minRadius, this);
        passiveRing.setLockIconEnabled(false);
        passiveRing.setEvRingEnabled(false);
    }

    private Paint newRingPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.focus_brightness_line_stroke));
        return paint;
    }

    /** The clock of both rings and of the times handed to their draw. */
    @Override
    public long getTime() {
        return SystemClock.uptimeMillis();
    }

    /** Entering, or waiting for the camera's focus result. */
    private static boolean isScanning(ManualFocusRing ring) {
        return ring.state == FocusIndicator.State.STATE_ENTER
                || ring.state == FocusIndicator.State.STATE_ACTIVE
                || ring.state == FocusIndicator.State.STATE_ACTIVE_SCANNING;
    }

    @Override
    public void cancelActiveFocus() {
        activeRing.cancelFocus(getTime());
    }

    @Override
    public boolean isActiveScanning() {
        return isScanning(activeRing);
    }

    @Override
    public boolean isPassiveScanning() {
        return isScanning(passiveRing);
    }

    @Override
    public boolean isFocusAvailable() {
        return focusAvailable;
    }

    @Override
    public boolean isFocusLocked() {
        return activeRing.isLocked();
    }

    @Override
    public boolean isLockIconTouched(float x, float y) {
        return activeRing.isVisible() && activeRing.hitTest(x, y);
    }

    @Override
    public void onActiveFocused() {
        activeRing.postFocusResult(FocusIndicator.FocusResult.STATE_FOCUSED);
    }

    @Override
    public void onActiveUnfocused() {
        activeRing.postFocusResult(FocusIndicator.FocusResult.STATE_UNFOCUSED);
    }

    /** A passive scan ends by fading its ring out, whatever the result. */
    @Override
    public void onPassiveFocused() {
        passiveRing.onReset(getTime());
    }

    @Override
    public void onPassiveUnfocused() {
        passiveRing.onReset(getTime());
    }

    /** Both rings stop at once and the lock is released. */
    @Override
    public void resetFocus() {
        long time = getTime();
        activeRing.onReset(time);
        passiveRing.onReset(time);
    }

    @Override
    public void resetFocusToCenter() {
        activeRing.setCenter(previewRect.centerX(), previewRect.centerY());
        passiveRing.setCenter(previewRect.centerX(), previewRect.centerY());
    }

    /** Turns the active ring's EV track on or off from its next focus. */
    @Override
    public void setExposureAdjustEnabled(boolean enabled) {
        activeRing.setEvRingEnabled(enabled);
    }

    @Override
    public void setExposureControlAvailableChangedListener(ExposureControlListener listener) {
        this.listener = listener;
    }

    @Override
    public void setFocusRingVisibility(int visibility) {
        setVisibility(visibility);
    }

    /** The AE/AF lock, toggled by the lock icon. */
    @Override
    public void setLockFocusEnabled(boolean enabled) {
        activeRing.setFocusLocked(enabled);
    }

    @Override
    public void setLockFocusRegion(boolean toLock) {
        lockRegion = toLock;
    }

    @Override
    public void setOneCameraCharacteristics(CameraConfig characteristics) {
        focusAvailable = characteristics != null && characteristics.hasAfRegions();
        activeRing.updateMaxEv(characteristics);
    }

    @Override
    public void setOrientation(int orientation) {
        activeRing.onOrientationChanged(orientation);
        passiveRing.onOrientationChanged(orientation);
        invalidate();
    }

    /** The scanning ring moves to the radius between its smallest and largest for the ratio. */
    @Override
    public void setRadiusRatio(float ratio) {
        ManualFocusRing ring = isScanning(activeRing) ? activeRing : passiveRing;
        ring.focusMath.reset();
        ring.focusMath.setStart(ring.focusMath.getTarget());
        ring.focusMath.setTarget(Easing.lerp(minRadius, maxRadius, ratio));
        invalidate();
    }

    /**
     * The active ring enters at the point, shrinking from the largest radius to the smallest; a
     * region shown locked (a long press) is AE/AF locked and tells so once focused.
     */
    @Override
    public void showFocusAt(float x, float y) {
        passiveRing.cancelFocus(getTime());
        activeRing.setCenter(x, y);
        passiveRing.setCenter(x, y);
        activeRing.setLockSupported(lockRegion);
        activeRing.setFocusLocked(lockRegion);
        activeRing.startFocus(getTime(), maxRadius, minRadius);
    }

    @Override
    public void showPassiveFocusIndicator() {
        passiveRing.startFocus(getTime(), maxRadius, minRadius);
    }

    /** Shows the active ring at the point when the camera can focus there. */
    @Override
    public boolean tryFocusAt(float x, float y) {
        if (!focusAvailable) {
            return false;
        }
        showFocusAt(x, y);
        return true;
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        this.previewRect.set(previewRect);
        activeRing.setBounds(new RectF(previewRect));
        passiveRing.setBounds(new RectF(previewRect));
        invalidate();
    }

    /** Drags on the preview move the active ring's EV knob. */
    @Override
    public void onPreviewTouch(MotionEvent ev) {
        activeRing.onTouchEvent(ev);
    }

    /** From the active ring's EV knob, passed on to the listener. */
    @Override
    public void onExposureCompensationChanged(float value) {
        if (listener != null) {
            listener.onExposureCompensationChanged(value);
        }
    }

    @Override
    public void onExposureControlAvailableChanged(boolean available) {
        if (listener != null) {
            listener.onExposureControlAvailableChanged(available);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = getTime();
        passiveRing.draw(time, time, canvas);
        activeRing.draw(time, time, canvas);
    }
}
