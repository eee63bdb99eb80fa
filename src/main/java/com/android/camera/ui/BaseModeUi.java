/*
 * Abstract base for the on-screen controls of one capture mode. The constructor finds the module
 * layout and the bottom bar in the root view, and links the shutter progress overlay to the
 * shutter button when the overlay is present. Subclasses supply the layout id, enter and exit
 * handling, value selection, capture-state updates and frame-ready handling. The base gives empty
 * hooks for preview, rotation, timer and stop events, plus small helpers that forward to the
 * bottom bar. The activity is held through a WeakReference, so this object does not keep it
 * reachable.
 */
package com.android.camera.ui;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureModeBase;
import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import app.camera2.CameraControl;

import camera.util.CameraId;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import observable.Setting;

public abstract class BaseModeUi {
    protected final BottomBar bottomBar;
    /**
     * get() may return null once the activity has been collected, so subclasses must check the
     * result before using it.
     */
    protected final WeakReference<CameraActivity> activityRef;
    protected final AtomicBoolean busy;
    protected final View rootView;
    protected ProgressCountDownView countdownView;
    protected ViewGroup moduleLayout;
    /**
     * Both flags start true and are only read here, through isEnabled and isFlagSet; any change to
     * them must come from a subclass.
     */
    protected boolean enabledFlag = true;
    protected boolean readyFlag = true;
    protected boolean active;
    /**
     * Both callbacks stay null until the matching setter runs, so subclasses must null-check them
     * before calling.
     */
    protected Setting<Integer> valueCallback = null;
    protected Setting<Integer> secondaryValueCallback = null;
    protected CaptureModeBase.ModeListener modeListener;

    public BaseModeUi(CameraActivity activity, View rootView) {
        this.activityRef = new WeakReference<>(activity);
        this.rootView = rootView;
        this.moduleLayout = (ViewGroup) rootView.findViewById(R.id.module_layout);
        // The bottom-bar helpers below use this field without a null check, so the root view must
        // contain bottom_bar.
        this.bottomBar = (BottomBar) rootView.findViewById(R.id.bottom_bar);
        this.busy = new AtomicBoolean(false);
        ShutterProgressOverlay overlay = (ShutterProgressOverlay) rootView.findViewById(R.id.shutter_process_overlay);
        // The overlay is optional; when it is absent, the shutter button is simply not linked to
        // it.
        if (overlay != null) {
            overlay.setShutterButton((ShutterButton) rootView.findViewById(R.id.shutter_button));
        }
    }

    public abstract int getLayoutId();

    public abstract void onEnter();

    public abstract void onExit();

    protected void hideBottomBar() {
        this.bottomBar.hide();
    }

    public void setTrackingEnabled(boolean enabled) {
    }

    public boolean isFlagSet() {
        return this.readyFlag;
    }

    public boolean isEnabled() {
        return this.enabledFlag;
    }

    public void onPreviewRectChanged(RectF previewRect) {
    }

    public void setValueCallback(Setting<Integer> callback) {
        this.valueCallback = callback;
    }

    public void setSecondaryCallback(Setting<Integer> callback) {
        this.secondaryValueCallback = callback;
    }

    public void setModeListener(CaptureModeBase.ModeListener listener) {
        this.modeListener = listener;
    }

    public void onDisplayRotation(int rotation, boolean animate) {
    }

    public abstract void onValueSelected(int i);

    public abstract void onCaptureStateChanged(boolean success, String err);

    protected void setShutterVisible(boolean visible) {
        this.bottomBar.setShutterButtonVisible(visible);
    }

    protected void showBottomBar() {
        this.bottomBar.show();
    }

    protected void expandBottomBar() {
        this.bottomBar.expand();
    }

    protected void enableBottomBarAnim() {
        this.bottomBar.enableAnimation();
    }

    /**
     * Returns 0 unless a subclass overrides it, so the base mode reports no animation time.
     */
    public long getAnimationDuration() {
        return 0;
    }

    public void onStop() {
    }

    public abstract void onFrameReady(CameraControl.CameraFacing cameraFacing, CameraId cameraId, String modeTag);

    public void onTimerTick(long remainingMs) {
    }
}
