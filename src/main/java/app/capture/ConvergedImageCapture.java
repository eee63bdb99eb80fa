/*
 * Captures a burst of still frames on a camera2 session, optionally after triggering autofocus and
 * AE precapture and waiting for them to settle. run2 opens a session and waits for AF and then AE.
 * It locks AE, builds one still request per entry in builders, and submits them either as one list
 * or one at a time spaced by getDelayedBurstDuration on a helper thread. Each image read back is
 * handed to the ImageProcessor together with its request's result future. flashRequired is shared
 * state: it is cleared per run, set by the waits and read by the request builders. The many
 * protected hooks return neutral defaults that subclasses can override to change ZSL, EV reset,
 * preview stopping and failure handling.
 */
package app.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.bokeh.ImageProcessor;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.common.BufferQueue;
import app.util.Provider;
import observable.Setting;
import events.CameraEvents;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import logging.Log2;
import app.reader.ImageReaderWrapper;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.ImageData;
import app.surface.PipelineFactory;
import camera.control.ExposureCompensationSupplier;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Captures still images after waiting for AF and AE convergence.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
class ConvergedImageCapture implements CaptureCommand {
    protected final CameraConfig deviceInfo;
    protected final CaptureSession captureSession;
    /**
     * Source of the requests built with templateType (AE lock, EV reset, preview-stop and
     * repeating-reset requests), as opposed to the per-frame still builders.
     */
    private final ImageReceiver builderFactory;
    private final int templateType;
    /**
     * Template passed to each still builder in builders; templateType is used for the
     * preview-style requests instead.
     */
    protected final int captureTemplateType;
    private final boolean screenFlashInUse;
    private final long timeoutMs = 3000;
    private final long waitTimeoutMs = 10000;
    private final long delayMs = 10000;
    protected final boolean waitAeConvergence;
    /**
     * May be false even when the caller asked for an AF wait, because the constructor also honours
     * a feature flag that disables it.
     */
    protected final boolean waitAfConvergence;
    private final Setting<Boolean> useFakeThumbnail;
    /**
     * Read at the start of every run2 and passed to isAfConverged to decide whether an AF trigger
     * is needed.
     */
    protected final Setting<Integer> afState;
    /**
     * Base request from createBaseRequest, used only by the two wait methods to build their
     * trigger and repeating requests.
     */
    private final ImageReceiver triggerBuilder;
    protected final Setting<Integer> aeState;
    /**
     * When true, AE lock is added to every still request and to the restored repeating request,
     * and resetRepeating skips its AF trigger request.
     */
    protected final Setting<Boolean> lockFocusState;
    protected final boolean autoEvSupported;
    protected final int minExposureCompensation;
    protected final int maxExposureCompensation;
    protected final float exposureCompensationStep;
    protected final PipelineFactory imageReaderFactory;
    protected final ExposureCompensationSupplier exposureCompensation;
    protected final OneCameraCaptureSetting.CaptureMode captureModeSettings;
    protected final Provider<CameraControl.SessionState> stateCallback;
    /**
     * One entry per output frame: its size sets the reader capacity, the number of still requests
     * and the number of images waited for.
     */
    protected List<ImageReceiver> builders;
    private final Log2.LogTag logger = new Log2.LogTag("ConvergedImageCaptureCommand");
    /**
     * Fair semaphore with one permit; run2 blocks on it after the burst, and it is handed to the
     * processor only when both needStopPreviewBeforeCapture and isRepeatingResetNeeded are true.
     */
    private final Semaphore imageSaverLock = new Semaphore(1, true);
    /**
     * Cleared at the start of each run and set from an AE precapture tracker result; a wait that
     * times out leaves it unchanged. When true it disables ZSL, sets single flash on devices with
     * a flash unit, and lets run2 skip the AE wait.
     */
    protected boolean flashRequired = false;

