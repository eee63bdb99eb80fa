/*
 * Runs one still capture that takes frames from a main and an auxiliary image stream and hands
 * them to a bokeh capture listener. run2 opens a session and, when needed, triggers AF and AE
 * precapture and waits on result trackers. It can lock AE with a repeating request, sends session
 * metadata through notifyResults, then calls captureAndDeliver, which submits one batch of burst
 * requests aimed at both readers and pulls the frames back in order. flashRequired is set during
 * the convergence waits and read while the burst is built. Afterwards the repeating request is
 * restored unless an error occurred, and the processor is closed before the state becomes STOPPED.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.os.Build.VERSION_CODES;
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
import app.bokeh.BokehCaptureListener;
import app.bokeh.ImageProcessor;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import camera.control.ExposureCompensationSupplier;
import events.CameraEvents;
import app.camera3.FeatureFlags;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.reader.ImageReaderWrapper;
import logging.Log2;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.ImageData;
import app.surface.PipelineFactory;
import app.camera.util.ImageSize;
import supplier.ValueSupplier;

/**
 * The command for taking picture.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
class UwFusionCaptureCommand implements CaptureCommand {
    private final Log2.LogTag logger = new Log2.LogTag("UWFusionInAppImgCmd");
    private final PipelineFactory mainImageReaders;
    private final PipelineFactory auxImageReaders;
    protected final ImageSize mainOutputConfig;
    protected final ImageSize auxOutputConfig;
    /**
     * Applies to each single acquire: every main frame and every aux frame may wait up to 3000 ms,
     * and a timeout ends the capture with an error.
     */
    private final long imageTimeoutMs = 3000;
    /**
     * The AE and AF limits only bound the convergence waits; when one expires it is logged and the
     * capture goes on.
     */
    private final long aeTimeoutMs = 10000;
    private final long afTimeoutMs = 10000;
    private final CaptureSession sessionProvider;
    protected final String mainCameraId;
    protected final CameraConfig cameraInfo;
    protected final String auxCameraId;
    protected final CameraConfig auxCameraInfo;
    protected final String mainPhysicalId;
    protected final CameraConfig auxPhysicalId;
    private final CaptureRequestBuilder.ImageReceiver requestTemplate;
    private final int templateType;
    private final int outputTarget;
    /**
     * Holds one template per burst frame; its size sets the burst length, the capacity of both
     * readers and the number of entries in evCompensations.
     */
    protected List<CaptureRequestBuilder.ImageReceiver> burstTemplates;
    /**
     * Gets one 0.0f per burst template in the constructor and is handed to the processor in
     * notifyResults; nothing in this class changes the entries after that.
     */
    protected final List<Float> evCompensations = new ArrayList<>();
    private final boolean needsAeConverge;
    private final boolean needsAfConverge;
    private final Setting<Integer> afStateSupplier;
    private final Setting<Integer> aeStateSupplier;
    private final Setting<Boolean> aeLockedSupplier;
    protected final Setting<Face[]> faces;
    private final Setting<Integer> isoSupplier;
    private final Setting<Integer> exposureTimeSupplier;
    private final ValueSupplier<Rect> cropRegion;
    private final ValueSupplier<Float> zoomRatio;
    private final Provider<CameraControl.SessionState> stateHolder;
    private final Setting<Boolean> fakeThumbnailAlways;
    protected final ExposureCompensationSupplier exposureCompensator;
    /**
     * When true, every burst request gets AE lock, run2 calls lockAe, and needsResetEv returns
     * false.
     */
    protected final boolean autoEvSupported;
    protected final int minEv;
    protected final int maxEv;
    protected final float evStep;
    /**
     * onAeConverged sets this to 1 on every run, so needsResetEv is false here unless a subclass
     * raises the count before the burst is built.
     */
    protected int aeConvergeCount = 1;
    /**
     * Built once from requestTemplate and used as the base for the AF and AE trigger and tracking
     * requests, so those run with auto control and continuous-picture AF.
     */
    private final CaptureRequestBuilder.ImageReceiver afTemplate;
    /**
     * Cleared at the start of run2 and written only by the AE precapture waits; when it is true,
     * run2 skips the separate AE wait and the burst requests turn ZSL off.
     */
    private boolean flashRequired = false;

    public UwFusionCaptureCommand(
            PipelineFactory mainImageReaders, PipelineFactory auxImageReaders,
            ImageSize mainOutputConfig, ImageSize auxOutputConfig,
            CaptureSession sessionProvider, String mainCameraId,
            CameraConfig cameraInfo, String auxCameraId, CameraConfig auxCameraInfo,
            String mainPhysicalId, CameraConfig auxPhysicalId,
            CaptureRequestBuilder.ImageReceiver requestTemplate, int templateType, int outputTarget,
            List<CaptureRequestBuilder.ImageReceiver> burstTemplates,
            boolean needsAeConverge, boolean needsAfConverge, boolean crEnabled,
            Setting<Boolean> fakeThumbnailAlways,
            Setting<Integer> afStateSupplier, Setting<Integer> aeStateSupplier,
            Setting<Face[]> faces, Setting<Integer> isoSupplier, Setting<Integer> exposureTimeSupplier,
            ValueSupplier<Rect> cropRegion, ValueSupplier<Float> zoomRatio,
            Setting<Boolean> aeLockedSupplier, OneCameraCaptureSetting captureSetting,
            Provider<CameraControl.SessionState> stateHolder) {
        this.mainImageReaders = mainImageReaders;
        this.auxImageReaders = auxImageReaders;
        this.mainOutputConfig = mainOutputConfig;
        this.auxOutputConfig = auxOutputConfig;
        this.sessionProvider = sessionProvider;
        this.mainCameraId = mainCameraId;
        this.cameraInfo = cameraInfo;
        this.auxCameraId = auxCameraId;
        this.auxCameraInfo = auxCameraInfo;
        this.mainPhysicalId = mainPhysicalId;
        this.auxPhysicalId = auxPhysicalId;
        this.requestTemplate = requestTemplate;
        this.templateType = templateType;
        this.outputTarget = outputTarget;
        this.burstTemplates = burstTemplates;
        // Keeps the EV list the same length as the burst, so three templates give [0.0, 0.0, 0.0].
        for (int i = 0; i < burstTemplates.size(); ++i) {
            evCompensations.add(0.0f);
        }
        this.needsAeConverge = needsAeConverge;
        // AF convergence runs only when the caller asks for it and the feature flag does not
        // disable it.
        this.needsAfConverge = needsAfConverge && !FeatureFlags.getInstance().getFlag("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");
        this.afStateSupplier = afStateSupplier;
        this.aeStateSupplier = aeStateSupplier;
        this.aeLockedSupplier = aeLockedSupplier;
        this.faces = faces;
        this.isoSupplier = isoSupplier;
        this.exposureTimeSupplier = exposureTimeSupplier;
        this.cropRegion = cropRegion;
        this.zoomRatio = zoomRatio;
        this.stateHolder = stateHolder;
        this.fakeThumbnailAlways = fakeThumbnailAlways;

        // Built once, from the camera config and the zoom ratio that the capture setting holds at
        // construction time.
        exposureCompensator = new ExposureCompensationSupplier(cameraInfo, captureSetting.getZoomRatio());

        autoEvSupported = FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.CAPTURE_AUTO_EV_SUPPORTED");
        Log2.info(logger, "CAPTURE_AUTO_EV_SUPPORTED = " + autoEvSupported);

        // The EV range and step are read once from the camera config and logged; the protected
        // fields leave them available to subclasses.
        minEv = cameraInfo.getMinExposureCompensation();
        maxEv = cameraInfo.getMaxAeCompensation();
        evStep = cameraInfo.getExposureCompensationStep();
        Log2.info(logger, "MIN_EXPOSURE_COMPENSATION = " + minEv
                + ", MAX_EXPOSURE_COMPENSATION = " + maxEv
                + ", EXPOSURE_COMPENSATION_STEP = " + evStep);

        afTemplate = applyPreCaptureDefaults(requestTemplate);
    }

    /**
     * Builds burstSize requests, each writing to both readers, and may append one reset-EV
     * request. It sends them as a single non-repeating batch and then takes back one main and one
     * aux frame per request. The exposure latch is released at one of three points: at once when
     * fake thumbnails are forced and the callback is not delayed, on the first request's exposure
     * callback, or on the last request's when delayed.
     */
    private void captureAndDeliver(CaptureSession.Session captureSession,
                                   ImageReaderWrapper mainImageReader, ImageReaderWrapper auxImageReader,
                                   Provider<Void> exposureLatch, ImageProcessor imageProcessor)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        boolean useFakeThumbnailAlways = isFakeThumbnailAlways();
        Log2.info(logger, "delayExposrueCallbackUntilAllCaptureDone: " + delayExposureCallback()
                + ", useFakeThumbnailAlways = " + useFakeThumbnailAlways);

        // Example: with delayExposureCallback false and fake thumbnails on, the latch is released
        // before any request is sent, and the first-request callback below is skipped.
        if (!delayExposureCallback() && useFakeThumbnailAlways) {
            exposureLatch.update(null);
        }

        int burstSize = burstTemplates.size();
        List<CaptureRequestHolder> burstRequests = new ArrayList<>(burstSize);
        // Set to false after the first pass, so the exposure-latch callback can go only on the
        // first burst request.
        boolean addExposureLatchCallback = true;
        List<com.google.common.util.concurrent.ListenableFuture> mResultFutures
                = new ArrayList<>(burstSize);

        for (int i = 0; i < burstSize; ++i) {
            CaptureRequestBuilder.ImageReceiver templateBuilder = i < burstTemplates.size()
                    ? burstTemplates.get(i) : burstTemplates.get(0);
            CaptureRequestBuilder builder = templateBuilder.createBuilder(outputTarget);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // ZSL is set to false when the flash is required or isZslEnabled returns false; since
            // that method returns false, every burst request here has ZSL off.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL,flashRequired ||!isZslEnabled() ? false : true);
            // Uses the same condition as the lockAe call in run2, so each burst request keeps the
            // exposure that AE had when it was locked.
            if (autoEvSupported || aeLockedSupplier.get()) {
                builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            /** For capturing, use highest quality edge filter */
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);

            /** For capturing, use highest quality noise filter */
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            // Runs after the quality defaults, so a subclass can override any of them for frame i.
            configureRequest(builder, i);
            if (addExposureLatchCallback) {
                addExposureLatchCallback = false;
                if (!delayExposureCallback() && !useFakeThumbnailAlways) {
                    builder.addCallback(CaptureCallbacks.forExposure(exposureLatch));
                }
            }
            // With a delayed callback the latch waits for the last request; a burst of 3 attaches
            // it at i == 2.
            if (delayExposureCallback() && i == burstTemplates.size() - 1) {
                builder.addCallback(CaptureCallbacks.forExposure(exposureLatch));
            }

            // Future i belongs to request i and is later paired with frame i when the frames go to
            // the processor.
            FutureCaptureCallback resultFuture = new FutureCaptureCallback();
            builder.addCallback(resultFuture);
            mResultFutures.add(resultFuture.getResultFuture());
            // Every request targets both readers, so each one is expected to produce one main and
            // one aux frame.
            builder.addStream(mainImageReader);
            builder.addStream(auxImageReader);
            burstRequests.add(builder.build());
        }
        Log2.info(logger, "burstRequest for image capture = " + burstRequests.size());

        // The reset-EV request goes after the burst in the same batch; it is not counted in
        // burstSize, so no frame is awaited for it.
        if (needsResetEv()) {
            CaptureRequestBuilder captureBuilder = requestTemplate.createBuilder(templateType);
            // When the template has more than one stream, its image streams are removed so this
            // request does not fill the readers.
            if (captureBuilder.getStreamCount() > 1) {
                captureBuilder.clearImageStreams();
            }
            configureResetRequest(captureBuilder, 0);
            if (aeLockedSupplier.get()) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            burstRequests.add(captureBuilder.build());
            Log2.info(logger, "burstRequest for reset ev = 1");
        }

        // The whole list is submitted in one call, so the burst and the optional reset request go
        // to the session together.
        captureSession.submitRequests(
                burstRequests,
                CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(logger, "submitRequest done: burstRequest = " + burstRequests.size());
        CameraEvents.record(21);

        // Frames are taken in submission order; a closed queue or a timeout on either reader stops
        // the loop, and the error reaches run2's catch.
        for (int i = 0; i < burstSize; ++i) {
            ImageFrame mainFrame;
            final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            try {
                // Acquired before the aux frame, so each main frame goes to the processor with
                // result future i.
                mainFrame = mainImageReader.acquireWithin(imageTimeoutMs, timeUnit);
                Log2.info(logger, "main ImageProxy get: " + mainFrame.getTimestamp()
                        + ", width = " + mainFrame.getWidth()
                        + ", height = " + mainFrame.getHeight()
                        + ", format = " + mainFrame.getFormat()
                        + ", cropRect = " + mainFrame.getCropRect().toString());
                if (i == 0) {
                    CameraEvents.record(25);
                }
                ((BokehCaptureListener) imageProcessor).addImageForRole(mainFrame, mResultFutures.get(i), CameraControl.CameraRole.MAIN);
                ImageFrame auxFrame = auxImageReader.acquireWithin(imageTimeoutMs, timeUnit);
                Log2.info(logger, "aux ImageProxy get: " + auxFrame.getTimestamp()
                        + ", width = " + auxFrame.getWidth()
                        + ", height = " + auxFrame.getHeight()
                        + ", format = " + auxFrame.getFormat()
                        + ", cropRect = " + auxFrame.getCropRect().toString());
                // Only the first aux frame is passed on; later aux frames are closed at once,
                // which frees their reader buffers. A burst of 3 gives the processor 3 main frames
                // and 1 aux frame.
                if (i == 0) {
                    ((BokehCaptureListener) imageProcessor).addImageForRole(auxFrame, mResultFutures.get(i), CameraControl.CameraRole.AUX);
                } else {
                    Log2.info(logger, "drop aux ImageProxy : " + auxFrame.getTimestamp());
                    auxFrame.close();
                }
            } catch (BufferQueue.BufferQueueClosedException e) {
                Log2.e(logger, "Get " + i + "st ImageProxy BufferQueueClosedException: " + e);
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                Log2.e(logger, "Get " + i + "st ImageProxy timeout: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.record(22);
    }

    /**
     * Treats inactive, converged and locked as converged. FLASH_REQUIRED counts as converged only
     * when the camera has no flash. Every other state, such as searching or precapture, returns
     * false and leads to waitForAeConvergence.
     */
    private boolean isAeConverged(Integer aeState) {
        boolean result;
        switch (aeState) {
            case CameraMetadata.CONTROL_AE_STATE_INACTIVE:
            case CameraMetadata.CONTROL_AE_STATE_CONVERGED:
            case CameraMetadata.CONTROL_AE_STATE_LOCKED:
                result = true;
                break;
            case CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED:
                result = !cameraInfo.hasFlash();
                break;
            default:
                result = false;
                break;
        }
        Log2.info(logger, "isAEConverged: " + result);
        return result;
    }

    /**
     * Checks an AF state: inactive, passive-focused and focused-locked return true, and in those
     * states run2 skips waitForAfConvergence.
     */
    private boolean isAeReady(Integer afState) {
        return afState == CameraMetadata.CONTROL_AF_STATE_INACTIVE
                || afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
                || afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
    }

    /**
     * Checked before the AF trigger is sent, to decide whether the AE precapture trigger rides on
     * the same request.
     */
    private boolean isAeFlashRequired(Integer aeState) {
        return aeState==CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED;
    }

    /**
     * Returns an ImageData made from the given template with auto control mode, continuous-picture
     * AF and both triggers set to idle, so repeating requests built from it send no new trigger.
     */
    private static CaptureRequestBuilder.ImageReceiver applyPreCaptureDefaults(CaptureRequestBuilder.ImageReceiver builder) {
        ImageData settings = new ImageData(builder);
        settings.setValue(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        settings.setValue(CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        settings.setValue(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        settings.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return settings;
    }

    /**
     * Restores the repeating request from requestTemplate, keeping AE lock when the user locked
     * it. Only when AE is not locked, a single AF cancel request follows to release the lock left
     * by an AF trigger. The repeating request is sent first, so the cancel is placed on top of it.
     */
    private void resetRepeating(CaptureSession.Session captureSession)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        CaptureRequestBuilder captureBuilder = requestTemplate.createBuilder(templateType);
        if (aeLockedSupplier.get()) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        }
        captureSession.submitRequests(
                Arrays.asList(captureBuilder.build()), CaptureSession.RepeatMode.REPEATING);
        if (!aeLockedSupplier.get()) {
            CaptureRequestBuilder resetAFBuilder = requestTemplate.createBuilder(templateType);
            resetAFBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.submitRequests(
                    Arrays.asList(resetAFBuilder.build()), CaptureSession.RepeatMode.NON_REPEATING);
        }
    }

    private boolean isZslEnabled() {
        // ZSL is not used for this capture.
        return false;
    }

    /**
     * Installs a repeating request with the tracker before sending the one-shot precapture
     * trigger, so the tracker keeps getting results after the trigger frame. The tracker's boolean
     * result becomes flashRequired; on timeout, flashRequired keeps its earlier value.
     */
    private void waitForAeConvergence(CaptureSession.Session captureSession)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logger, "waitForAEConvergence E");
        AePrecaptureTracker aePrecaptureTracker = new AePrecaptureTracker();

        CaptureRequestBuilder triggerRequest = afTemplate.createBuilder(templateType);
        triggerRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));

        CaptureRequestBuilder resultRequest = afTemplate.createBuilder(templateType);
        resultRequest.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));

        captureSession.submitRequests(
                Arrays.asList(resultRequest.build()),
                CaptureSession.RepeatMode.REPEATING
        );

        captureSession.submitRequests(
                Arrays.asList(triggerRequest.build()),
                CaptureSession.RepeatMode.NON_REPEATING);

        Log2.info(logger, "waitForAEConvergence trigger-request sent.");

        try {
            Log2.info(logger, "Wait AE converged E");
            // Blocks the calling thread for up to aeTimeoutMs.
            flashRequired = aePrecaptureTracker.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
            Log2.info(logger, "Wait AE converged X: mFlashRequired = " + flashRequired);
        } catch (TimeoutException e) {
            Log2.e(logger, "Wait AE converged timeout: ae state: " + aeStateSupplier.get());
        }

        Log2.info(logger, "waitForAEConvergence X");
    }

    /**
     * Uses the same pattern as waitForAeConvergence with an AF start trigger. When AE currently
     * reports flash required, the precapture trigger rides on the same one-shot request, and a
     * second tracker watches both requests. AF is then awaited first and AE after it, so the worst
     * case is about 20 s.
     */
    private void waitForAfConvergence(CaptureSession.Session captureSession)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logger, "waitForAFConvergence E");
        AfTriggerTracker afTriggerTracker = new AfTriggerTracker();

        CaptureRequestBuilder triggerRequest = afTemplate.createBuilder(templateType);
        triggerRequest.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.forResults(afTriggerTracker));

        CaptureRequestBuilder resultRequest = afTemplate.createBuilder(templateType);
        resultRequest.addCallback(CaptureCallbacks.forResults(afTriggerTracker));

        AePrecaptureTracker aePrecaptureTracker = null;

        // This decision uses the AE state at the moment of the call, before any trigger is sent.
        if (isAeFlashRequired(aeStateSupplier.get())) {
            Log2.info(logger, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
            aePrecaptureTracker = new AePrecaptureTracker();
            triggerRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            triggerRequest.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
            resultRequest.addCallback(CaptureCallbacks.forResults(aePrecaptureTracker));
        }

        // The repeating tracking request goes first, so results after the one-shot trigger still
        // reach the trackers.
        captureSession.submitRequests(
                Arrays.asList(resultRequest.build()), CaptureSession.RepeatMode.REPEATING);
        captureSession.submitRequests(
                Arrays.asList(triggerRequest.build()), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(logger, "waitForAFConvergence trigger-request sent.");

        try {
            // An AF timeout is only logged; the method then goes on to the AE wait or returns.
            afTriggerTracker.awaitResultTimeout(afTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.e(logger, "Wait AF converged timeout: af state:" + afStateSupplier.get());
        }

        // Not null only when the precapture trigger was added above, so the flash result is read
        // only in that case.
        if (aePrecaptureTracker != null) {
            try {
                Log2.info(logger, "Wait AE converged after AF converged E");
                flashRequired = aePrecaptureTracker.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.info(logger, "Wait AE converged after AF converged X: mFlashRequired = " + flashRequired);
            } catch (TimeoutException e) {
                Log2.e(logger, "Wait AE converged after AF converged: timeout, ae state: " + aeStateSupplier.get());
            }
        }

        Log2.info(logger, "waitForAFConvergence X");
    }

    /**
     * Moves the session state through STARTING, STARTED, CONVERGED, STOPPING and STOPPED. The
     * steps run in this order: AF, then AE, then AE lock, then metadata, then the burst. Any
     * exception is reported once through onCaptureError and then rethrown.
     */
    @Override
    public void run2(Provider<Void> exposureLatch, ImageProcessor imageProcessor)
            throws  CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logger, "run E");
        stateHolder.update(CameraControl.SessionState.STARTING);
        boolean errorOccured = false;
        try (CaptureSession.Session captureSession = sessionProvider.openSession()) {
            try {
                stateHolder.update(CameraControl.SessionState.STARTED);
                // Reset on every run, so a flash decision from an earlier capture does not affect
                // this one.
                flashRequired = false;
                // AF is handled first because its wait may also run the AE precapture and set
                // flashRequired, which then skips the AE wait below.
                if (needsAfConverge && !isAeReady(afStateSupplier.get())) {
                    waitForAfConvergence(captureSession);
                }

                Log2.info(logger, "mAEState: " + aeStateSupplier.get()
                        + ", mLockFocusState: " + aeLockedSupplier);

                // Example: AE reports FLASH_REQUIRED on a camera with a flash; the AF path adds
                // the precapture, its tracker returns true, and this separate AE wait is skipped.
                if (needsAeConverge && !isAeConverged(aeStateSupplier.get()) && !flashRequired) {
                    waitForAeConvergence(captureSession);
                }

                stateHolder.update(CameraControl.SessionState.CONVERGED);

                // Runs before the AE lock and the burst, so the reset count is what needsResetEv
                // sees in captureAndDeliver.
                onAeConverged();

                if (autoEvSupported || aeLockedSupplier.get()) {
                    lockAe(captureSession);
                }

                // The session metadata reaches the processor before onCaptureStart and before any
                // frame.
                notifyResults(imageProcessor);
                imageProcessor.onCaptureStart();

                int burstSize = burstTemplates.size();

                // Both readers are prepared for burstSize frames and closed by try-with-resources
                // after delivery, even when delivery throws.
                try (ImageReaderWrapper mainImageReader =
                             mainImageReaders.prepare(burstSize);
                     ImageReaderWrapper auxImageReader =
                             auxImageReaders.prepare(burstSize);
                ) {
                    captureAndDeliver(captureSession, mainImageReader, auxImageReader, exposureLatch, imageProcessor);
                }
            } catch (Exception e) {
                Log2.e(logger, "Exception before resetRepeating: " + Log.getStackTraceString(e));
                Log2.e(logger, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.e(logger, "Notify onCaptureError X");
                errorOccured = true;
                throw e;
            } finally {
                stateHolder.update(CameraControl.SessionState.STOPPING);
                // Once the capture command has finished, we want to resume the repeating
                // request with AF and AE mode set.
                // If error occured before, ignore resetRepeating.
                if (!errorOccured) {
                    try {
                        // Only CameraBurstException and IllegalStateException are caught here.
                        // Other failures from resetRepeating reach the outer catch, which reports
                        // them because errorOccured is still false.
                        resetRepeating(captureSession);
                    } catch (CameraBurstException | IllegalStateException e) {
                        Log2.e(logger, "Exception when resetRepeating: " + Log.getStackTraceString(e));
                        // Do not rethrow the exception, because if captureAndDeliver() thrown an
                        // exception, we want we not swap that with the exception thrown when calling
                        // repeating again.
                    }
                } else {
                    Log2.e(logger, "error occured before, ignore resetRepeating.");
                }
            }
        } catch (Exception e) {
            // The outer catch also covers a failure to open or close the session, which the inner
            // try never sees.
            if (!errorOccured) {
                Log2.e(logger, "Exception after resetRepeating: " + Log.getStackTraceString(e));
                Log2.e(logger, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.e(logger, "Notify onCaptureError X");
            }
            throw e;
        } finally {
            // The processor is closed first, and the state still becomes STOPPED if close throws.
            try {
                imageProcessor.close();
            } finally {
                stateHolder.update(CameraControl.SessionState.STOPPED);
                Log2.info(logger, "run X");
            }
        }
    }

    /**
     * A no-op by default; it is called once for each burst request with its index, after the
     * quality defaults.
     */
    protected void configureRequest(CaptureRequestBuilder builder,
                                    int i) {
    }

    /**
     * A no-op by default; it is called with index 0 only on the reset-EV request.
     */
    protected void configureResetRequest(CaptureRequestBuilder builder,
                                         int i) {
    }

    /**
     * Called last in notifyResults, so an entry put here replaces any earlier value under the same
     * key; the default adds one boolean entry.
     */
    protected void addCustomResultKeys(HashMap<Short, Object> resultHashMap) {
        resultHashMap.put((short) -506, false);
    }

    /**
     * With the default false, the exposure latch is tied to the first burst request or released
     * early for fake thumbnails.
     */
    protected boolean delayExposureCallback() {
        return false;
    }

    /**
     * Reads faces, ISO, exposure time, crop region and zoom ratio at call time, which is after
     * convergence and the AE lock. It sends them with the camera ids, configs, output sizes and
     * the EV list in one map through startSession.
     */
    protected void notifyResults(ImageProcessor imageProcessor) {
        HashMap<Short, Object> resultHashMap = new HashMap<>();
        resultHashMap.put((short) -255, 2);
        resultHashMap.put((short) -511, mainCameraId);
        resultHashMap.put((short) -510, cameraInfo);
        resultHashMap.put((short) -505, auxCameraId);
        resultHashMap.put((short) -504, auxCameraInfo);
        resultHashMap.put((short) -509, mainOutputConfig);
        resultHashMap.put((short) -503, mainPhysicalId);
        resultHashMap.put((short) -502, auxPhysicalId);
        resultHashMap.put((short) -508, auxOutputConfig);
        resultHashMap.put((short) -499,
                faces.get());
        resultHashMap.put((short) -495,
                isoSupplier.get());
        resultHashMap.put((short) -494,
                exposureTimeSupplier.get());
        resultHashMap.put((short) -498,
                cropRegion.get());
        resultHashMap.put((short) -497,
                zoomRatio.get());
        resultHashMap.put((short) -507,
                evCompensations);

        addCustomResultKeys(resultHashMap);
        imageProcessor.startSession(resultHashMap);
    }

    /**
     * Replaces the repeating request with an AE-locked copy of the template, so the exposure stays
     * fixed through the burst until resetRepeating replaces it again.
     */
    protected void lockAe(CaptureSession.Session captureSession)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logger, "lockAE E");
        // Set AE locked for all the same as request template.
        CaptureRequestBuilder captureBuilder = requestTemplate.createBuilder(templateType);
        captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        captureSession.submitRequests(
                Arrays.asList(captureBuilder.build()), CaptureSession.RepeatMode.REPEATING);
        Log2.info(logger, "lockAE X");
    }

    /**
     * With auto EV, no reset request is ever added; otherwise one is added only when
     * aeConvergeCount is above 1.
     */
    protected boolean needsResetEv() {
        if (autoEvSupported) {
            return false;
        }
        return aeConvergeCount > 1;
    }

    protected void onAeConverged() {
        Log2.info(logger, "onAEConverged");
        // Resets the count on every capture, so a reset-EV request is needed only if a subclass
        // raises it after this point.
        aeConvergeCount = 1;
    }

    /**
     * Read once at the start of captureAndDeliver and used for the whole burst.
     */
    protected boolean isFakeThumbnailAlways() {
        return fakeThumbnailAlways.get();
    }
}
