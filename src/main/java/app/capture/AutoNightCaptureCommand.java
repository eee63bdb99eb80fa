/*
 * Runs one night-mode still capture from start to finish. It hands sensor and crop metadata to the
 * image processor and switches the session into a processing mode. It can then trigger AF and/or
 * AE precapture and wait for them to settle, and it submits a burst of still requests that ends
 * with a request stopping preview. Each burst image is acquired and passed to the processor
 * together with its capture-result future. Afterwards it closes the processor and restores the
 * original session and repeating preview. The flashRequired field is written by the convergence
 * waits and read when the burst requests are built, so those waits must run first; session state
 * moves STARTING, STARTED, CONVERGED, STOPPING, STOPPED.
 */
package app.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.common.BufferQueue;
import app.util.Provider;
import observable.Setting;
import app.bokeh.ImageProcessor;
import app.camera3.FeatureFlags;
import app.camera.capture2.SessionReconfigureServer;
import camera.control.ExposureCompensationSupplier;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.camera.util.AlignmentUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import events.CameraEvents;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import logging.Log2;
import app.reader.ImageReaderWrapper;
import app.session.CaptureCallbacks;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.CaptureException;
import app.session.ImageData;
import app.surface.PipelineFactory;
import supplier.ValueSupplier;
import metadata.VendorKeys;

/**
 * A capture command that handles auto night capture requests.
 */
public class AutoNightCaptureCommand implements CaptureCommand {
  private final Log2.LogTag logger = new Log2.LogTag("RawHDRInHalCaptureCommand");
  private final PipelineFactory readerFactory;
  private final ImageSize cameraInfo;
  private final CaptureSession sessionFactory;
  private final SessionReconfigureServer processor;
  private final String cameraId;
  protected final CameraConfig cameraConfig;
  private final CaptureRequestBuilder.ImageReceiver builderFactory;
  /**
   * Template for the repeating, trigger, reset and stop-preview requests; the burst frames use
   * captureTemplateType instead.
   */
  private final int template;
  /**
   * One entry per burst frame. Its size sets the image reader capacity, the number of image
   * requests and the number of images the acquisition loop waits for.
   */
  private final List<CaptureRequestBuilder.ImageReceiver> requestBuilders;
  private final boolean aeWaitRequired;
  private final boolean screenFlashInUsed;
  private final Setting<Integer> aeState;
  private final Setting<Face[]> faces;
  private final ValueSupplier<Rect> cropRegion;
  private final ValueSupplier<Float> zoomRatio;
  private final ExposureCompensationSupplier exposureCompensation;
  private final Provider<CameraControl.SessionState> stateNotifier;
  private final CaptureRequestBuilder.ImageReceiver triggerBuilder;
  private final Setting<Integer> afState;
  private final boolean afBeforeCapture;
  private final Setting<Boolean> cameraClosed;
  private final int captureTemplateType;
  /**
   * Per-image wait used through getImageTimeoutMs. Each frame gets the full 30000 ms, so a 4-frame
   * burst could wait up to 120 s in the worst case.
   */
  private final long burstTimeoutMs = 30000L;

  private final long afTimeoutMs = 10000L;

  private final long aeTimeoutMs = 10000L;
  private final OneCameraCaptureSetting.CaptureMode nightMode;

  /**
   * Persists across runs, so run2 clears it before the convergence waits. It is set from the AE
   * precapture tracker result and later disables ZSL and enables single flash on the burst frames.
   */
  private boolean flashRequired = false;

