/*
 * Animates a circular shutter progress ring for a capture, then a looping processing animation
 * until the result is done. Three chained value animators carry the ring from 0 to 180, 210 and
 * 360 degrees; each value sets the ring's sweep and rotates progressBackground. After a flash
 * delay, the third hands over to secondaryAnimator, which spins shutterProcessing, loops an
 * animated vector drawable and fades the background overlay. onValueSelected(0) starts the
 * sequence and onValueSelected(360) stops everything, both on the main thread. onFrameReady sets
 * the inherited busy flag and the stage durations; processDone clears busy and notifies the mode
 * listener.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.android.camera.CameraActivity;
import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import camera.util.CameraId;

import logging.Log2;

import app.tuning.UITuningController;

import app.camera2.CameraControl;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class TwoStageAnimateOverlay extends BaseModeUi implements ValueAnimator.AnimatorUpdateListener {
    private static Log2.LogTag LOG = new Log2.LogTag("TwoStageAnimate");
    private ValueAnimator stage1Animator;
    private ValueAnimator stage2Animator;
    private ValueAnimator stage3Animator;
    private Animator overlayAlphaAnimator;
    protected Animator secondaryAnimator;
    /**
     * The last degree drawn; while active is true, onAnimationUpdate advances from this value
     * instead of from the animator value.
     */
    private int currentDegrees;
    /**
     * Set by the stop paths so that the end of stage 3 finishes the capture instead of starting
     * the secondary animation; only a restart with value 0 clears it.
     */
    private boolean skipSecondaryAnimation = false;

    /**
     * Field initializers run after the BaseModeUi constructor returns and before this
     * constructor's body, so these lookups use the inherited rootView as the superclass left it.
     */
    private final RotateLayout progressRotateLayout =
            (RotateLayout) rootView.findViewById(R.id.two_stage_rotatelayout);
    private final RotateLayout hintStageTwoLayout =
            (RotateLayout) rootView.findViewById(R.id.two_stage_hint_stage_two);
    protected final ImageView progressBackground =
            (ImageView) rootView.findViewById(R.id.two_stage_progress_background);
    protected final ImageView loadingImage =
            (ImageView) rootView.findViewById(R.id.night_mode_loading_image);
    protected AnimatedVectorDrawable secondaryDrawable;

    protected final View backgroundOverlay;
    protected final ShutterProgressOverlay progressOverlay =
            (ShutterProgressOverlay) rootView.findViewById(R.id.two_stage_progress_overlay);
    private final ImageView shutterProcessing;

    /**
     * The ring's radius is half the night shutter size and its width is the night stroke width; it
     * is drawn fully opaque over a transparent base.
     */
    public TwoStageAnimateOverlay(CameraActivity context, View rootView) {
        super(context, rootView);
        progressOverlay.setVisibilityAutomatically(false);
        progressOverlay.setShutterButton((ShutterButton) rootView.findViewById(R.id.shutter_button));
        progressOverlay.setProgressRadius(context.getBaseContext().getResources().getDimensionPixelSize(R.dimen.night_shutter_size) / 2);
        progressOverlay.setProgressWidth(context.getBaseContext().getResources().getDimensionPixelSize(R.dimen.night_shutter_stroke_width));
        progressOverlay.setProgressAlpha(1);
        progressOverlay.setProgressBaseAlpha(0);
        backgroundOverlay = this.rootView.findViewById(R.id.shutter_process_background_overlay);

        shutterProcessing = (ImageView) this.rootView.findViewById(R.id.shutter_processing);
        shutterProcessing.setImageResource(R.drawable.portrait_processing);
        initAnimations(context);
    }

    /**
     * The three stages chain through onAnimationEnd: 0 to 180 degrees in 600 ms decelerating, 180
     * to 210 (360/12 adds 30) in 640 ms linear, and 210 to 360 in 640 ms with fast-out-slow-in.
     * onFrameReady later replaces these durations. The ring starts inactive at 0 degrees.
     */
    private void initAnimations(Context context) {
        Log2.info(LOG, "init animations");
        currentDegrees = 0;
        active = false;
        stage1Animator = ValueAnimator.ofInt(0, (360 / 2)).setDuration(600);
        stage1Animator.setInterpolator(new DecelerateInterpolator());
        stage1Animator.addUpdateListener(this);
        stage1Animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                Log2.info(LOG, "progress animation 1 start");
                if(progressRotateLayout != null) {
                    // The ring container and the bottom bar become visible only when stage 1
                    // actually starts.
                    progressRotateLayout.setVisibility(View.VISIBLE);
                }
                showBottomBar();
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                Log2.info(LOG, "progress animation 1 end");
                // Android also calls onAnimationEnd after a cancel, so cancelling a running stage
                // 1 still starts stage 2.
                stage2Animator.start();
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                Log2.info(LOG, "progress animation 1 canceled");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        stage2Animator = ValueAnimator.ofInt((360 / 2), (360 / 2) + (360 / 12)).setDuration(640);
        stage2Animator.setInterpolator(new LinearInterpolator());
        stage2Animator.addUpdateListener(this);
        stage2Animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log2.info(LOG, "progress animation 2 start");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log2.info(LOG, "progress animation 2 end");
                stage3Animator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log2.info(LOG, "progress animation 2 canceled");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        stage3Animator =
                ValueAnimator.ofInt((360 / 2) + (360 / 12), 360).setDuration(640);
        stage3Animator.setInterpolator(new FastOutSlowInInterpolator());
        stage3Animator.addUpdateListener(this);
        stage3Animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log2.info(LOG, "progress animation 3 start");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log2.info(LOG, "progress animation 3 end");
                // Re-enables input and reports the stop once the ring is full. The follow-up waits
                // for the capture flash duration; at that point, skipSecondaryAnimation decides
                // between starting the processing animation and finishing at once with the bottom
                // bar expanded. The ring is hidden either way.
                enabledFlag = true;
                if (modeListener != null) {
                    modeListener.onStopped();
                }
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!skipSecondaryAnimation) {
                            secondaryAnimator.start();
                        } else {
                            Log2.info(LOG, "progress animation 3 end while secondary "
                                    + "animation should be skip.");
                            onValueSelected(360);
                            expandBottomBar();
                        }
                        if (progressRotateLayout != null) {
                            progressRotateLayout.setVisibility(View.GONE);
                        }
                    }
                }, CaptureAnimationOverlay.getExposeFlashDurationMs());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log2.info(LOG, "progress animation 3 canceled");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Dims the overlay from 0.7 to 0.2 alpha over 4 seconds, started together with the
        // drawable loop.
        overlayAlphaAnimator = ObjectAnimator.ofFloat(backgroundOverlay, "alpha", .7f, .2f);
        overlayAlphaAnimator.setDuration(4000);

        // Rotates the shutterProcessing image using the rotate animator resource.
        secondaryAnimator = AnimatorInflater.loadAnimator(context, R.animator.rotate);
        secondaryAnimator.setTarget(shutterProcessing);
        secondaryAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log2.info(LOG, "secondary animation start");
                // A skip requested before this start stops everything at once. Otherwise, the
                // stage-two hint appears and the loading drawable restarts from its own end
                // callback, so it loops until cancelled.
                if (skipSecondaryAnimation) {
                    onValueSelected(360);
                } else {
                    if (hintStageTwoLayout != null) {
                        hintStageTwoLayout.setVisibility(View.VISIBLE);
                    }
                    secondaryDrawable = (AnimatedVectorDrawable) loadingImage.getDrawable();
                    secondaryDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            secondaryDrawable.start();
                        }
                    });
                    secondaryDrawable.start();
                    overlayAlphaAnimator.start();
                }
            }

            // Also reached after a cancel, since Android reports the end after onAnimationCancel,
            // so the bottom bar expands in both cases.
            @Override
            public void onAnimationEnd(Animator animator) {
                Log2.info(LOG, "secondary animation end");
                expandBottomBar();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log2.info(LOG, "secondary animation canceled");
                if (hintStageTwoLayout != null) {
                    hintStageTwoLayout.setVisibility(View.GONE);
                }
                // Callbacks are cleared before stop so that stopping the drawable cannot fire the
                // restart callback and start it again.
                if (secondaryDrawable != null) {
                    secondaryDrawable.clearAnimationCallbacks();
                    secondaryDrawable.stop();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void applyProgressState(int value) {
        // Value 0 resets the flags and the ring to 0 and starts stage 1. Value 360 sets active and
        // the skip flag, cancels every animator and the drawable, clears the overlay, and reports
        // completion through processDone before enabling input again.
        if (value == 0) {
            Log2.info(LOG, "start animation");
            skipSecondaryAnimation = false;
            active = false;
            currentDegrees = 0;
            stage1Animator.start();
        } else if (value == 360) {
            Log2.info(LOG, "stop animation");
            active = true;
            skipSecondaryAnimation = true;
            // The order matters: a cancelled running stage fires onAnimationEnd and starts the
            // next stage, which the following cancel stops. Cancelling a running stage 3 then
            // posts its delayed follow-up, which takes the skip path.
            stage1Animator.cancel();
            stage2Animator.cancel();
            stage3Animator.cancel();
            if (secondaryDrawable != null) {
                secondaryDrawable.clearAnimationCallbacks();
                secondaryDrawable.stop();
            } else {
                Log2.warn(LOG, "image of secondary animation is null");
            }
            secondaryAnimator.cancel();
            overlayAlphaAnimator.cancel();
            backgroundOverlay.setAlpha(0);

            processDone();
            readyFlag = true;
            enabledFlag = true;
        }
    }

    /**
     * Restores the 0.7 alpha that the overlay fade starts from and empties the ring.
     */
    private void resetProgressVisuals() {
        progressOverlay.setAlpha(.7f);
        backgroundOverlay.setAlpha(.7f);
        progressOverlay.setProgressDegrees(0);
    }

    private void processDone() {
        Log2.info(LOG, "processDone");
        boolean property;
        // Reading and clearing busy together under the lock means onStarted fires at most once per
        // onFrameReady; later stop calls find busy false and report nothing.
        synchronized (busy) {
            property = busy.getAndSet(false);
        }
        if (property) {
            enabledFlag = true;
            if (modeListener != null) {
                modeListener.onStarted();
            }
        }

    }

    @Override
    public void onEnter() {
        Log2.info(LOG, "cancelProgress, stop animation");
        onValueSelected(360);
    }

    @Override
    public void onExit() {
        // While a stage runs, active switches the ring to stepping one degree per update, and the
        // secondary animation is skipped. A running secondary animation is stopped outright and
        // returns before the flag is set. With nothing running, only the skip flag is set.
        if (stage1Animator.isRunning() || stage2Animator.isRunning() || stage3Animator.isRunning()) {
            Log2.info(LOG, "finishProgress, skip secondary animation");
            active = true;
        } else if (secondaryAnimator.isRunning()) {
            Log2.info(LOG, "finishProgress, stop animation");
            onValueSelected(360);
            return;
        } else {
            Log2.info(LOG, "finishProgress, no anim running, skip secondary animation");
        }
        skipSecondaryAnimation = true;
    }

    @Override
    public int getLayoutId() {
        return 360;
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        Log2.info(LOG, "holdingShutter : hold");
        // When enabled with no animation running, the secondary animation starts after the flash
        // delay; the check is repeated because a stage may have started meanwhile. When disabled,
        // only a running secondary animation is cancelled.
        if (enabled) {
            if (!(stage1Animator.isRunning() || stage2Animator.isRunning() || stage3Animator
                    .isRunning() || secondaryAnimator.isRunning())) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(stage1Animator.isRunning() || stage2Animator.isRunning() ||
                                stage3Animator.isRunning() || secondaryAnimator.isRunning())) {
                            Log2.info(LOG, "start secondary animation after checking holding "
                                    + "shutter");
                            secondaryAnimator.start();
                        }
                    }
                }, CaptureAnimationOverlay.getExposeFlashDurationMs());
            }
        } else if (secondaryAnimator.isRunning()) {
            Log2.info(LOG, "cancel secondary animation after checking holding shutter");
            secondaryAnimator.cancel();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // For example, if active becomes true while the ring shows 300, the following updates draw
        // 300, 301 and so on, and the update that draws 360 calls onValueSelected(360). Updates
        // arrive only while one of the three stage animators runs.
        int degrees = (Integer) valueAnimator.getAnimatedValue();
        if (active) {
            // Once stopped, advance one degree per frame until the full circle is reached.
            degrees = currentDegrees;
            currentDegrees = degrees + 1;
            if (degrees == 360) {
                onValueSelected(360);
            }
        } else {
            currentDegrees = degrees;
        }
        progressOverlay.setProgressDegrees(degrees);
        // The background image rotates by the same degrees as the ring's sweep.
        progressBackground.setRotation(degrees);
    }

    @Override
    public void onDisplayRotation(int degree, boolean touch) {
        // Both rotate layouts receive the same display rotation as the base UI.
        super.onDisplayRotation(degree, touch);
        progressRotateLayout.setOrientation(degree, touch);
        hintStageTwoLayout.setOrientation(degree, touch);
    }

    @Override
    public void onValueSelected(final int value) {
        // Only 0 (start) and 360 (stop) are acted on. Off the main thread, the change is posted to
        // shutterProcessing, whose queue runs on the UI thread, so applyProgressState always runs
        // there.
        if(value == 0 || value == 360) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    applyProgressState(value);
                }
            };
            if (Looper.getMainLooper().isCurrentThread()) {
                runnable.run();
            } else {
                shutterProcessing.post(runnable);
            }
        }
    }

    @Override
    public void onCaptureStateChanged(boolean change, String reason) {
        // Hides the ring. When change is true, the overlay takes the tuned UI color at alpha 50 of
        // 255; for example, red 255, green 128 and blue 0 become argb(50, 255, 128, 0). Otherwise
        // the overlay uses the progress_overlay_background color.
        progressOverlay.setAlpha(0);
        if (change) {
            int app_ui_indicator_color =
                    UITuningController.getInstance().getUiConfig().color;
            backgroundOverlay.setBackgroundColor(Color.argb(50,
                    Color.red(app_ui_indicator_color),
                    Color.green(app_ui_indicator_color),
                    Color.blue(app_ui_indicator_color)));
        } else {
            backgroundOverlay.setBackgroundResource(R.color.progress_overlay_background);
        }
    }

    @Override
    public void onStop() {
        // A running secondary animation is stopped at once; otherwise the end of stage 3 is told
        // to finish instead of starting it.
        if (secondaryAnimator.isRunning()) {
            Log2.info(LOG, "secondary animation is running, stop it");
            onValueSelected(360);
        } else {
            Log2.info(LOG, "skip secondary animation");
            skipSecondaryAnimation = true;
        }
    }

    @Override
    public void onFrameReady(CameraControl.CameraFacing cameraFacing, CameraId cameraId,
                                String javaJpegCrop) {
        // Marks the capture busy until processDone clears it. No animation starts here; stage 1
        // starts from onValueSelected(0).
        Log2.info(LOG, "startTakePicture");
        synchronized (busy) {
            busy.set(true);
        }
        int duration1 = 600;
        int duration2 = 640;
        int duration3 = 600;
        // A callback value other than -1 is split evenly over the three stages, dropping the
        // remainder: 3000 gives 1000 ms each and 1000 gives 333 ms each. Otherwise the stages use
        // 600, 640 and 600 ms.
        if (valueCallback != null) {
            int value = valueCallback.get();
            if (value != -1) {
                duration1 = value / 3;
                duration2 = value / 3;
                duration3 = value / 3;
            }
        }
        stage1Animator.setDuration(duration1);
        stage2Animator.setDuration(duration2);
        stage3Animator.setDuration(duration3);
        // Input stays disabled until stage 3 ends or a stop runs; the visual reset is posted to
        // shutterProcessing so that it runs on the UI thread.
        readyFlag = false;
        enabledFlag = false;
        shutterProcessing.post(() -> resetProgressVisuals());
    }
}