    /**
     * Runs one full capture: session open, convergence, burst, then restoring the repeating
     * request and closing the processor on every path. The processor's close call and the STOPPED
     * state update run even when an exception is rethrown.
     */
    @Override
    public void run2(Provider<Void> onExposureCallback, final ImageProcessor imageProcessor)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        // Set by the inner catch once onCaptureError has been sent, so the outer catch does not
        // send it a second time and the finally block can skip resetRepeating.
        boolean hasExceptionOccurred = false;
        Log2.info(this.logger, "run E");
        this.stateCallback.update(CameraControl.SessionState.STARTING);
        // The session is closed by try-with-resources only after the finally block below has
        // restored the repeating request.
        try (CaptureSession.Session session = this.captureSession.openSession()) {
            try {
                try {
                    this.stateCallback.update(CameraControl.SessionState.STARTED);
                    // Cleared here so a flash decision from a previous run cannot leak into this
                    // one.
                    this.flashRequired = false;
                    Log2.info(this.logger, "mWaitForAFConvergence: " + this.waitAfConvergence + ", mAFState: " + String.valueOf(this.afState.get()) + ", mLockFocusState: " + String.valueOf(this.lockFocusState.get()));
                    // waitForAFConvergence can also run AE precapture and set flashRequired, which
                    // the AE check below depends on, so AF must come first.
                    if (this.waitAfConvergence && !isAfConverged(this.afState.get())) {
                        waitForAFConvergence(session);
                    }
                    Log2.info(this.logger, "mScreenFlashInUsed: " + this.screenFlashInUse + ", forceWaitForAEConvergence: " + shouldForceAeWait(this.aeState.get()) + ", mWaitForAEConvergence: " + this.waitAeConvergence + ", mAEState: " + String.valueOf(this.aeState.get()) + ", mLockFocusState: " + String.valueOf(this.lockFocusState.get()));
                    // Example: AE state 1 with waitAeConvergence true and no flash found yet
                    // triggers the wait; state 4 on a device with flash is not converged, but if
                    // the AF step already set flashRequired the wait is skipped.
                    if (shouldForceAeWait(this.aeState.get()) || (this.waitAeConvergence && !isAeConverged(this.aeState.get()) && !this.flashRequired)) {
                        waitForAEConvergence(session);
                    }
                    this.stateCallback.update(CameraControl.SessionState.CONVERGED);
                    onConverged();
                    // Same condition that adds AE_LOCK to each still request, so the repeating
                    // request and the burst agree on the lock.
                    if (this.autoEvSupported || isFlashEnabled() || this.lockFocusState.get().booleanValue()) {
                        lockAe(session);
                    }
                    if (needStopPreviewBeforeCapture() && isRepeatingResetNeeded()) {
                        imageProcessor.onSemaphoreReady(this.imageSaverLock);
                    }
                    // Both processor notifications happen after the lock request and before any
                    // still request is built.
                    onStart(imageProcessor);
                    imageProcessor.onCaptureStart();
                    Log2.info(this.logger, "useDelayedBurstCapture = " + useDelayedBurst());
                    // The reader holds builders.size() images and is closed when the block ends,
                    // after every image has been acquired or an error has been thrown.
                    if (useDelayedBurst()) {
                        try (ImageReaderWrapper imageReader = this.imageReaderFactory.start(this.builders.size())) {
                            captureDelayedBurst(session, imageReader, onExposureCallback, imageProcessor);
                        }
                    } else {
                        try (ImageReaderWrapper imageReader = this.imageReaderFactory.start(this.builders.size())) {
                            captureBurst(session, imageReader, onExposureCallback, imageProcessor);
                        }
                    }
                    // Blocks until a permit is free. An interrupt is only logged, so capture still
                    // completes normally.
                    try {
                        this.imageSaverLock.acquire();
                    } catch (InterruptedException e) {
                        Log2.warn(this.logger, "Interrupted while waiting to acquire imageSaver lock.", e);
                    }
                } catch (Exception e) {
                    Log2.error(this.logger, "Exception before resetRepeating: " + Log.getStackTraceString(e));
                    Log2.error(this.logger, "Notify onCaptureError E");
                    imageProcessor.onCaptureError();
                    Log2.error(this.logger, "Notify onCaptureError X");
                    hasExceptionOccurred = true;
                    throw e;
                }
            } finally {
                this.stateCallback.update(CameraControl.SessionState.STOPPING);
                // After an error the repeating request is restored only when preview was stopped
                // for capture, since otherwise the old repeating request is still running. Reset
                // failures of these two types are logged and not rethrown.
                if (!(hasExceptionOccurred) || needStopPreviewBeforeCapture()) {
                    try {
                        resetRepeating(session);
                    } catch (CameraBurstException | IllegalStateException e) {
                        Log2.error(this.logger, "Exception when resetRepeating: " + Log.getStackTraceString(e));
                    }
                } else {
                    Log2.error(this.logger, "error occured before, ignore resetRepeating.");
                }
            }
        } catch (Exception e) {
            if (!(hasExceptionOccurred)) {
                Log2.error(this.logger, "Exception after resetRepeating: " + Log.getStackTraceString(e));
                Log2.error(this.logger, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.error(this.logger, "Notify onCaptureError X");
            }
            throw e;
        } finally {
            try {
                imageProcessor.close();
            } finally {
                this.stateCallback.update(CameraControl.SessionState.STOPPED);
                Log2.info(this.logger, "run X");
            }
        }
    }