  public AutoNightCaptureCommand(
      PipelineFactory readerFactory,
      ImageSize cameraInfo,
      CaptureSession sessionFactory,
      SessionReconfigureServer processor,
      String cameraId,
      CameraConfig cameraConfig,
      OneCameraCaptureSetting captureSetting,
      CaptureRequestBuilder.ImageReceiver builderFactory, int template,
      int captureTemplateType,
      List<CaptureRequestBuilder.ImageReceiver> requestBuilders,
      boolean aeWaitRequired,
      boolean afBeforeCapture,
      boolean screenFlashInUsed,
      Setting<Integer> afState,
      Setting<Integer> aeState,
      Setting<Face[]> faceDetection,
      ValueSupplier<Rect> activeArraySize,
      ValueSupplier<Float> zoomRatio,
      Provider<CameraControl.SessionState> stateNotifier,
      Setting<Boolean> cameraClosed) {
    this.readerFactory = readerFactory;
    this.cameraInfo = cameraInfo;
    this.sessionFactory = sessionFactory;
    this.processor = processor;
    this.cameraId = cameraId;
    this.cameraConfig = cameraConfig;
    this.builderFactory = builderFactory;
    this.template = template;
    this.captureTemplateType = captureTemplateType;
    this.requestBuilders = requestBuilders;
    this.aeWaitRequired = aeWaitRequired;
    // Evaluated once here, so the feature flag is read only when the command is constructed, and
    // AF-before-capture needs both the argument and the flag being off.
    this.afBeforeCapture = afBeforeCapture && !FeatureFlags.getInstance().isEnabled(
            "com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");
    this.screenFlashInUsed = screenFlashInUsed;
    this.afState = afState;
    this.aeState = aeState;
    this.faces = faceDetection;
    this.cropRegion = activeArraySize;
    this.zoomRatio = zoomRatio;
    // Built from the zoom ratio in the capture setting at construction time, not from the live
    // zoomRatio supplier.
    exposureCompensation = new ExposureCompensationSupplier(
        cameraConfig, captureSetting.getZoomRatio());
    this.stateNotifier = stateNotifier;
    this.cameraClosed = cameraClosed;
    nightMode = captureSetting.getCaptureMode();
    // Must come after exposureCompensation is assigned, because createRepeatBuilder reads it.
    triggerBuilder = createRepeatBuilder(builderFactory);
  }

