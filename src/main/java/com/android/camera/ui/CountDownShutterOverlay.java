package com.android.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.camera.CameraActivity;
import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import camera.util.CameraId;

import app.camera2.CameraControl;

import logging.Log2;

import app.tuning.UITuningController;

import app.camera.util.CountDownHelper;

/**
 * Count-down shutter mode UI: a progress overlay runs while the timer counts, then a rotating
 * processing indicator shows until onValueSelected reports 100.
 */
public class CountDownShutterOverlay extends BaseModeUi implements CountDownHelper.CountDownListener {

    private static final Log2.LogTag logTag = new Log2.LogTag("CountDownAnim");
    protected final ShutterProgressOverlay progressOverlay;
    protected final View backgroundOverlay;
    private final RotateLayout hintLayout;
    private boolean stopped = false;
    private boolean clearPendingPictureCapture = false;
    private final ImageView processingView;
    protected Animator rotateAnimator;
    protected Animator fadeAnimator;

    public CountDownShutterOverlay(CameraActivity activity, View view) {
        super(activity, view);
        progressOverlay = (ShutterProgressOverlay) rootView.findViewById(R.id.shutter_process_overlay);
        if (progressOverlay != null) {
            progressOverlay.setShutterButton((ShutterButton) rootView.findViewById(R.id.shutter_button));
        }
        backgroundOverlay = rootView.findViewById(R.id.shutter_process_background_overlay);
        countdownView = (ProgressCountDownView) rootView.findViewById(R.id.progress_count_down_view);
        if (countdownView != null) {
            countdownView.setCountDownStatusListener(this);
        }
        hintLayout = (RotateLayout) rootView.findViewById(R.id.hint_rotatelayout);
        processingView = (ImageView) rootView.findViewById(R.id.shutter_processing);

        // The rotate animator drives the fade. Its start shows processingView and starts
        // fadeAnimator, and its end hides the view and cancels the fade. Cancelling an Animator
        // also reaches onAnimationEnd, so both stop together.
        rotateAnimator = AnimatorInflater.loadAnimator(activity, R.animator.rotate);
        rotateAnimator.setTarget(processingView);
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log2.log(logTag, "StageTwoAnimator - onAnimationStart");
                processingView.setVisibility(View.VISIBLE);
                fadeAnimator.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log2.log(logTag, "StageTwoAnimator - onAnimationEnd");
                processingView.setVisibility(View.GONE);
                fadeAnimator.cancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log2.log(logTag, "StageTwoAnimator - onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Dims the background from 0.7 to 0.2 alpha over 4 seconds; 0.7 matches the alpha set in
        // onFrameReady.
        fadeAnimator = ObjectAnimator.ofFloat(backgroundOverlay, "alpha", 0.7f, 0.2f).setDuration(4000);
    }

    /**
     * Only 100 ends processing; onValueSelected also forwards 0, which does nothing here. Setting
     * stopped makes a later stopCountDownAnimation skip the rotation.
     */
    private void onProgressComplete(int result) {
        if (result == 100) {
            Log2.log(logTag, "stop animation");
            onProcessDone();
            stopped = true;
            readyFlag = true;
            enabledFlag = true;
            rotateAnimator.cancel();
            fadeAnimator.cancel();
            backgroundOverlay.setAlpha(0.0f);
            expandBottomBar();
        }
    }

    /**
     * busy is cleared under its own lock, and onStarted fires only on a true-to-false change, so
     * repeated completions notify once.
     */
    private void onProcessDone() {
        Log2.log(logTag, "processDone");
        boolean notifyBusyChange = false;
        synchronized (busy) {
            if (busy.getAndSet(false)) {
                notifyBusyChange = true;
            }
        }

        if (notifyBusyChange && modeListener != null) {
            modeListener.onStarted();
        }
    }

    /**
     * valueUpdate is true only from onFinish; then the shutter and bottom bar come back and
     * onStopped is sent. If processing already completed (stopped), the indicator is hidden and
     * completion is re-sent instead of starting the rotation.
     */
    private void stopCountDownAnimation(boolean valueUpdate) {
        Log2.log(logTag, "stopCountDownAnimation :" + valueUpdate);
        progressOverlay.setAlpha(0.0f);
        if (hintLayout != null) {
            hintLayout.setVisibility(View.GONE);
        }
        if (!stopped) {
            rotateAnimator.start();
        } else {
            processingView.setVisibility(View.GONE);
            fadeAnimator.cancel();
            onValueSelected(100);
        }
        if (valueUpdate) {
            setShutterVisible(true);
            showBottomBar();
            if (modeListener != null) {
                modeListener.onStopped();
            }
        }
    }

    @Override
    public void onEnter() {
        Log2.log(logTag, "cancelProgress, stop animation");
        countdownView.cancelCountDown();
        stopCountDownAnimation(false);
        onValueSelected(100);
    }

    @Override
    public void onExit() {
        Log2.log(logTag, "finishProgress, stop animation");
        countdownView.cancelCountDown();
        stopCountDownAnimation(false);
        onValueSelected(100);
    }

    @Override
    public void onCancel() {
        // Marks the capture as cleared so a later onFinish does nothing.
        clearPendingPictureCapture = true;
        stopCountDownAnimation(false);
    }

    @Override
    public void onFinish() {
        // Acts once per capture: cancel or a first finish set the flag, and only onFrameReady
        // clears it.
        if (!clearPendingPictureCapture) {
            stopCountDownAnimation(true);
            clearPendingPictureCapture = true;
        }
    }

    @Override
    public void onTick(int remaining, int duration) {
        // Percent elapsed, e.g. duration 3000 and remaining 1000 give 66; duration must be
        // non-zero.
        int progress = (duration - remaining) * 100 / duration;
        progressOverlay.setProgress(progress);
    }

    @Override
    public int getLayoutId() {
        return 100;
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        super.onPreviewRectChanged(previewRect);
        if (countdownView != null) {
            countdownView.setPreviewArea(previewRect);
        }
    }

    @Override
    public void onDisplayRotation(int orientation, boolean isCameraRotating) {
        super.onDisplayRotation(orientation, isCameraRotating);
        if (progressOverlay != null) {
            progressOverlay.setOrientation(orientation);
        }
        if (countdownView != null) {
            countdownView.setOrientation(orientation, isCameraRotating);
        }
        if (hintLayout != null) {
            hintLayout.setOrientation(orientation, isCameraRotating);
        }
    }

    @Override
    public void onValueSelected(int result) {
        if (result == 100 || result == 0) {
            // Completion changes views and animators, so it runs on the main thread, posted
            // through backgroundOverlay when called from another thread.
            Runnable runnable = () -> onProgressComplete(result);
            if (Looper.getMainLooper().isCurrentThread()) {
                runnable.run();
            } else {
                backgroundOverlay.post(runnable);
            }
        }
    }

    @Override
    public void onCaptureStateChanged(boolean isEV2, String timerTarget) {
        backgroundOverlay.setAlpha(0.0f);
        // EV2 tints with the tuned highlight color at alpha 50 of 255; otherwise the default
        // overlay color resource is used.
        if (isEV2) {
            int highlightColor = UITuningController.getInstance().getUiConfig().color;
            backgroundOverlay.setBackgroundColor(
                    Color.argb(50,
                            Color.red(highlightColor),
                            Color.green(highlightColor),
                            Color.blue(highlightColor)));
        } else {
            backgroundOverlay.setBackgroundResource(R.color.count_download_progress_overlay_background);
        }

    }

    @Override
    public void onFrameReady(CameraControl.CameraFacing facing, CameraId cameraId, String focusMode) {
        Log2.log(logTag, "startTakePicture");
        // busy is set before the timer starts so onProcessDone can report the change back to
        // false.
        synchronized (busy) {
            busy.set(true);
        }
        // timerTarget is 0 without a secondary callback. The user timer is used only when
        // timerTarget is 2, and -1 counts as no timer.
        int timerTarget = (secondaryValueCallback != null) ? secondaryValueCallback.get() : 0;
        int originTimerDuration = (secondaryValueCallback != null && valueCallback != null && timerTarget == 2) ? valueCallback.get() : 0;
        if (originTimerDuration == -1) {
            originTimerDuration = 0;
        }
        double timerDelta = UITuningController.getInstance().getUiTuning().getNightModeInterval(
                timerTarget, cameraId.getIdString(), focusMode
        );
        int additionalTimerDuration = originTimerDuration;
        // The tuned delay applies only when no user duration is set; it is divided by 1,000,000
        // and truncated, e.g. 2,500,000 gives 2.
        if (additionalTimerDuration == 0 && timerDelta != 0) {
            additionalTimerDuration += (long) (timerDelta / 1000000);
        }
        if (countdownView != null) {
            countdownView.startCountDown(additionalTimerDuration);
        }
        if (hintLayout != null) {
            hintLayout.setVisibility(View.VISIBLE);
        }
        // Resets per-capture state so onFinish acts once and completion can run again.
        clearPendingPictureCapture = false;
        stopped = false;
        readyFlag = false;
        enabledFlag = false;
        progressOverlay.setAlpha(1.0f);
        backgroundOverlay.setAlpha(0.7f);
        hideBottomBar();
    }
}
