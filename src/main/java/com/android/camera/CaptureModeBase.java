/*
 * Holds up to two BaseModeUi overlays and routes calls to them: a primary one built by
 * createPrimaryModule, and an optional secondary CountDownShutterOverlay that exists only when the
 * night feature flags allow it. Setup and layout calls (callbacks, listeners, preview rect,
 * rotation, capture state) go to both overlays. Action calls go only to the overlay chosen by
 * selectActiveModule. onFrameReady makes that choice: it sets activeCount to 1, or to 2 when a
 * secondary exists and the callback from setSecondaryCallback holds 2, and then fixes
 * currentModule. activeCount also serves as the lock guarding that choice.
 */
package com.android.camera;

import android.graphics.RectF;
import android.view.View;

import com.android.camera.ui.BottomBar;
import com.android.camera.ui.BaseModeUi;
import com.android.camera.ui.CountDownShutterOverlay;
import com.android.camera.ui.TwoStageAnimateOverlay;
import com.hmdglobal.app.camera.R;

import app.camera2.CameraControl.CameraFacing;

import app.camera3.FeatureFlags;

import camera.util.CameraId;

import observable.Setting;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CaptureModeBase extends ModuleBase {
    /**
     * Null until onFrameReady first runs; once set, it overrides the activeCount check in
     * selectActiveModule.
     */
    public BaseModeUi currentModule;
    public BaseModeUi primaryModule;
    public BaseModeUi secondaryModule;
    protected final BottomBar bottomBar;
    /**
     * Stored by setSecondaryCallback and read by onFrameReady; while it is null, onFrameReady can
     * only pick the primary module.
     */
    protected Setting<Integer> bottomModeListener = null;
    /**
     * Starts at 0 and becomes 1 or 2 in onFrameReady. It is also the monitor for selection, so a
     * read in selectActiveModule cannot interleave with the switch in onFrameReady.
     */
    final AtomicInteger activeCount = new AtomicInteger(0);

    public CaptureModeBase(CameraActivity activity, View rootView) {
        super(activity, rootView);
        this.primaryModule = createPrimaryModule(activity, rootView);
        // The secondary exists when both tripod-night flags are on, or when the auto-night flag
        // alone is on; otherwise every secondaryModule branch below is skipped.
        if ((FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.NIGHT_TRIPOD_SUPPORTED")
                && FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL"))
                || FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED")) {
            this.secondaryModule = new CountDownShutterOverlay(activity, rootView);
        }
        this.bottomBar = (BottomBar) this.rootView.findViewById(R.id.bottom_bar);
    }

    /**
     * Before the first onFrameReady, currentModule is null and activeCount is 0, so this returns
     * primaryModule. A count of 2 with no secondary also falls back to primary.
     */
    private BaseModeUi selectActiveModule() {
        BaseModeUi baseModeUi;
        synchronized (this.activeCount) {
            if (this.currentModule != null) {
                baseModeUi = this.currentModule;
            } else if (this.secondaryModule == null || this.activeCount.get() != 2) {
                baseModeUi = this.primaryModule;
            } else {
                // a count of 2 selects the secondary module
                baseModeUi = this.secondaryModule;
            }
        }
        return baseModeUi;
    }

    public void setCaptureEnabled(boolean enabled) {
        selectActiveModule().setTrackingEnabled(enabled);
    }

    /**
     * Requires the flag on primary and, when a secondary exists, on it too.
     */
    public boolean isEnabledOnAllModules() {
        boolean enabled = this.primaryModule.isFlagSet();
        if (this.secondaryModule != null) {
            return enabled && this.secondaryModule.isFlagSet();
        } else {
            return enabled;
        }
    }

    /**
     * Combines with &&, so it is true only when primary and any secondary both report isEnabled.
     */
    public boolean isEnabledOnAnyModule() {
        boolean enabled = this.primaryModule.isEnabled();
        if (this.secondaryModule != null) {
            return enabled && this.secondaryModule.isEnabled();
        } else {
            return enabled;
        }
    }

    public void setValueCallback(Setting<Integer> valueCallback) {
        this.primaryModule.setValueCallback(valueCallback);
        if (this.secondaryModule != null) {
            this.secondaryModule.setValueCallback(valueCallback);
        }
    }

    /**
     * Must run before onFrameReady for the secondary ever to be selected, because only this stored
     * listener can raise activeCount to 2.
     */
    public void setSecondaryCallback(Setting<Integer> secondaryCallback) {
        this.bottomModeListener = secondaryCallback;
        this.primaryModule.setSecondaryCallback(secondaryCallback);
        if (this.secondaryModule != null) {
            this.secondaryModule.setSecondaryCallback(secondaryCallback);
        }
    }

    public void setModeListener(ModeListener l) {
        this.primaryModule.setModeListener(l);
        if (this.secondaryModule != null) {
            this.secondaryModule.setModeListener(l);
        }
    }

    public void setPlaneMode(int value) {
        selectActiveModule().onValueSelected(value);
    }

    public void onCaptureStateChanged(boolean active, String requestId) {
        this.primaryModule.onCaptureStateChanged(active, requestId);
        if (this.secondaryModule != null) {
            this.secondaryModule.onCaptureStateChanged(active, requestId);
        }
    }

    public void startAction() {
        selectActiveModule().onStop();
    }

    /**
     * Example: with a secondary present and a listener holding 2, the count becomes 2 and
     * currentModule is the secondary. If the listener holds 1 or is null, the count stays 1 and
     * primary is used. The lock lets selectActiveModule see the count and currentModule change
     * together.
     */
    public void onFrameReady(CameraFacing facing, CameraId cameraId, String requestId) {
        synchronized (this.activeCount) {
            this.activeCount.set(1);
            if (!(this.secondaryModule == null || this.bottomModeListener == null || this.bottomModeListener.get().intValue() != 2)) {
                this.activeCount.set(2);
            }
            this.currentModule = this.activeCount.get() == 2 ? this.secondaryModule : this.primaryModule;
            this.currentModule.onFrameReady(facing, cameraId, requestId);
        }
    }

    /**
     * Timer ticks reach only the primary module, even when the secondary is active.
     */
    protected void onTimerTick(long duration) {
        this.primaryModule.onTimerTick(duration);
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        super.onPreviewRectChanged(previewRect);
        this.primaryModule.onPreviewRectChanged(previewRect);
        if (this.secondaryModule != null) {
            this.secondaryModule.onPreviewRectChanged(previewRect);
        }
    }

    @Override
    public void onOrientationChanged(int rotation, boolean animate) {
        this.primaryModule.onDisplayRotation(rotation, animate);
        if (this.secondaryModule != null) {
            this.secondaryModule.onDisplayRotation(rotation, animate);
        }
    }

    public void onStartAction() {
        selectActiveModule().onEnter();
    }

    public void onStopAction() {
        selectActiveModule().onExit();
    }

    /**
     * Always taken from the primary module, whichever module is active.
     */
    protected long getRecordingDuration() {
        return this.primaryModule.getAnimationDuration();
    }

    public int getAction() {
        return selectActiveModule().getLayoutId();
    }

    /**
     * Subclasses override this to supply another primary overlay. It runs from the constructor,
     * before secondaryModule and bottomBar are assigned and before subclass fields are
     * initialized, so it cannot rely on them.
     */
    protected BaseModeUi createPrimaryModule(CameraActivity activity, View rootView) {
        return new TwoStageAnimateOverlay(activity, rootView);
    }

    public interface ModeListener {
        void onStarted();

        void onStopped();
    }
}