  @Override
  public void run2(Provider<Void> shutterStarted,
      final ImageProcessor imageProcessor)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    try {
      Log2.info(logger, "run E");
      // The matching STOPPED update is in the outer finally, so it is sent on every exit path.
      stateNotifier.update(CameraControl.SessionState.STARTING);
      try {
        try {
          // Metadata goes to the processor before the mode switch so it is in place before any
          // frame arrives.
          startSession(imageProcessor);
          // reconfig to process mode
          Log2.info(logger, "createExclusiveSession before reconfigToProcessModeSession E");
          boolean success;
          // The exclusive session is held only for the reconfiguration call and is closed before
          // the capture session below is opened.
          try (CaptureSession.Session session = sessionFactory.openSession()) {
            success = processor.reconfigToProcessMode(
                OneCameraCaptureSetting.CaptureMode.NIGHT_IN_HAL);
            Log2.info(logger, "reconfigToProcessModeSessionResult: " + success);
          } finally {
            Log2.info(logger, "createExclusiveSession before reconfigToProcessModeSession X");
          }
          // Throwing here lands in the catch below, which reports the error to the processor and
          // tries to restore the original session.
          if (!success) {
            throw new RuntimeException("reconfigToProcessModeSession fail.");
          }
          try (CaptureSession.Session session = sessionFactory.openSession()) {
            try {
              stateNotifier.update(CameraControl.SessionState.STARTED);

              flashRequired = false;
              Log2.info(logger,
                  "mAFState: " + afState.get());
              // The AF trigger is skipped when AF is already inactive, passively focused or
              // focus-locked.
              if (afBeforeCapture && !isAfPassive(afState.get())) {
                waitForAfConvergence(session);
              }
              Log2.info(logger, "mScreenFlashInUsed: " + screenFlashInUsed
                  + ", forceWaitForAEConvergence: " + forceWaitForAeConvergence(aeState.get())
                  + ", mAEState: " + aeState.get());
              // flashRequired may already be true here if waitForAfConvergence ran an AE
              // precapture. In that case the AE wait is skipped unless forceWaitForAeConvergence
              // demands it, for example an INACTIVE state with the config option set.
              if (forceWaitForAeConvergence(aeState.get())
                  || (aeWaitRequired
                  && !isAeConverged(aeState.get())
                  && !flashRequired)) {
                waitForAeConvergence(session);
              }
              stateNotifier.update(CameraControl.SessionState.CONVERGED);

              onAeConverged();

              // The reader is opened with capacity equal to the burst size, and try-with-resources
              // closes it even when captureBurst throws.
              imageProcessor.onCaptureStart();
              // The imageReader must be closed whenever something goes wrong.
              try (ImageReaderWrapper imageReader = readerFactory
                  .start(requestBuilders.size())) {
                // Issue the burst, then block on the capture of all images.
                captureBurst(session, imageReader, shutterStarted, imageProcessor);
              }
            } finally {
              // Sent even on failure, before the catch below runs its error handling.
              stateNotifier.update(CameraControl.SessionState.STOPPING);
            }
          }
        } catch (Exception e) {
          // On any exception the processor is told first, then the session is restored. If
          // restoring fails while the camera is still open, a new RuntimeException replaces the
          // original exception; otherwise the original is rethrown.
          Log2.error(logger, "Exception: " + Log.getStackTraceString(e));
          Log2.error(logger, "Notify onCaptureError E");
          imageProcessor.onCaptureError();
          Log2.error(logger, "Notify onCaptureError X");
          if (!reconfigToOriginalSession()) {
            boolean isCameraClosed = cameraClosed.get();
            Log2.error(logger, "reset preview fail, isCameraClosed = " + isCameraClosed);
            if (!isCameraClosed) {
              throw new RuntimeException("Auto_Night_Photo capture fail");
            }
          }
          throw e;
        }
      } catch (Throwable t) {
        imageProcessor.close();
        throw t;
      }
      // Success path. The processor is closed before the session is switched back, and restoring
      // is not repeated here because failures already restored it in the catch.
      imageProcessor.close();
      if (!reconfigToOriginalSession()) {
        boolean isCameraClosed = cameraClosed.get();
        Log2.error(logger, "reset preview fail, isCameraClosed = " + isCameraClosed);
        if (!isCameraClosed) {
          throw new RuntimeException("Auto_Night_Photo capture fail");
        }
      }
    } finally {
      stateNotifier.update(CameraControl.SessionState.STOPPED);
      Log2.info(logger, "run X");
    }
  }

  /**
   * True only for CONTROL_AE_STATE_FLASH_REQUIRED. A null state throws NullPointerException when
   * it is unboxed for the comparison.
   */
  private boolean isAePrecaptureState(Integer aeState) {
    return aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
  }

  /**
   * Base for both AE and AF trigger requests. The repeating request built from it keeps both
   * triggers at IDLE while the one-shot request overrides a single trigger with START. The
   * exposure compensation value is read once, here, during construction.
   */
  private CaptureRequestBuilder.ImageReceiver createRepeatBuilder(
      CaptureRequestBuilder.ImageReceiver builderFactory) {
    ImageData repeatBuilder = new ImageData(builderFactory);
    repeatBuilder.setValue(CaptureRequest.CONTROL_MODE,
        CameraMetadata.CONTROL_MODE_AUTO);
    repeatBuilder.setValue(CaptureRequest.CONTROL_AF_MODE,
        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    repeatBuilder.setValue(CaptureRequest.CONTROL_AF_TRIGGER,
        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    repeatBuilder.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    repeatBuilder.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
        exposureCompensation.get());
    return repeatBuilder;
  }

  /**
   * Returns true only when both the processor reconfiguration and the repeating reset succeed.
   * Exceptions are logged and turned into false, so callers only ever need to check the result.
   */
  private boolean reconfigToOriginalSession() {
    boolean success = false;
    try {
      boolean res;
      try {
        Log2.info(logger, "createExclusiveSession before reconfigToOriginalSession E");
        try (CaptureSession.Session session = sessionFactory.openSession()) {
          res = processor.reconfigToOriginalSession();
          Log2.info(logger, "reconfigToOriginalSessionResult: " + res);
        }
      } finally {
        Log2.info(logger, "createExclusiveSession before reconfigToOriginalSession X");
      }
      // If the processor refuses, the repeating request is not restarted.
      if (!res) {
        return false;
      }
      try (CaptureSession.Session session = sessionFactory.openSession()) {
        Log2.info(logger, "resetRepeating E");
        resetRepeating(session);
        success = true;
        Log2.info(logger, "resetRepeating X");
      } catch (Exception e) {
        Log2.error(logger, "Exception when resetRepeating: " + Log.getStackTraceString(e));
      }
      return success;
    } catch (Exception e) {
      Log2.error(logger, "Exception when reconfigToOriginalSession: " + Log.getStackTraceString(e));
      return success;
    }
  }

  /**
   * Restarts plain repeating preview from template first, then sends a one-shot AF cancel to clear
   * any AF trigger left by waitForAfConvergence.
   */
  private void resetRepeating(
      CaptureSession.Session sessionHolder)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    sessionHolder.submitRequests(Arrays.asList(
        builderFactory.createBuilder(template).build()),
        CaptureSession.RepeatMode.REPEATING);
    CaptureRequestBuilder builder = builderFactory.createBuilder(template);
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    sessionHolder.submitRequests(Arrays.asList(builder.build()),
        CaptureSession.RepeatMode.NON_REPEATING);
  }

  /**
   * Builds one still request per requestBuilders entry plus optional reset and stop-preview
   * requests, submits them as one non-repeating burst, and then blocks until every image arrives.
   * With the default hooks and 4 builders, 5 requests are submitted and 4 images are awaited.
   */
  private void captureBurst(CaptureSession.Session sessionHolder,
      final ImageReaderWrapper imageReader, final Provider<Void> shutterStarted,
      ImageProcessor imageProcessor)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    boolean fakeThumbnail = useFakeThumbnailAlways();
    Log2.info(logger, "delayExposrueCallbackUntilAllCaptureDone: " + delayCallbackUntilDone()
        + ", needStopPreviewBeforeCapture = " + needStopPreviewBeforeCapture()
        + ", useFakeThumbnailAlways = " + fakeThumbnail);
    // shutterStarted fires on exactly one path: here (no delay with a fake thumbnail), on the
    // first frame's exposure (no delay, no fake thumbnail), on the last frame's exposure (delay
    // without preview stop), or on the stop-preview request's timestamp (delay with preview stop).
    // The defaults select the last path.
    if (!delayCallbackUntilDone() && fakeThumbnail) {
      shutterStarted.update(null);
    }
    // Create all the capture requests required to complete this burst.
    List<CaptureRequestHolder> burstRequests = new ArrayList<>(requestBuilders.size());
    List<com.google.common.util.concurrent.ListenableFuture> results = new ArrayList<>(
        requestBuilders.size());
    boolean firstProcessRequest = true;
    for (int i = 0; i < requestBuilders.size(); i++) {
      CaptureRequestBuilder builder = requestBuilders.get(i).createBuilder(captureTemplateType);
      builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
          CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
      // ZSL is disabled whenever screen flash is in use, flash is required, or the flag turns AP
      // ZSL off.
      builder.set(CaptureRequest.CONTROL_ENABLE_ZSL,
          !screenFlashInUsed && !flashRequired && isZslAllowed());
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
          exposureCompensation.get());
      // Single flash is requested only for real flash hardware, and only when AE reported flash is
      // required and screen flash is not in use.
      if (!screenFlashInUsed && flashRequired && cameraConfig.hasFlash()) {
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
      }
      builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
          CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
      builder.set(CaptureRequest.EDGE_MODE,
          CaptureRequest.EDGE_MODE_HIGH_QUALITY);
      builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
          CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);

      // Subclass hook, applied after the defaults above so it can override them.
      applyCaptureSettings(builder, i);

      if (firstProcessRequest) {
        if (!delayCallbackUntilDone() && !fakeThumbnail) {
          builder.addCallback(CaptureCallbacks.forExposure(shutterStarted));
        }
        firstProcessRequest = false;
      }
      if (!needStopPreviewBeforeCapture() && delayCallbackUntilDone() &&
          i == requestBuilders.size() - 1) {
        builder.addCallback(CaptureCallbacks.forExposure(shutterStarted));
      }
      if (shouldHandleCaptureFailure()) {
        // A failure on any single frame aborts the whole shared image reader, which affects the
        // acquisition of every remaining frame.
        builder.addCallback(CaptureCallbacks.forFailure(
            new Provider<CaptureFailure>() {
          @Override
          public void update(CaptureFailure value) {
            Log2.error(logger, "Capture Failure: FrameNumber = " + value.getFrameNumber()
                + ", Reason = " + value.getReason());
            imageReader.abort();
          }
        }));
      }
      // Futures are added in request order, so results.get(i) in the loop below is paired with the
      // i-th image acquired.
      final FutureCaptureCallback futureCallback = new FutureCaptureCallback();
      builder.addCallback(futureCallback);
      results.add(futureCallback.getResultFuture());
      builder.addStream(imageReader);
      burstRequests.add(builder.build());
    }
    Log2.info(logger, "burstRequest for image capture = " + burstRequests.size());
    // Build an extra request to reset the EV if needed.
    if (needResetEv()) {
      CaptureRequestBuilder exposureResetBuilder = builderFactory.createBuilder(template);
      configureRequest(exposureResetBuilder, 0);
      applyBurstSettings(exposureResetBuilder);
      burstRequests.add(exposureResetBuilder.build());
      Log2.info(logger, "burstRequest for reset ev = " + 1);
    }
    // The stop-preview request goes last, and repeating is stopped before submission so preview
    // frames are not interleaved with the burst.
    if (needStopPreviewBeforeCapture()) {
      CaptureRequestBuilder stopPreviewBuilder = builderFactory.createBuilder(template);
      stopPreviewBuilder.addCallback(CaptureCallbacks.forTimestamps(
          new Provider<Long>() {
            @Override
            public void update(Long value) {
              Log2.info(logger, "Frame exposured of burstRequest for needStopPreviewBeforeCapture: "
                  + value);
              if (delayCallbackUntilDone()) {
                shutterStarted.update(null);
              }
            }
          }));
      applyBurstSettings(stopPreviewBuilder);
      burstRequests.add(stopPreviewBuilder.build());
      Log2.info(logger, "burstRequest for needStopPreviewBeforeCapture = " + 1);
      Log2.info(logger, "session.stopRepeating E");
      // Stop preview.
      sessionHolder.stopRepeating();
      Log2.info(logger, "session.stopRepeating X");
    }
    // Submit a burst of requests for image capture.
    sessionHolder.submitRequests(burstRequests,
        CaptureSession.RepeatMode.NON_REPEATING);
    Log2.info(logger, "submitRequest done: burstRequest = " + burstRequests.size());
    CameraEvents.record(21);


    // Waits for exactly requestBuilders.size() images. Extra requests appended above are never
    // acquired here.
    for (int i = 0; i < requestBuilders.size(); ++i) {
      try {
        Log2.info(logger, "waiting for " + i + "st ImageProxy...");
        // The default timed wait gives each frame getImageTimeoutMs, 30000 ms.
        ImageFrame image = useTimeoutWait() ?
            imageReader.acquireWithin(getImageTimeoutMs(), TimeUnit.MILLISECONDS) :
            imageReader.acquire();
        Log2.info(logger, i + "st ImageProxy get: " + image.getTimestamp());
        if (i == 0) {
          CameraEvents.record(25);
        }
        imageProcessor.addFullSizeImage(image, results.get(i));
      } catch (BufferQueue.BufferQueueClosedException e) {
        Log2.error(logger, "Get " + i + "st ImageProxy BufferQueueClosedException: " + e);
        throw new RuntimeException(e);
      } catch (TimeoutException e) {
        Log2.error(logger, "Get " + i + "st ImageProxy timeout: " + e);
        throw new RuntimeException(e);
      }
    }
    CameraEvents.record(22);
  }

  /**
   * Applies the common parameters to trigger and extra burst requests.
   */
  protected void applyBurstSettings(CaptureRequestBuilder requestBuilder) {
    // Used for trigger, repeating and extra burst requests; the vendor request mode is set after
    // commit.
    requestBuilder.commit();
    requestBuilder.set(VendorKeys.REQUEST_MODE, 4);
  }

  /**
   * Hook for the per-frame settings of the image requests; burstIndex is the frame's position in
   * requestBuilders.
   */
  protected void applyCaptureSettings(
      CaptureRequestBuilder requestBuilder, int burstIndex) {
    requestBuilder.commit();
    requestBuilder.commit();
    requestBuilder.set(VendorKeys.REQUEST_MODE, 4);
  }

  /**
   * Passes the capture metadata to the image processor.
   */
  protected void startSession(ImageProcessor imageProcessor) {
    // Keys are fixed short identifiers understood by the image processor. The third value is the
    // width rounded by AlignmentUtil.alignUp to the configured Y stride, and the crop, zoom and
    // faces are read at call time.
    HashMap<Short, Object> metadata = new HashMap<>();
    metadata.put((short) -255, cameraInfo.getWidth());
    metadata.put((short) -254, cameraInfo.getHeight());
    metadata.put((short) -253,
        AlignmentUtil
        .alignUp(cameraInfo.getWidth(), cameraConfig.getYStride()));
    metadata.put((short) -509, cropRegion.get());
    metadata.put((short) -252, cameraId);
    metadata.put((short) -251, zoomRatio.get());
    metadata.put((short) -511, faces.get());
    metadata.put((short) -510, cameraConfig);
    imageProcessor.startSession(metadata);
  }

  /**
   * Empty by default; it is called only for the EV reset request, with index 0.
   */
  protected void configureRequest(CaptureRequestBuilder requestBuilder, int burstIndex) {
  }

  protected long getImageTimeoutMs() {
    return burstTimeoutMs;
  }

  protected boolean delayCallbackUntilDone() {
    return true;
  }

  /**
   * Forces an AE wait only for the INACTIVE state when the config asks for it; every other state
   * returns false. A null state throws on unboxing in the switch.
   */
  protected boolean forceWaitForAeConvergence(Integer aeState) {
    switch (aeState) {
      case CaptureResult.CONTROL_AE_STATE_INACTIVE:
        return cameraConfig.shouldWaitForAeWhenInactive();
      default:
        return false;
    }
  }

  /**
   * INACTIVE, CONVERGED and LOCKED count as converged. FLASH_REQUIRED counts only on devices
   * without flash, and any other state, such as SEARCHING or PRECAPTURE, is not converged.
   */
  protected boolean isAeConverged(Integer aeState) {
    boolean converged = false;
    switch (aeState) {
      case CaptureResult.CONTROL_AE_STATE_INACTIVE:
      case CaptureResult.CONTROL_AE_STATE_CONVERGED:
      case CaptureResult.CONTROL_AE_STATE_LOCKED:
        converged = true;
        break;
      case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
        converged = !cameraConfig.hasFlash();
        break;
    }
    Log2.info(logger, "isAEConverged: " + converged);
    return converged;
  }

  /**
   * Only INACTIVE, PASSIVE_FOCUSED and FOCUSED_LOCKED return true; any other AF state makes run2
   * run the AF trigger.
   */
  protected boolean isAfPassive(Integer afState) {
    switch (afState) {
      case CameraMetadata.CONTROL_AF_STATE_INACTIVE:
      case CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED:
      case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
        return true;
    }
    return false;
  }

  // to handle capture failure or not.
  protected boolean shouldHandleCaptureFailure() {
    return true;
  }

  protected boolean useTimeoutWait() {
    return true;
  }

  protected boolean needResetEv() {
    return false;
  }

  /**
   * True by default, which adds the stop-preview request and stops repeating before the burst is
   * submitted.
   */
  protected boolean needStopPreviewBeforeCapture() {
    return true;
  }

  protected void onAeConverged() {
    Log2.info(logger, "onAEConverged");
  }

  protected boolean useFakeThumbnailAlways() {
    return false;
  }

  /**
   * Read on every call, once per burst frame.
   */
  protected boolean isZslAllowed() {
    return !FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ZSL_CAPTURE");
  }

  /**
   * The repeating request is submitted first, then the one-shot START, and both report results to
   * the same tracker. The tracker's result becomes flashRequired, while a timeout after 10000 ms
   * is only logged and leaves flashRequired unchanged, so the capture proceeds anyway.
   */
  protected void waitForAeConvergence(CaptureSession.Session sessionHolder)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    Log2.info(logger, "waitForAEConvergence E");
    AePrecaptureTracker precaptureStartedCondition = new AePrecaptureTracker();
    // request an AE trigger before capture= start,  wait for AE=converged
    CaptureRequestBuilder builder = triggerBuilder.createBuilder(template);
    builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
    builder.addCallback(
        CaptureCallbacks.forResults(
            precaptureStartedCondition));
    applyBurstSettings(builder);

    CaptureRequestBuilder repeatingBuilder = triggerBuilder.createBuilder(template);
    repeatingBuilder.addCallback(
        CaptureCallbacks.forResults(
            precaptureStartedCondition));
    applyBurstSettings(repeatingBuilder);
    // Set after applyBurstSettings so AE_MODE_ON applies to both the trigger and the repeating
    // request.
    if (screenFlashInUsed) {
      builder.set(CaptureRequest.CONTROL_AE_MODE,
          CaptureRequest.CONTROL_AE_MODE_ON);
      repeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE,
          CaptureRequest.CONTROL_AE_MODE_ON);
    }
    // Initiate a trigger.
    sessionHolder.submitRequests(Arrays.asList(repeatingBuilder.build()),
        CaptureSession.RepeatMode.REPEATING);
    sessionHolder.submitRequests(Arrays.asList(builder.build()),
        CaptureSession.RepeatMode.NON_REPEATING);
    Log2.info(logger, "waitForAEConvergence trigger-request sent.");
    try {
      flashRequired = precaptureStartedCondition.awaitResult(aeTimeoutMs,
          TimeUnit.MILLISECONDS);
      Log2.info(logger, "mFlashRequired : " + flashRequired);
    } catch (TimeoutException e) {
      Log2.error(logger, "Wait AE converged timeout: ae state: " + aeState.get());
    }
    Log2.info(logger, "waitForAEConvergence X");
  }

  /**
   * Starts an AF trigger through the same repeating-then-one-shot pattern as the AE wait. When AE
   * is in FLASH_REQUIRED, the same one-shot request also carries an AE precapture START, and the
   * method then waits for AF and AE in turn, up to 10000 ms each, so up to 20 s in total.
   */
  protected void waitForAfConvergence(final CaptureSession.Session sessionHolder)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException {
    Log2.info(logger, "waitForAFConvergence E");
    AfTriggerTracker afTracker = new AfTriggerTracker();
    CaptureRequestBuilder builder = triggerBuilder.createBuilder(template);
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
        CaptureRequest.CONTROL_AF_TRIGGER_START);
    builder.addCallback(CaptureCallbacks.forResults(afTracker));
    applyBurstSettings(builder);

    CaptureRequestBuilder repeatingBuilder = triggerBuilder.createBuilder(template);
    repeatingBuilder.addCallback(CaptureCallbacks.forResults(afTracker));
    applyBurstSettings(repeatingBuilder);
    AePrecaptureTracker aeTracker = null;
    // The AE state is sampled once here; a later change does not add the AE trigger.
    if (isAePrecaptureState(aeState.get())) {
      Log2.info(logger, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
      aeTracker = new AePrecaptureTracker();
      builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
          CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
      builder.addCallback(
          CaptureCallbacks.forResults(
              aeTracker));
      repeatingBuilder.addCallback(
          CaptureCallbacks.forResults(
              aeTracker));
    }
    sessionHolder.submitRequests(Arrays.asList(repeatingBuilder.build()),
        CaptureSession.RepeatMode.REPEATING);
    sessionHolder.submitRequests(Arrays.asList(builder.build()),
        CaptureSession.RepeatMode.NON_REPEATING);
    Log2.info(logger, "waitForAFConvergence trigger-request sent.");
    try {
      // An AF timeout is only logged; the capture continues with whatever focus was reached.
      afTracker.awaitResultTimeout(afTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      Log2.error(logger, "Wait AF converged timeout: af state:" + afState.get());
    }
    // Runs only when the AE trigger was attached above. Its result overrides flashRequired, which
    // run2 then uses to decide whether to skip its own AE wait.
    if (aeTracker != null) {
      try {
        Log2.info(logger, "Wait AE converged after AF converged E");
        flashRequired = aeTracker.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
        Log2.info(logger, "Wait AE converged after AF converged X: mFlashRequired = "
            + flashRequired);
      } catch (TimeoutException e) {
        Log2.error(logger, "Wait AE converged after AF converged: timeout, ae state: "
            + aeState.get());
      }
    }
    Log2.info(logger, "waitForAFConvergence X");
  }
}