    /**
     * Builds every still request up front, optionally appends an EV reset request and a
     * preview-stop request, and submits them all as one non-repeating list. It then reads exactly
     * builders.size() images in arrival order and pairs the nth image with the nth request's
     * result future.
     */
    private void captureBurst(CaptureSession.Session session, final ImageReaderWrapper imageReader, Provider<Void> captureExposureCallback, ImageProcessor imageProcessor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        List<CaptureRequestHolder> burstRequest = new ArrayList<>(this.builders.size());
        List<ListenableFuture> futures = new ArrayList<>(this.builders.size());
        // With screen flash, the exposure notification is deferred to the last frame or to the
        // preview-stop request instead of the first frame.
        boolean delayExposrueCallbackUntilAllCaptureDone = isUsingScreenFlash();
        boolean useFakeThumbnailAlways = useFakeThumbnail();
        Log2.info(this.logger, "delayExposrueCallbackUntilAllCaptureDone: " + delayExposrueCallbackUntilAllCaptureDone + ", needStopPreviewBeforeCapture = " + needStopPreviewBeforeCapture() + ", useFakeThumbnailAlways = " + useFakeThumbnailAlways);
        // With a fake thumbnail and no screen flash, the exposure callback fires once before any
        // request is submitted.
        if (!(delayExposrueCallbackUntilAllCaptureDone) && useFakeThumbnailAlways) {
            captureExposureCallback.update(null);
        }
        // Only the first frame can carry the exposure callback: the flag is cleared after
        // iteration 0 whatever branch runs, and the callback is attached there only when neither
        // screen flash nor fake thumbnail is in use.
        boolean sendOnExposure = true;
        boolean isMultiFrameCaptrue = this.builders.size() > 1;
        Log2.info(this.logger, "isMultiFrameCaptrue = " + isMultiFrameCaptrue);
        for (int i = 0; i < this.builders.size(); i++) {
            CaptureRequestBuilder builder = this.builders.get(i).createBuilder(this.captureTemplateType);


            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // ZSL is turned off whenever any flash is involved or the hook disables it.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf((this.screenFlashInUse || this.flashRequired || !isZslCaptureEnabled()) ? false : true));
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.exposureCompensation.get());
            if (this.autoEvSupported || isFlashEnabled() || this.lockFocusState.get().booleanValue()) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(true));
            }
            if (!(this.screenFlashInUse) && this.flashRequired && this.deviceInfo.hasFlash()) {
                // The LED fires only when AE reported that flash is needed, the device has a flash
                // unit and the screen is not acting as the flash.
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            // Runs after all defaults, so a subclass can override any key above per frame index.
            applyCaptureParams(builder, i);
            if (sendOnExposure) {
                if (!(delayExposrueCallbackUntilAllCaptureDone)) {
                    if (!useFakeThumbnailAlways) {
                        builder.addCallback(CaptureCallbacks.forExposure(captureExposureCallback));
                        sendOnExposure = false;
                    }
                }
                sendOnExposure = false;
            }
            // The empty branch covers all other cases; the callback is added only on the last
            // frame, with screen flash and preview not stopped. When preview is stopped, the
            // preview-stop request's timestamp callback signals instead.
            if ((needStopPreviewBeforeCapture()) || !isUsingScreenFlash() || i != this.builders.size() - 1) {
            } else {
                builder.addCallback(CaptureCallbacks.forExposure(captureExposureCallback));
            }
            // When a frame fails, the reader is aborted so the acquire loop below does not keep
            // waiting for an image that will not come.
            if (needCaptureFailureCallback()) {
                builder.addCallback(CaptureCallbacks.forFailure(new Provider<CaptureFailure>() {
                    @Override
                    public void update(CaptureFailure result) {
                        Log2.error(ConvergedImageCapture.this.logger, "Capture Failure: FrameNumber = " + result.getFrameNumber() + ", Reason = " + result.getReason());
                        imageReader.abort();
                    }
                }));
            }
            // Futures are added in builders order, and the acquire loop uses the same index, which
            // assumes images arrive in request order.
            FutureCaptureCallback finishResult = new FutureCaptureCallback();
            builder.addCallback(finishResult);
            futures.add(finishResult.getResultFuture());
            builder.addStream(imageReader);
            burstRequest.add(builder.build());
        }
        Log2.info(this.logger, "burstRequest for image capture = " + burstRequest.size());
        // Adds exactly one request (the loop runs only for index 0) after the stills. When the
        // builder has more than one stream, its image streams are cleared before applyResetParams
        // adjusts it.
        if (needResetEv()) {
            for (int i = 0; i < 1; i++) {
                CaptureRequestBuilder resetExposureBuilder = this.builderFactory.createBuilder(this.templateType);
                if (resetExposureBuilder.getStreamCount() > 1) {
                    resetExposureBuilder.clearImageStreams();
                }
                applyResetParams(resetExposureBuilder, i);
                if (this.lockFocusState.get()) {
                    resetExposureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(true));
                }
                burstRequest.add(resetExposureBuilder.build());
            }
            Log2.info(this.logger, "burstRequest for reset ev = " + 1);
        }
        // Stops repeating before submitting, so the list runs with no repeating request active;
        // the appended request closes the burst and signals exposure for screen flash.
        if (needStopPreviewBeforeCapture()) {
            CaptureRequestBuilder resetRepeatingBuilder = this.builderFactory.createBuilder(this.templateType);
            if (isRepeatingResetNeeded() && resetRepeatingBuilder.getStreamCount() > 1) {
                resetRepeatingBuilder.clearImageStreams();
            }
            resetRepeatingBuilder.addCallback(CaptureCallbacks.forTimestamps(new Provider<Long>() {
                @Override
                public void update(Long exposedTime) {
                    Log2.info(ConvergedImageCapture.this.logger, "Frame exposured of burstRequest for needStopPreviewBeforeCapture: " + exposedTime);
                    if (ConvergedImageCapture.this.isUsingScreenFlash()) {
                        captureExposureCallback.update(null);
                    }
                }
            }));
            burstRequest.add(resetRepeatingBuilder.build());
            Log2.info(this.logger, "burstRequest for needStopPreviewBeforeCapture = " + 1);
            Log2.info(this.logger, "session.stopRepeating E");
            session.stopRepeating();
            Log2.info(this.logger, "session.stopRepeating X");
        }
        // Submitted order is stills, then the optional EV reset, then the optional preview-stop
        // request; only the stills feed the loop's image count.
        session.submitRequests(burstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(this.logger, "submitRequest done: burstRequest = " + burstRequest.size());
        CameraEvents.mark(21);
        int imageCount = 0;
        // Waits for builders.size() images only. When needsImageQueue is true, each acquire waits
        // at most getBurstTimeout ms; otherwise it blocks. Both failures become RuntimeException,
        // which run2's catch reports and rethrows.
        while (imageCount < this.builders.size()) {
            try {
                Log2.info(this.logger, "waiting for " + imageCount + "st ImageProxy...");
                ImageFrame image = needsImageQueue() ? imageReader.acquireWithin(getBurstTimeout(), TimeUnit.MILLISECONDS) : imageReader.acquire();
                Log2.info(this.logger, imageCount + "st ImageProxy get: " + image.getTimestamp());
                if (imageCount == 0) {
                    CameraEvents.mark(25);
                }
                imageProcessor.addFullSizeImage(image, futures.get(imageCount));
                imageCount++;
            } catch (BufferQueue.BufferQueueClosedException e) {
                Log2.error(this.logger, "Get " + imageCount + "st ImageProxy BufferQueueClosedException: " + e);
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                Log2.error(this.logger, "Get " + imageCount + "st ImageProxy timeout: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.mark(22);
    }

    /**
     * Default 0 means no spacing between requests; the delayed path is taken only when
     * useDelayedBurst is overridden.
     */
    protected long getDelayedBurstDuration() {
        return 0;
    }

    /**
     * Same per-frame settings as captureBurst, minus the screen-flash, EV reset and preview-stop
     * handling. The first request is submitted from the calling thread and the rest from a helper
     * thread, each at least getDelayedBurstDuration ms after the previous submission, while the
     * calling thread collects images.
     */
    private void captureDelayedBurst(final CaptureSession.Session session, final ImageReaderWrapper imageReader, final Provider<Void> captureExposureCallback, final ImageProcessor imageProcessor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(this.logger, "captureDelayedBurst E");
        final long delayedBurstDuration = getDelayedBurstDuration();
        Log2.info(this.logger, "delayedBurstDuration: " + delayedBurstDuration);
        final boolean useFakeThumbnailAlways = useFakeThumbnail();
        Log2.info(this.logger, "useFakeThumbnailAlways: " + useFakeThumbnailAlways);
        // With a fake thumbnail the callback fires here for the first frame and again on the
        // helper thread before each later submission.
        if (useFakeThumbnailAlways) {
            captureExposureCallback.update(null);
        }
        List<CaptureRequestHolder> burstRequest = new ArrayList<>(this.builders.size());
        final List<ListenableFuture> resultFutures = new ArrayList<>(this.builders.size());
        for (int i = 0; i < this.builders.size(); i++) {
            CaptureRequestBuilder builder = this.builders.get(i).createBuilder(this.captureTemplateType);


            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf((this.screenFlashInUse || this.flashRequired || !isZslCaptureEnabled()) ? false : true));
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.exposureCompensation.get());
            if (this.autoEvSupported || isFlashEnabled() || this.lockFocusState.get().booleanValue()) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(true));
            }
            if (!(this.screenFlashInUse) && this.flashRequired && this.deviceInfo.hasFlash()) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            applyCaptureParams(builder, i);
            // Without a fake thumbnail, every frame carries its own exposure callback, unlike
            // captureBurst where only one frame does.
            if (!useFakeThumbnailAlways) {
                builder.addCallback(CaptureCallbacks.forExposure(captureExposureCallback));
            }
            FutureCaptureCallback finishResult = new FutureCaptureCallback();
            builder.addCallback(finishResult);
            resultFutures.add(finishResult.getResultFuture());
            builder.addStream(imageReader);
            burstRequest.add(builder.build());
        }
        Log2.info(this.logger, "burstRequest for image capture = " + burstRequest.size());
        // After the first request is removed below, this list is read and shrunk only by the
        // helper thread.
        final List<CaptureRequestHolder> captureRequests = burstRequest;
        final AtomicInteger requestIndex = new AtomicInteger(0);
        // Timestamp of the last submission; the helper thread sleeps from it to keep the spacing.
        final AtomicLong lastSubmittedRequestTimeStamp = new AtomicLong(0);
        List<CaptureRequestHolder> firstRequest = new ArrayList<>();
        firstRequest.add(captureRequests.remove(0));
        session.submitRequests(firstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(this.logger, "submit first request done: index = " + requestIndex.get());
        CameraEvents.mark(21);
        lastSubmittedRequestTimeStamp.set(System.currentTimeMillis());
        // The remaining requests are submitted one by one from this thread, spaced by the burst duration.
        HandlerThread burstThread = new HandlerThread("DelayedBurstThread");
        burstThread.start();
        Handler burstHandler = new Handler(burstThread.getLooper());
        try {
            // Set by the image loop on any failure; the helper thread checks it before and after
            // each sleep and stops submitting once it is set.
            final AtomicBoolean unexceptedError = new AtomicBoolean(false);
            burstHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log2.info(ConvergedImageCapture.this.logger, "DelayedBurstThread run E : remaing requests count = " + captureRequests.size());
                    while (captureRequests.size() > 0) {
                        boolean hasError = false;
                        synchronized (unexceptedError) {
                            if (unexceptedError.get()) {
                                hasError = true;
                            }
                        }
                        if (hasError) {
                            Log2.error(ConvergedImageCapture.this.logger, "DelayedBurstThread stop due to error before delay.");
                            break;
                        } else {
                            long delay_time;
                            // Example: duration 500 ms and 120 ms elapsed gives a 380 ms sleep;
                            // 600 ms elapsed gives no sleep.
                            long elapsedTime = System.currentTimeMillis() - lastSubmittedRequestTimeStamp.get();
                            if (elapsedTime < delayedBurstDuration) {
                                delay_time = delayedBurstDuration - elapsedTime;
                            } else {
                                delay_time = 0;
                            }
                            if (delay_time > 0) {
                                try {
                                    Log2.info(ConvergedImageCapture.this.logger, "sleep E: delay_time = " + delay_time);
                                    Thread.sleep(delay_time);
                                    Log2.info(ConvergedImageCapture.this.logger, "sleep X: delay_time = " + delay_time);
                                } catch (InterruptedException e) {
                                    Log2.error(ConvergedImageCapture.this.logger, "sleep error = " + e);
                                }
                            }
                            synchronized (unexceptedError) {
                                if (unexceptedError.get()) {
                                    hasError = true;
                                }
                            }
                            if (hasError) {
                                Log2.error(ConvergedImageCapture.this.logger, "DelayedBurstThread stop due to error after delay.");
                                break;
                            }
                            // Fired just before the submission it stands for, so the
                            // fake-thumbnail signal follows the spacing.
                            if (useFakeThumbnailAlways) {
                                captureExposureCallback.update(null);
                            }
                            List<CaptureRequestHolder> nextRequest = new ArrayList<>();
                            nextRequest.add(captureRequests.remove(0));
                            try {
                                session.submitRequests(nextRequest, CaptureSession.RepeatMode.NON_REPEATING);
                                Log2.info(ConvergedImageCapture.this.logger, "submit delayed request done: index = " + requestIndex.incrementAndGet());
                                lastSubmittedRequestTimeStamp.set(System.currentTimeMillis());
                            } catch (Exception e) {
                                Log2.error(ConvergedImageCapture.this.logger, "DelayedBurstThread submitRequest Error: " + e);
                                imageReader.abort();
                                break;
                            }
                        }
                    }
                    Log2.info(ConvergedImageCapture.this.logger, "DelayedBurstThread run X");
                }
            });
            int imageCount = 0;
            while (imageCount < this.builders.size()) {
                try {
                    Log2.info(this.logger, "waiting for " + imageCount + "st ImageProxy...");
                    // Later images also allow for the spacing: with the default 3000 ms timeout
                    // and 500 ms spacing, the first image may take 3000 ms and each later one 3500
                    // ms.
                    ImageFrame image = needsImageQueue() ? imageReader.acquireWithin(getBurstTimeout() + (imageCount == 0 ? 0 : delayedBurstDuration), TimeUnit.MILLISECONDS) : imageReader.acquire();
                    Log2.info(this.logger, imageCount + "st ImageProxy get: " + image.getTimestamp());
                    if (imageCount == 0) {
                        CameraEvents.mark(25);
                    }
                    imageProcessor.addFullSizeImage(image, resultFutures.get(imageCount));
                    imageCount++;
                } catch (BufferQueue.BufferQueueClosedException e) {
                    Log2.error(this.logger, "Get " + imageCount + "st ImageProxy BufferQueueClosedException: " + e);
                    synchronized (unexceptedError) {
                        unexceptedError.set(true);
                    }
                    throw new RuntimeException(e);
                } catch (TimeoutException e) {
                    Log2.error(this.logger, "Get " + imageCount + "st ImageProxy timeout: " + e);
                    synchronized (unexceptedError) {
                        unexceptedError.set(true);
                    }
                    throw new RuntimeException(e);
                } catch (Throwable e) {
                    Log2.error(this.logger, "Get " + imageCount + "st ImageProxy error: " + e);
                    synchronized (unexceptedError) {
                        unexceptedError.set(true);
                    }
                    throw new RuntimeException(e);
                }
            }
            CameraEvents.mark(22);
        } finally {
            // quitSafely does not interrupt the posted runnable; a thread already sleeping can
            // still submit once more if the flag was not yet set when it woke.
            burstHandler.getLooper().quitSafely();
            Log2.info(this.logger, "captureDelayedBurst - handler quitSafely.");
        }
        Log2.info(this.logger, "captureDelayedBurst X");
    }

    /**
     * Stores the collaborators, reads device EV limits and feature flags, and builds the trigger
     * base request last.
     */
    public ConvergedImageCapture(CameraConfig deviceInfo, PipelineFactory imageReaderFactory, CaptureSession captureSession, ImageReceiver builderFactory, int templateType, int captureTemplateType, List<ImageReceiver> builders, boolean waitAeConvergence, boolean waitAfConvergence, boolean screenFlashOn, Setting<Boolean> useFakeThumbnail, Setting<Integer> afState, Setting<Integer> aeState, Setting<Boolean> lockFocusState, OneCameraCaptureSetting oneCameraCaptureSetting, Provider<CameraControl.SessionState> sessionState) {
        // The AF wait is enabled only if the caller asks for it and the feature flag that disables
        // it is not set.
        boolean waitForAf = true;
        this.deviceInfo = deviceInfo;
        this.imageReaderFactory = imageReaderFactory;
        this.captureSession = captureSession;
        this.builderFactory = builderFactory;
        this.templateType = templateType;
        this.captureTemplateType = captureTemplateType;
        this.builders = builders;
        this.waitAeConvergence = waitAeConvergence;
        if (!waitAfConvergence || FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE")) {
            waitForAf = false;
        }
        this.waitAfConvergence = waitForAf;
        this.screenFlashInUse = screenFlashOn;
        this.useFakeThumbnail = useFakeThumbnail;
        this.afState = afState;
        this.aeState = aeState;
        this.lockFocusState = lockFocusState;
        // Shared by the trigger base request and every still request, so all of them use the same
        // EV value for this zoom ratio.
        this.exposureCompensation = new ExposureCompensationSupplier(deviceInfo, oneCameraCaptureSetting.getZoomRatio());
        this.autoEvSupported = FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.CAPTURE_AUTO_EV_SUPPORTED");
        Log2.info(this.logger, "CAPTURE_AUTO_EV_SUPPORTED = " + this.autoEvSupported);
        this.minExposureCompensation = deviceInfo.getMinExposureCompensation();
        this.maxExposureCompensation = deviceInfo.getMaxAeCompensation();
        this.exposureCompensationStep = deviceInfo.getExposureCompensationStep();
        Log2.LogTag logTag = this.logger;
        StringBuilder append = new StringBuilder().append("MIN_EXPOSURE_COMPENSATION = ").append(this.minExposureCompensation).append(", MAX_EXPOSURE_COMPENSATION = ").append(this.maxExposureCompensation).append(", EXPOSURE_COMPENSATION_STEP = ");
        Log2.info(logTag, append.append(this.exposureCompensationStep).toString());
        this.stateCallback = sessionState;
        this.captureModeSettings = oneCameraCaptureSetting.getCaptureMode();
        // Must follow the exposureCompensation assignment because createBaseRequest reads it. A
        // subclass override runs before the subclass constructor body, so it cannot rely on
        // subclass fields.
        this.triggerBuilder = createBaseRequest(this.builderFactory, oneCameraCaptureSetting);
    }

    /**
     * ZSL is allowed unless the feature flag that disables it is set; a subclass can override
     * this.
     */
    protected boolean isZslCaptureEnabled() {
        return !FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.DISABLE_AP_ZSL_CAPTURE");
    }

    /**
     * Installs a repeating request built from the base request, then one precapture trigger
     * request; both report to the same tracker. The tracker's result becomes flashRequired. On a
     * timeout after waitTimeoutMs (10000 ms), flashRequired keeps its value and capture goes on.
     */
    protected void waitForAEConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(this.logger, "waitForAEConvergence E");
        AePrecaptureTracker aePrecaptureTracker = new AePrecaptureTracker();
        CaptureRequestBuilder lockAEBuilder = this.triggerBuilder.createBuilder(this.templateType);
        lockAEBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(1));
        lockAEBuilder.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
        CaptureRequestBuilder preBulders = this.triggerBuilder.createBuilder(this.templateType);
        preBulders.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
        // With screen flash, both requests get the same forced AE mode value, so the repeating and
        // trigger frames meter alike.
        if (this.screenFlashInUse) {
            lockAEBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(1));
            preBulders.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(1));
        }
        // Repeating goes first so frames after the trigger keep reporting to the tracker until AE
        // settles.
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{preBulders.build()}), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{lockAEBuilder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(this.logger, "waitForAEConvergence trigger-request sent.");
        try {
            this.flashRequired = aePrecaptureTracker.awaitResult(this.waitTimeoutMs, TimeUnit.MILLISECONDS);
            Log2.info(this.logger, "mFlashRequired : " + this.flashRequired);
        } catch (TimeoutException e) {
            Log2.error(this.logger, "Wait AE converged timeout: ae state: " + String.valueOf(this.aeState.get()));
        }
        Log2.info(this.logger, "waitForAEConvergence X");
    }

    /**
     * Same repeating-plus-trigger pattern for AF. When the current AE state is 4, the same trigger
     * request also starts AE precapture. The AE result is awaited after AF, so the worst case is
     * two waits of waitTimeoutMs, 20000 ms in all.
     */
    protected void waitForAFConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(this.logger, "waitForAFConvergence E");
        AfTriggerTracker afTriggerTracker = new AfTriggerTracker();
        CaptureRequestBuilder lockAFBuilder = this.triggerBuilder.createBuilder(this.templateType);
        lockAFBuilder.set(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
        lockAFBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(1));
        lockAFBuilder.addCallback(CaptureCallbacks.forResults(afTriggerTracker));
        CaptureRequestBuilder preBulders = this.triggerBuilder.createBuilder(this.templateType);
        preBulders.set(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(4));
        preBulders.addCallback(CaptureCallbacks.forResults(afTriggerTracker));
        AePrecaptureTracker aePrecaptureTracker = null;
        if (isFlashRequired(this.aeState.get())) {
            Log2.info(this.logger, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
            aePrecaptureTracker = new AePrecaptureTracker();
            lockAFBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(1));
            lockAFBuilder.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
            preBulders.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
        }
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{preBulders.build()}), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{lockAFBuilder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(this.logger, "waitForAFConvergence trigger-request sent.");
        try {
            // An AF timeout is only logged; capture proceeds with whatever focus state was
            // reached.
            afTriggerTracker.awaitResultTimeout(this.waitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.error(this.logger, "Wait AF converged timeout: af state:" + String.valueOf(this.afState.get()));
        }
        // Set only when the AE precapture above was started, so flashRequired is left alone
        // otherwise.
        if (aePrecaptureTracker != null) {
            try {
                Log2.info(this.logger, "Wait AE converged after AF converged E");
                this.flashRequired = aePrecaptureTracker.awaitResult(this.waitTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.info(this.logger, "Wait AE converged after AF converged X: mFlashRequired = " + this.flashRequired);
            } catch (TimeoutException e) {
                Log2.error(this.logger, "Wait AE converged after AF converged: timeout, ae state: " + String.valueOf(this.aeState.get()));
            }
        }
        Log2.info(this.logger, "waitForAFConvergence X");
    }

    /**
     * Default never forces the AE wait; when a subclass returns true, the wait runs even if
     * waitAeConvergence is false or flash is already known to be required.
     */
    protected boolean shouldForceAeWait(Integer aeState) {
        return false;
    }

    /**
     * aeState must be non-null. State 1 and any value outside 0 to 4 count as not converged, so
     * run2 waits. State 4 counts as converged only on a device without a flash unit.
     */
    protected boolean isAeConverged(Integer aeState) {
        boolean result;
        switch (aeState.intValue()) {
            case 1:
                result = false;
                break;
            case 0:
            case 2:
            case 3:
                result = true;
                break;
            case 4:
                result = !this.deviceInfo.hasFlash();
                break;
            default:
                result = false;
                break;
        }
        Log2.info(this.logger, "isAEConverged: " + result);
        return result;
    }

    /**
     * Used only by waitForAFConvergence to decide whether to start AE precapture together with the
     * AF trigger.
     */
    private boolean isFlashRequired(Integer aeState) {
        return aeState.intValue() == 4;
    }

    /**
     * States 0, 2 and 4 count as settled; any other value, including unknown ones, makes run2
     * trigger AF.
     */
    protected boolean isAfConverged(Integer afState) {
        switch (afState.intValue()) {
            case 0:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Hook run after both waits and the CONVERGED state update, before AE is locked.
     */
    protected void onConverged() {
    }

    /**
     * Default false; when true, AE is locked both on the repeating request and on every still
     * request.
     */
    protected boolean isFlashEnabled() {
        return false;
    }

    /**
     * Default reflects the constructor's screen-flash argument; overriding it changes only
     * exposure-callback placement, while ZSL and flash decisions read screenFlashInUse directly.
     */
    protected boolean isUsingScreenFlash() {
        return this.screenFlashInUse;
    }

    /**
     * Replaces the current repeating request with an AE-locked one; it stays until resetRepeating
     * installs a new repeating request.
     */
    protected void lockAe(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(this.logger, "lockAE E");
        CaptureRequestBuilder lockAeBuilder = this.builderFactory.createBuilder(this.templateType);
        lockAeBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(true));
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{lockAeBuilder.build()}), CaptureSession.RepeatMode.REPEATING);
        Log2.info(this.logger, "lockAE X");
    }

    /**
     * Cinema-like capture mode makes the acquire loops block with no timeout.
     */
    protected boolean needsImageQueue() {
        return !this.captureModeSettings.isCinemaLike();
    }

    /**
     * Per-image wait in milliseconds used by both acquire loops when needsImageQueue is true.
     */
    protected long getBurstTimeout() {
        return 3000;
    }

    /**
     * When true, captureBurst adds a failure callback to each still request; the delayed path
     * never does.
     */
    protected boolean needCaptureFailureCallback() {
        return false;
    }

    /**
     * When true, captureBurst appends one EV reset request after the stills.
     */
    protected boolean needResetEv() {
        return false;
    }

    /**
     * Together with needStopPreviewBeforeCapture, this decides whether the semaphore is handed to
     * the processor and whether extra image streams are cleared from the preview-stop request.
     */
    protected boolean isRepeatingResetNeeded() {
        return false;
    }

    /**
     * Called once per still request with its index in builders, after the shared defaults are set,
     * so it can override any of them.
     */
    protected void applyCaptureParams(CaptureRequestBuilder builder, int index) {
    }

    /**
     * Chooses captureDelayedBurst over captureBurst in run2.
     */
    protected boolean useDelayedBurst() {
        return false;
    }

    /**
     * Read once per burst, so a setting change during capture does not affect the current burst.
     */
    protected boolean useFakeThumbnail() {
        return this.useFakeThumbnail.get().booleanValue();
    }

    /**
     * Called for the EV reset request with index 0, after image streams may have been cleared.
     */
    protected void applyResetParams(CaptureRequestBuilder builder, int index) {
    }

    /**
     * Sets the control mode, puts both triggers at their idle value and applies the current EV.
     * The wait methods set their own trigger on top of this base, so their repeating requests
     * carry the idle value.
     */
    protected ImageData createBaseRequest(ImageReceiver builder, OneCameraCaptureSetting oneCameraCaptureSetting) {
        ImageData triggerBuilder = new ImageData(builder);
        triggerBuilder.setValue(CaptureRequest.CONTROL_MODE, Integer.valueOf(1));
        triggerBuilder.setValue(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(0));
        triggerBuilder.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.valueOf(0));
        triggerBuilder.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.exposureCompensation.get());
        return triggerBuilder;
    }

    /**
     * When true, captureBurst stops repeating before submitting and appends its own request, and
     * run2 restores repeating even after an error.
     */
    protected boolean needStopPreviewBeforeCapture() {
        return false;
    }

    /**
     * Called after the optional semaphore hand-off and just before the processor's capture-start
     * notification.
     */
    protected void onStart(ImageProcessor imageProcessor) {
    }

    /**
     * Installs a fresh repeating request that keeps AE locked only when focus is locked. When
     * focus is not locked, it then sends one non-repeating AF trigger request; the early return
     * skips that request when focus is locked.
     */
    protected void resetRepeating(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        CaptureRequestBuilder resetRepeatBuilder = this.builderFactory.createBuilder(this.templateType);
        if (this.lockFocusState.get().booleanValue()) {
            resetRepeatBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(true));
        }
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{resetRepeatBuilder.build()}), CaptureSession.RepeatMode.REPEATING);
        if (this.lockFocusState.get().booleanValue()) {
            return;
        }
        CaptureRequestBuilder cancelAfTriggerBuilder = this.builderFactory.createBuilder(this.templateType);
        cancelAfTriggerBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, Integer.valueOf(2));
        session.submitRequests(Arrays.asList(new CaptureRequestHolder[]{cancelAfTriggerBuilder.build()}), CaptureSession.RepeatMode.NON_REPEATING);
    }
}
