/*
 * Bridges camera events and app requests to the focus UI behind FocusControls. Requests that
 * change what the focus ring shows, along with the zoom, switch and autofocus-state callbacks, are
 * posted as tasks to the Scheduler. Query methods such as isFocusLocked and startTouchFocus call
 * FocusControls directly on the calling thread. Scanning-state checks are made inside the posted
 * tasks, so they reflect the controls' state when a task runs, not when the event arrived.
 * resetFocusTrigger goes to ResetTrigger instead of the controls.
 */
package camera.focus;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import async.Scheduler;
import logging.Log2;
import range.ImageStream;

public class FocusController implements CameraControl.ZoomListener, CameraControl.FocusStateListener, CameraControl.SwitchListener {
    private static final Log2.LogTag LOG = new Log2.LogTag("FocusController");
    private final FocusControls controls;
    private final Scheduler executor;
    private final ResetTrigger resetTrigger;

    /**
     * Passes the camera characteristics to the controls at once, before any task can be scheduled.
     */
    public FocusController(FocusControls controls, ResetTrigger resetTrigger, CameraConfig oneCameraCharacteristics, Scheduler taskExecutor) {
        this.controls = controls;
        controls.setOneCameraCharacteristics(oneCameraCharacteristics);
        this.resetTrigger = resetTrigger;
        this.executor = taskExecutor;
    }

    private void applyFocusRingVisibility(int visibility) {
        this.controls.setFocusRingVisibility(visibility);
    }

    public void setFocusRingVisibility(int visibility) {
        this.executor.execute(() -> { applyFocusRingVisibility(visibility); });
    }

    private void applyExposureAdjust(boolean enabled) {
        this.controls.setExposureAdjustEnabled(enabled);
    }

    public void setExposureAdjust(boolean enabled) {
        this.executor.execute(() -> { applyExposureAdjust(enabled); });
    }

    private void applyLockFocus(boolean enabled) {
        this.controls.setLockFocusEnabled(enabled);
    }

    public void setLockFocus(boolean enabled) {
        this.executor.execute(() -> { applyLockFocus(enabled); });
    }

    public void showPassiveFocusAtCenter() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Log2.info(FocusController.LOG, "Running showPassiveFocusAtCenter()");
                controls.resetFocusToCenter();
                controls.showPassiveFocusIndicator();
            }
        });
    }

    public void setRadiusRatio(float ratio) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A ratio change is dropped unless a passive or active scan is in progress when
                // the task runs.
                if (controls.isPassiveScanning() || controls.isActiveScanning()) {
                    controls.setRadiusRatio(ratio);
                }
            }
        });
    }

    @Override
    public void onZoomChanged(float ratio, ImageStream imageStream) {
        // Zoom ratios outside the stream's range are ignored. In-range ratios are converted by
        // toRadiusRatio and then pass through setRadiusRatio's scanning check.
        if (imageStream.isInRange(ratio)) {
            setRadiusRatio(imageStream.toRadiusRatio(ratio));
        }
    }

    public boolean isFocusLocked() {
        return this.controls.isFocusLocked();
    }

    public boolean isLockIconTouched(float x, float y) {
        return this.controls.isLockIconTouched(x, y);
    }

    public boolean isActiveScanning() {
        return this.controls.isActiveScanning();
    }

    public boolean isPassiveScanning() {
        return this.controls.isPassiveScanning();
    }

    public void showActiveFocusAt(final int x, final int y, final boolean lockFocus) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Log2.info(FocusController.LOG, "showActiveFocusAt(" + x + ", " + y + "), lockFocus = " + lockFocus);
                controls.setLockFocusRegion(lockFocus);
                controls.showFocusAt((float) x, (float) y);
            }
        });
    }

    /**
     * Runs synchronously and returns whatever tryFocusAt reports, unlike showActiveFocusAt, which
     * only queues its work.
     */
    public boolean startTouchFocus(float x, float y) {
        return this.controls.tryFocusAt(x, y);
    }

    @Override
    public void onSwitch(Boolean nextView) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only an active scan reacts. True completes the scan as focused; false cancels it
                // and falls back to the passive indicator.
                if (controls.isActiveScanning()) {
                    if (nextView.booleanValue()) {
                        controls.onActiveFocused();
                    } else {
                        controls.cancelActiveFocus();
                        controls.showPassiveFocusIndicator();
                    }
                }
            }
        });
    }

    public void resetFocusTrigger() {
        this.resetTrigger.trigger();
    }

    public void onDetach() {
    }

    @Override
    public void onFocusStateChanged(CameraControl.AfState state, long timestamp) {
        // INACTIVE is handled the same as PASSIVE_FOCUSED, and other states are ignored. Active
        // results take effect only during an active scan, and passive results only during a
        // passive scan.
        switch (state) {
            case ACTIVE_FOCUSED:
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (controls.isActiveScanning()) {
                            controls.onActiveFocused();
                        }
                    }
                });
                return;
            case ACTIVE_UNFOCUSED:
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (controls.isActiveScanning()) {
                            controls.onActiveUnfocused();
                        }
                    }
                });
                return;
            case INACTIVE:
            case PASSIVE_FOCUSED:
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (controls.isPassiveScanning()) {
                            controls.onPassiveFocused();
                        }
                    }
                });
                return;
            case PASSIVE_UNFOCUSED:
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (controls.isPassiveScanning()) {
                            controls.onPassiveUnfocused();
                        }
                    }
                });
                return;
            default:
                return;
        }
    }

    public void clearFocusIndicator() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Log2.info(FocusController.LOG, "clearFocusIndicator()");
                controls.cancelActiveFocus();
                // Unlike clearFocusIndicator2, this one cancels only the active focus and also
                // shows the lock toast.
                ToastHelper.showForDuration(R.string.ae_af_lock, ToastHelper.ToastPosition.MINOR_TOP, 0);
            }
        });
    }

    /**
     * Clears whatever focus indicator is showing, active or passive, without a toast.
     */
    public void clearFocusIndicator2() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                Log2.info(FocusController.LOG, "clearFocusIndicator2()");
                controls.resetFocus();
            }
        });
    }

    public boolean isFocusAvailable() {
        return this.controls.isFocusAvailable();
    }
}
