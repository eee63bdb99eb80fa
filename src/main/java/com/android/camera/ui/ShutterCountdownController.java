/*
 * Drives the shutter's progress overlay and the bottom-bar countdown for a timed capture.
 * onFrameReady marks the controller busy, shows the overlay at 0 and starts the countdown helper.
 * The helper's onTick posts the rounded-up seconds to the bottom bar. Selecting value 0 starts the
 * 0–100 progress animator, and selecting 100 cancels it, reports the capture through finishCapture
 * and re-enables the mode. onExit and resetOverlay stop the countdown and restore the bottom bar
 * on the UI thread.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.android.camera.CameraActivity;
import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import app.camera.util.CountDownHelper;

import camera.util.CameraId;

import app.camera2.CameraControl;

public class ShutterCountdownController extends BaseModeUi implements ValueAnimator.AnimatorUpdateListener,
        CountDownHelper.CountDownListener {
    /**
     * Step counter for the overlay while active is set; otherwise it mirrors the animator's value.
     */
    private int progressValue;
    /**
     * UI state of the shutter animation: 0 idle, 1 timer running.
     */
    private int state = 0;
    protected final ShutterProgressOverlay progressOverlay;
    protected final View shutterBackground;
    private CountDownHelper countdownTimer;
    private ValueAnimator progressAnimator;

    public ShutterCountdownController(CameraActivity cameraActivity, View root) {
        super(cameraActivity, root);
        this.progressOverlay = rootView.findViewById(R.id.shutter_process_overlay);

        if (progressOverlay != null) {
            progressOverlay.setShutterButton((ShutterButton) rootView.findViewById(R.id.shutter_button));
        }
        shutterBackground = rootView.findViewById(R.id.shutter_process_background_overlay);

        initAnimator();
        countdownTimer = new CountDownHelper();
        countdownTimer.setCallback(this);
    }


    private void initAnimator() {
        progressValue = 0;
        active = false;
        // Linear 0–100 ramp; its duration also sets the countdown length in onFrameReady, and
        // onTimerTick can change it.
        progressAnimator = ValueAnimator.ofInt(0, 100).setDuration(2000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(this);
        progressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                enableBottomBarAnim();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setShutterVisible(true);
                showBottomBar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    private void resetOverlay() {
        // The countdown stops with the timer, so no tick updates the text after exit.
        countdownTimer.cancel();
        progressOverlay.setAlpha(0f);
        expandBottomBar();
        bottomBar.setTimerVisible(false);
    }

    private void updateTimerText(int remainingMs) {
        // Rounds up to whole seconds: 1500 ms gives 1 + 1 = "2s", and 1000 ms gives "1s".
        int second = remainingMs / 1000 + (remainingMs % 1000 == 0 ? 0 : 1);
        bottomBar.setTimerText(second + "s");
    }

    private void handleProgressTarget(int newValue) {
        if (newValue == 0) {
            progressAnimator.start();
        } else if (newValue == 100) {
            // Cancelling before finishCapture stops any further progress updates once the capture
            // is reported.
            progressAnimator.cancel();
            finishCapture();
            readyFlag = true;
            enabledFlag = true;
        }
    }

    private void showTimer() {
        bottomBar.setTimerVisible(true);
    }

    private void finishCapture() {
        boolean isCapturing;
        synchronized (busy) {
            // Reading and clearing busy in one step means that repeated selections of 100 notify
            // the listener only once per capture.
            isCapturing = busy.getAndSet(false);
        }
        if (isCapturing && modeListener != null) {
            modeListener.onStarted();
        }
    }

    private void hideOverlay() {
        progressOverlay.setAlpha(0f);
    }

    @Override
    public void onEnter() {
        hideOverlay();
        // Selecting 100 puts the controller back in its ready state whenever the mode is entered.
        onValueSelected(100);
    }

    @Override
    public void onExit() {
        if (state == 1) {
            state = 0;
            // Runs the reset only when a timer was started, and on the bottom bar's thread because
            // it touches views.
            bottomBar.post(this::resetOverlay);
        }
        onValueSelected(100);
    }

    @Override
    public long getAnimationDuration() {
        return progressAnimator.getDuration();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onTick(final int remaining, int total) {
        // Ticks can arrive off the UI thread, so the text update is posted to the bottom bar.
        bottomBar.post(() -> updateTimerText(remaining));
    }

    @Override
    public void onFinish() {

    }

    @Override
    public int getLayoutId() {
        return 100;
    }

    @Override
    public void onPreviewRectChanged(RectF rect) {
        super.onPreviewRectChanged(rect);
        if (countdownView != null) {
            countdownView.setPreviewArea(rect);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        if (active) {
            // While active, the animator's own value is ignored and progress moves up one step per
            // frame, calling onValueSelected(100) when it reaches 100.
            value = progressValue++;
            if (value == 100) {
                onValueSelected(100);
            }
        } else {
            progressValue = value;
        }
        progressOverlay.setProgress(value);
    }

    @Override
    public void onDisplayRotation(int degree, boolean animation) {
        super.onDisplayRotation(degree, animation);
        if (progressOverlay != null) {
            progressOverlay.setOrientation(degree);
        }
    }

    @Override
    public void onValueSelected(final int newValue) {
        // Only 0 (start) and 100 (finish) are acted on; any other value does nothing.
        if (newValue != 0 && newValue != 100) { // only handle start and cancel
            return;
        }
        Runnable runnable = () -> handleProgressTarget(newValue);
        // Runs directly on the main thread and is otherwise posted, so animator and view calls
        // always happen on the main looper.
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
        } else {
            shutterBackground.post(runnable);
        }

    }

    @Override
    public void onCaptureStateChanged(boolean captured, String captureId) {
    }

    @Override
    public void onFrameReady(final CameraControl.CameraFacing cameraFacing, CameraId captureSettings, String cameraId) {
        // start timer
        synchronized (busy) {
            busy.set(true);
        }
        // The mode is held as not ready and not enabled until progress reaches 100 in
        // handleProgressTarget.
        readyFlag = false;
        enabledFlag = false;
        progressOverlay.setAlpha(1f);
        progressOverlay.setProgress(0);
        // The duration is cast from long to int milliseconds; the progress animator is started
        // separately through onValueSelected(0).
        countdownTimer.start((int) getAnimationDuration());

        bottomBar.post(this::showTimer);
        state = 1;
    }

    @Override
    public void onTimerTick(long duration) {
        // Affects only countdowns started after this call, because onFrameReady reads the duration
        // when it starts.
        progressAnimator.setDuration(duration);
    }
}
