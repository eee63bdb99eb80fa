/*
 * Shows a whole-second countdown in the bottom bar while a capture timer runs. bindTimer
 * subscribes to the remaining-time setting, and each change runs onCountdownTick and then
 * updateTimerText on the given scheduler. setCaptureSettings must be called before any text
 * appears, because updateTimerText returns early while the camera id or capture settings are
 * unset. setActive shows or hides the timer by posting to the bottom bar's UI thread, and release
 * ends the subscription.
 */
package com.android.camera.ui;

import android.view.View;

import com.hmdglobal.app.camera.R;

import app.tuning.UITuningController;

import camera.util.CameraId;

import common.Releasable;
import async.Scheduler;
import observable.Setting;

public class BottomBarTimerController {

    protected final View rootView;
    protected final BottomBar bottomBar;

    // UI Visible state.
    private boolean active;

    protected Setting<Integer> remainingTime = null;
    protected Setting<Integer> timerMode = null;
    private Releasable subscription;
    private String cameraId;
    private CameraId captureSettings;

    public BottomBarTimerController(final View root) {
        this.rootView = root;
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        active = false;
    }

    /**
     * Text is written only when timer mode is 2 and the remaining time is positive; every other
     * case leaves the previous text as it is.
     */
    private void updateTimerText() {
        if (captureSettings == null || cameraId == null) {
            return;
        }
        if (timerMode == null || remainingTime == null) {
            return;
        }
        int remainingMs = 0;
        int timerModeCompat = timerMode.get();
        if (timerModeCompat == 2 && remainingTime.get() > 0) {
            remainingMs = remainingTime.get();
            double preCaptureDelay = UITuningController.getInstance().getUiTuning().getNightModeInterval(timerModeCompat, captureSettings.getIdString(), cameraId);
            if (remainingMs == 0 && preCaptureDelay != 0) {
                remainingMs = (int) ((long) remainingMs + (long) (preCaptureDelay / 1E06));
            }
        } else {
            return;
        }
        // Rounds up to whole seconds: 2500 ms gives 2 + 1 = "3s", while 2000 ms gives exactly
        // "2s".
        int second = remainingMs / 1000 + (remainingMs % 1000 > 0 ? 1 : 0);
        bottomBar.setTimerText(second + "s");
    }

    private void onCountdownTick() {
        updateTimerText();
    }

    private void refreshBottomBar() {
        bottomBar.setTimerVisible(active);
    }

    /**
     * Clearing the field after close makes a second call do nothing.
     */
    public void release() {
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }

    public void setCaptureSettings(CameraId captureSettings, String cameraId) {
        this.captureSettings = captureSettings;
        this.cameraId = cameraId;

    }

    public void bindTimer(Setting<Integer> timerMode, Setting<Integer> remainingTime, Scheduler scheduler) {
        this.timerMode = timerMode;
        this.remainingTime = remainingTime;
        if (this.remainingTime != null) {
            // Closes the previous listener first, so rebinding never leaves two listeners updating
            // the same text.
            if (subscription != null) {
                subscription.close();
            }
            subscription = this.remainingTime
                    .addListener(this::onCountdownTick, scheduler);
        }
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            // Posting runs the visibility change on the bottom bar's UI thread, whichever thread
            // calls this.
            bottomBar.post(this::refreshBottomBar);
        }
    }
}
