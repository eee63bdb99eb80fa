/*
 * Runs one multi-frame still capture over a main and an aux image stream, bracketing exposure
 * across the frames. run2 opens a session and may first wait for AF and then AE to settle.
 * onAeConverged then snapshots the exposure metadata to pick a scene type and build the EV list,
 * and publishSessionParams hands those values to the image processor. captureBurst then submits
 * one burst and feeds each main frame, plus only the first aux frame, to the processor. Bracketing
 * uses either AE exposure compensation with AE locked, when the auto-EV flag is on, or manual ISO,
 * boost and exposure time per frame with an extra frame appended to restore the base exposure.
 * Call order matters: onAeConverged resizes requestBuilders and fills evList, and
 * publishSessionParams fills the sensor ranges, before any burst request is built.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Range;

import com.arcsoft.common.SceneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.ImageSize;
import app.bokeh.BokehCaptureListener;
import app.bokeh.ImageProcessor;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.frame.CameraBurstException;
import app.frame.ImageFrame;
import app.surface.PipelineFactory;
import app.tuning.TuningController2;
import camera.control.ExposureCompensationSupplier;
import logging.Log2;
import events.CameraEvents;
import app.reader.ImageReaderWrapper;
import supplier.ValueSupplier;
import observable.BooleanValueProvider;
import app.common.BufferQueue;
import app.util.Provider;
import observable.Setting;
import app.session.CaptureCallbacks;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import app.session.ImageData;

@TargetApi(21)
class EvBracketCaptureTask implements CaptureCommand {
    private final Log2.LogTag logTag = new Log2.LogTag("MCMFBoInAppImgCmd");
    /**
     * The constructor fixes these timeouts: 3000 ms for each frame acquisition and 10000 ms each
     * for the AE and AF waits; timeouts on the waits are only logged.
     */
    private final long aeTimeoutMs;
    private final long frameTimeoutMs;
    private final long afTimeoutMs;
    private final boolean waitAeBeforeCapture;
    private final boolean triggerAfBeforeCapture;
    private final ImageSize mainSurface;
    private final ImageSize auxSurface;
    private final Provider<CameraControl.SessionState> stateCallback;
    private final CaptureSession cameraDevice;
    private final String cameraId;
    private final int templateId;
    private final ValueSupplier<Rect> cropRegionSupplier;
    private final ValueSupplier<MeteringRectangle[]> aeRegionsSupplier;
    private final ValueSupplier<MeteringRectangle[]> awbRegionsSupplier;
    private final ValueSupplier<MeteringRectangle[]> afRegionsSupplier;
    private final ValueSupplier<Integer> rearSupplier;
    private final ValueSupplier<Integer> frontSupplier;
    private final ValueSupplier<Integer> flashModeSupplier;
    private final ValueSupplier<Integer> sceneModeSupplier;
    private final ValueSupplier<Integer> afModeSupplier;
    private final boolean iqTuningByLux;
    private final Setting<Integer> afStateSupplier;
    private final Setting<Integer> aeStateSupplier;
    private final Setting<Integer> isoSupplier;
    private final Setting<Integer> postRawBoostSupplier;
    private final Setting<Long> exposureTimeSupplier;
    private final Setting<Float> luxSupplier;
    private final Setting<Boolean> hdrSceneSupplier;
    private final Setting<Face[]> facesSupplier;
    private final Setting<Boolean> useFakeThumbnailSupplier;
    private final Setting<Integer> luxIndexSupplier;
    private final ImageReceiver requestBuilderFactory;
    private final ImageReceiver triggerRequestBuilder;
    private final CameraConfig cameraCharacteristics;
    private final PipelineFactory mainImageFactory;
    private final PipelineFactory auxImageFactory;
    private final int targetId;
    private final ExposureCompensationSupplier exposureCompensationReader;
    /**
     * Chooses the bracketing path everywhere: true uses AE exposure compensation with AE locked,
     * false uses manual sensor values per frame plus an optional reset frame.
     */
    protected final boolean evSupported;
    protected final int minExposureCompensation;
    protected final int maxExposureCompensation;
    protected final float exposureCompensationStep;
    private SceneType sceneType;
    /**
     * Starts as the caller's list and is replaced in onAeConverged by one entry per EV list item,
     * all the same first builder; its original size decides how many leading 0 EV entries are
     * prepended.
     */
    private List<ImageReceiver> requestBuilders;
    /**
     * Null until onAeConverged runs; holds one EV offset per burst frame, indexed the same way as
     * requestBuilders.
     */
    private List<Float> evList;
    /**
     * Set by the AE precapture trackers; run2 skips its own AE wait when the AF wait already set
     * it, and burst requests turn ZSL off while it is true.
     */
    private boolean flashRequired;
    /**
     * Base exposure snapshot taken in onAeConverged; the manual bracket frames and the reset frame
     * are derived from these values.
     */
    private int currentIso;
    private int currentPostRawIsoBoost;
    private int currentEffectiveIso;
    private long currentExpTime;
    private float currentLux;
    private int currentExposureCompensation;
    private float currentEv;
    /**
     * These ranges stay null until publishSessionParams reads them from the camera
     * characteristics, so the manual bracket path must not run before that call.
     */
    private Range<Long> expTimeRange;
    private Range<Integer> isoRange;
    private Range<Integer> sensitivityRange;
    /**
     * Both limits stay -1 until onAeConverged loads them from the tuning controller.
     */
    private int maxPostRawBoost;
    private long maxExposureTimeLimit;

    public EvBracketCaptureTask(
            PipelineFactory main, PipelineFactory aux,
            ImageSize mainSurface, ImageSize auxSurface,
            CaptureSession camera, String cameraId, CameraConfig camera2Characteristics,
            ImageReceiver requestBuilderFactory, int templateId, int targetId,
            List<ImageReceiver> requestBuilders,
            boolean waitAeBeforeCapture, boolean triggerAfBeforeCapture, boolean useZslDisabled,
            Setting<Boolean> useFakeThumbnailSupplier,
            Setting<Integer> afStateSupplier, Setting<Integer> aeStateSupplier,
            Setting<Integer> isoSupplier, Setting<Integer> postRawBoostSupplier, Setting<Long> exposureTimeSupplier,
            Setting<Float> luxSupplier, Setting<Face[]> facesSupplier, Setting<Boolean> hdrSceneSupplier,
            ValueSupplier<Rect> cropRegionSupplier, ValueSupplier<Integer> afModeSupplier,
            ValueSupplier<MeteringRectangle[]> aeRegionsSupplier, ValueSupplier<MeteringRectangle[]> awbRegionsSupplier, ValueSupplier<MeteringRectangle[]> afRegionsSupplier,
            OneCameraCaptureSetting captureSetting,
            Provider<CameraControl.SessionState> stateCallback) {
        this.frameTimeoutMs=3000L;
        this.aeTimeoutMs=10000L;
        this.afTimeoutMs=10000L;
        flashRequired = false;
        currentIso = 0;
        // In Camera2 units a post-RAW boost of 100 means 1x, so the effective ISO equals the raw
        // ISO until real metadata is read.
        currentPostRawIsoBoost = 100;
        currentEffectiveIso = 0;
        currentExpTime = 0;
        currentLux = 0f;
        currentExposureCompensation = 0;
        currentEv = 0f;
        expTimeRange = null;
        isoRange = null;
        sensitivityRange = null;
        maxPostRawBoost = -1;
        maxExposureTimeLimit = -1L;
        mainImageFactory = main;
        auxImageFactory = aux;
        this.mainSurface = mainSurface;
        this.auxSurface = auxSurface;
        this.cameraDevice = camera;
        this.cameraId = cameraId;
        cameraCharacteristics = camera2Characteristics;
        this.isoSupplier = isoSupplier;
        this.postRawBoostSupplier = postRawBoostSupplier;
        this.exposureTimeSupplier = exposureTimeSupplier;
        this.luxSupplier = luxSupplier;
        this.requestBuilderFactory = requestBuilderFactory;
        this.templateId = templateId;
        this.targetId = targetId;
        this.requestBuilders = requestBuilders;
        this.waitAeBeforeCapture = waitAeBeforeCapture;
        // AF is triggered before capture only when the caller asks for it and the feature flag
        // does not disable it.
        this.triggerAfBeforeCapture = triggerAfBeforeCapture && !FeatureFlags.getInstance().isDisabled("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");
        this.useFakeThumbnailSupplier = useFakeThumbnailSupplier;
        this.afStateSupplier = afStateSupplier;
        this.aeStateSupplier = aeStateSupplier;
        this.facesSupplier = facesSupplier;
        this.hdrSceneSupplier = hdrSceneSupplier;
        this.cropRegionSupplier = cropRegionSupplier;
        this.afModeSupplier = afModeSupplier;
        this.aeRegionsSupplier = aeRegionsSupplier;
        this.awbRegionsSupplier = awbRegionsSupplier;
        this.afRegionsSupplier = afRegionsSupplier;
        this.rearSupplier = captureSetting.getBeautyLevelSetting();
        this.frontSupplier = captureSetting.getBeautyFrontLevelSetting();
        this.flashModeSupplier = captureSetting.getBlurLevelSetting();
        this.sceneModeSupplier = captureSetting.getBlurEffectIdSetting();
        this.exposureCompensationReader = new ExposureCompensationSupplier(camera2Characteristics, captureSetting.getZoomRatio());
        evSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.CAPTURE_AUTO_EV_SUPPORTED");
        Log2.info(logTag, "CAPTURE_AUTO_EV_SUPPORTED = " + evSupported);
        // Compensation limits are in step units; multiplying an index by the step gives EV, e.g.
        // index 2 at a 0.5 step is 1.0 EV.
        this.minExposureCompensation = camera2Characteristics.getMinExposureCompensation();
        this.maxExposureCompensation = camera2Characteristics.getMaxAeCompensation();
        this.exposureCompensationStep = camera2Characteristics.getExposureCompensationStep();
        Log2.info(logTag, "MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + ", EXPOSURE_COMPENSATION_STEP = " + exposureCompensationStep);
        this.stateCallback = stateCallback;
        // Built once and shared by both waits; each wait makes a repeating copy and a one-shot
        // copy from it.
        triggerRequestBuilder = buildAfAeBaseRequest(requestBuilderFactory);
        iqTuningByLux = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logTag, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);
        // The lux index comes from the capture setting only in lux-tuning mode; otherwise a fixed
        // 0 provider is used, and onAeConverged judges night scenes by effective ISO instead.
        luxIndexSupplier = iqTuningByLux ? captureSetting.getRawHdrSetting() : new BooleanValueProvider<>(0);
    }

    /**
     * Applies frame index's EV offset to builder; an index past the list logs an error and uses 0,
     * though after onAeConverged the lists are the same length, so captureBurst stays in range.
     */
    private void addExtraParamsForCapture(CaptureRequestBuilder builder, int index) {
        float ev_adjust;

        if (index >= evList.size()) {
            Log2.error(logTag, "index overflow: " + index + ", mMcMfCaptureEVList.size(): " + evList.size());
            ev_adjust = 0f;
        } else {
            ev_adjust = evList.get(index);
        }

        // Compensation path: the offset is added to the current EV and turned into an index, e.g.
        // current EV 1.0, offset -2.0, step 0.5 gives round(-1.0 / 0.5) = -2.
        if (evSupported) {
            float ev_adjust_final = currentEv + ev_adjust;
            // This rounds to the nearest step. With a step of 0.5 and a final EV of 0.75, the
            // result is 2. Nothing here clamps the value; only the list adjustment in
            // onAeConverged bounds it.
            int exposure_compensation_final = Math.round(ev_adjust_final / exposureCompensationStep);
            Log2.info(logTag, "addExtraParamsForCapture { index = " + index + ", mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv + ", ev_adjust = " + ev_adjust + ", ev_adjust_final = " + ev_adjust_final + ", exposure_compensation_final = " + exposure_compensation_final + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            //first capture with default param, other capture with final sensor restore ISO and exptime
            {
                // Frame 0 keeps the builder's auto exposure; every later frame is switched to
                // fully manual exposure, even when its offset is 0.
                if (index == 0) {
                    Log2.info(logTag, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", mCurrentExpTime = " + currentExpTime + ", index = " + index + ", ev_adjust = " + ev_adjust + " }");
                    Log2.info(logTag, "capture " + index + "th image with default params { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", mCurrentExpTime = " + currentExpTime + " }");
                } else {
                    Log2.info(logTag, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", mCurrentExpTime = " + currentExpTime + ", index = " + index + ", ev_adjust = " + ev_adjust + " }");
                    // EVInfoUtils derives the frame's ISO, boost and exposure time from the base
                    // snapshot and the EV offset, given the sensor ranges and the tuning limits;
                    // the ranges must already be filled by publishSessionParams.
                    EVInfo evi = EVInfoUtils.configureManualEVForCapture(ev_adjust, new EVInfo(currentIso, currentPostRawIsoBoost, currentExpTime), isoRange, sensitivityRange, maxPostRawBoost, expTimeRange, maxExposureTimeLimit);
                    Log2.info(logTag, "capture " + index + "th image with EVInfo { " + evi.toString() + " }");
                    // Turning off 3A while keeping its state, with AE and flash off, makes the
                    // sensor values below take effect directly for this frame.
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, evi.iso);
                    builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, evi.postRawSensitivityBoost);
                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, evi.exposureTime);
                }
            }
        }

        // Streams are cleared here because captureBurst adds exactly the main and aux streams
        // after this call.
        builder.clearImageStreams();
        builder.commit();
    }

    /**
     * Builds one request per requestBuilders entry, submits all of them as one non-repeating
     * burst, then acquires frames in request order and hands them to the processor.
     */
    private void captureBurst(CaptureSession.Session session, ImageReaderWrapper mainImages, ImageReaderWrapper auxImages, Provider<Void> thumbnailCaptured, ImageProcessor imageProcessor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        final boolean useFakeThumbnailAlways = useFakeThumbnailSupplier.get();
        Log2.info(logTag, "useFakeThumbnailAlways = " + useFakeThumbnailAlways);
        // A fake thumbnail is signalled at once; otherwise the signal comes from the first frame's
        // exposure callback.
        if (useFakeThumbnailAlways) {
            thumbnailCaptured.update(null);
        }
        boolean isFirstFrame = true;
        final int requestCount = requestBuilders.size();
        final List<CaptureRequestHolder> burstRequest = new ArrayList<>(requestCount);
        // Listeners for every frame requested.
        final List<com.google.common.util.concurrent.ListenableFuture> futures = new ArrayList<>(requestCount);
        for (int i = 0; i < requestCount; i++) {
            CaptureRequestBuilder builder = requestBuilders.get(i).createBuilder(targetId);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // ZSL is requested off whenever the AE wait reported that flash is required.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, !flashRequired && isZslEnabled());
            if (evSupported) {
                // lock AE during MF capture, for every capture request.
                builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }

            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);

            addExtraParamsForCapture(builder, i);

            if (isFirstFrame) {
                if (!useFakeThumbnailAlways) {
                    builder.addCallback(CaptureCallbacks.forExposure(thumbnailCaptured));
                }
                isFirstFrame = false;
            }

            // Each frame's result future goes to the processor with that frame's images, so the
            // processor can pair the capture result with the pixels.
            FutureCaptureCallback callback = new FutureCaptureCallback();
            builder.addCallback(callback);
            futures.add(callback.getResultFuture());

            builder.addStream(mainImages);
            builder.addStream(auxImages);

            burstRequest.add(builder.build());
        }
        Log2.info(logTag, "burstRequest for image capture = " + burstRequest.size());
        // The reset frame is appended after the burst and is not counted in requestCount, so the
        // frame loop never waits for its images; e.g. a manual list [0, -2, 2] gives three frames
        // plus one reset.
        if (needsEvResetFrame()) {
            CaptureRequestBuilder originalFrameBuilder = requestBuilderFactory.createBuilder(templateId);
            // A template builder with one stream keeps it; only builders with more than one stream
            // are stripped.
            if (originalFrameBuilder.getStreamCount() > 1) {
                originalFrameBuilder.clearImageStreams();
            }
            addResetEvParams(originalFrameBuilder, 0);
            burstRequest.add(originalFrameBuilder.build());
            Log2.info(logTag, "burstRequest for reset ev = 1");
        }

        session.submitRequests(burstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(logTag, "submitRequest done: burstRequest = " + burstRequest.size());

        CameraEvents.record(21);
        // For each frame the main image is taken before the aux image, each blocking up to
        // frameTimeoutMs; a timeout or closed queue is rethrown as RuntimeException, which run2
        // reports through onCaptureError.
        for (int frame = 0; frame < requestCount; frame++) {
            try {
                // imageProcessor must be a BokehCaptureListener; otherwise the cast below throws
                // ClassCastException.
                ImageFrame mainImage = mainImages.acquireWithin(frameTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.info(logTag, "main ImageProxy get: " + mainImage.getTimestamp() + ", width = " + mainImage.getWidth() + ", height = " + mainImage.getHeight() + ", format = " + mainImage.getFormat() + ", cropRect = " + mainImage.getCropRect().toString());
                if (frame == 0) {
                    CameraEvents.record(25);
                }
                ((BokehCaptureListener) imageProcessor).addImageForRole(mainImage, futures.get(frame), CameraControl.CameraRole.MAIN);

                ImageFrame auxImage = auxImages.acquireWithin(frameTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.info(logTag, "aux ImageProxy get: " + auxImage.getTimestamp() + ", width = " + auxImage.getWidth() + ", height = " + auxImage.getHeight() + ", format = " + auxImage.getFormat() + ", cropRect = " + auxImage.getCropRect().toString());

                if (frame == 0) {//only keep first aux frame
                    ((BokehCaptureListener) imageProcessor).addImageForRole(auxImage, futures.get(frame), CameraControl.CameraRole.AUX);
                } else {
                    // Later aux frames are still acquired so each frame's pair is taken off both
                    // readers in step, then closed.
                    Log2.info(logTag, "drop aux ImageProxy : " + auxImage.getTimestamp());
                    auxImage.close();
                }
            } catch (BufferQueue.BufferQueueClosedException e) {
                Log2.error(logTag, "Get " + frame + "st ImageProxy BufferQueueClosedException: " + e);
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                Log2.error(logTag, "Get " + frame + "st ImageProxy timeout: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.record(22);
    }

    /**
     * Must run after onAeConverged: it reads evList, sceneType, effective ISO and lux, and evList
     * is still null before that call.
     */
    private void publishSessionParams(ImageProcessor imageProcessor) {
        // Session parameters keyed by the processor's tag ids.
        HashMap<Short, Object> params = new HashMap<>();
        // Value is one more than the EV list length, e.g. 4 for a three-entry list.
        params.put((short) -255, evList.size() + 1);
        params.put((short) -504, currentEffectiveIso);
        params.put((short) -496, currentLux);
        params.put((short) -511, facesSupplier.get());
        params.put((short) -510, cropRegionSupplier.get());
        params.put((short) -509, cameraId);
        params.put((short) -508, cameraCharacteristics);
        params.put((short) -507, sceneModeSupplier.get());
        params.put((short) -506, flashModeSupplier.get());
        // The level from the front-facing setting is used for a front camera, the rear setting
        // otherwise.
        params.put((short) -505, (cameraCharacteristics.getFacing() == CameraControl.CameraFacing.FRONT) ? frontSupplier.get() : rearSupplier.get());
        params.put((short) -503, sceneType);
        params.put((short) -502, afModeSupplier.get());
        params.put((short) -501, mainSurface);
        params.put((short) -500, auxSurface);
        params.put((short) -499, aeRegionsSupplier.get());
        params.put((short) -498, awbRegionsSupplier.get());
        params.put((short) -497, evList);
        imageProcessor.startSession(params);
        // These ranges are loaded after startSession and are needed by the manual path in
        // addExtraParamsForCapture; both ISO range fields come from the same call.
        expTimeRange = cameraCharacteristics.getExposureTimeRangeNs();
        isoRange = cameraCharacteristics.getSensitivityRange();
        sensitivityRange = cameraCharacteristics.getSensitivityRange();
    }

    /**
     * INACTIVE, CONVERGED and LOCKED count as converged; any other state, such as searching or
     * precapture, does not.
     */
    private boolean isAeConverged(Integer aeState) {
        boolean converged = true;
        // Switching on the Integer unboxes it, so a null state throws NullPointerException.
        // FLASH_REQUIRED counts as converged only on a device without a flash unit.
        switch (aeState) {
            case CaptureRequest.CONTROL_AE_STATE_INACTIVE:
            case CaptureRequest.CONTROL_AE_STATE_CONVERGED:
            case CaptureRequest.CONTROL_AE_STATE_LOCKED:
                break;
            case CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED:
                converged = !cameraCharacteristics.hasFlash();
                break;
            default:
                converged = false;
                break;
        }
        Log2.info(logTag, "isAEConverged: " + converged);
        return converged;
    }

    /**
     * run2 passes the AF state here; inactive, passively focused or focused-locked counts as ready
     * and skips the AF trigger. The == comparison unboxes, so a null state throws
     * NullPointerException.
     */
    private boolean isAeStateReady(Integer aeState) {
        return aeState == CaptureRequest.CONTROL_AF_STATE_INACTIVE || aeState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED
                || aeState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED;
    }

    /**
     * Used by waitForAfConvergence to decide whether to start an AE precapture together with the
     * AF trigger.
     */
    private boolean isAeFlashRequired(Integer aeState) {
        return aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED;
    }

    /**
     * True only on the manual path with a nonempty list whose last offset is nonzero, e.g. [0, -2,
     * 2] gives true, [0, -2, 0] gives false.
     */
    private boolean needsEvResetFrame() {
        return !evSupported && evList.size() > 0 && evList.get(evList.size() - 1) != 0.0f;
    }

    /**
     * Sets auto control mode and continuous-picture AF with both triggers idle, so the repeating
     * copies never re-trigger; only the one-shot copy sets a trigger to START.
     */
    private static ImageReceiver buildAfAeBaseRequest(ImageReceiver requestBuilderFactory) {
        ImageData triggerRequestBuilder = new ImageData(requestBuilderFactory);
        triggerRequestBuilder.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        triggerRequestBuilder.setValue(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        triggerRequestBuilder.setValue(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        triggerRequestBuilder.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return triggerRequestBuilder;
    }

    /**
     * Puts the template's plain repeating request back, which drops the AE lock set by lockAe,
     * then cancels any AF trigger started by waitForAfConvergence.
     */
    private void resetRepeating(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        // Restore the repeating request and cancel the AF trigger.
        session.submitRequests(Arrays.asList(requestBuilderFactory.createBuilder(templateId).build()), CaptureSession.RepeatMode.REPEATING);
        CaptureRequestBuilder afTriggerBuilder = requestBuilderFactory.createBuilder(templateId);
        afTriggerBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        session.submitRequests(Arrays.asList(afTriggerBuilder.build()), CaptureSession.RepeatMode.NON_REPEATING);
    }

    private boolean isZslEnabled() {
        return false;
    }

    /**
     * The repeating request carrying the tracker goes first so the tracker sees results before and
     * after the one-shot precapture trigger. It stays active until lockAe or resetRepeating
     * replaces it.
     */
    private void waitForAeConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logTag, "waitForAEConvergence E");
        final AePrecaptureTracker callback = new AePrecaptureTracker();
        final CaptureRequestBuilder triggerRequest = triggerRequestBuilder.createBuilder(templateId);
        triggerRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.forResults(callback));

        final CaptureRequestBuilder repeatRequest = triggerRequestBuilder.createBuilder(templateId);
        repeatRequest.addCallback(CaptureCallbacks.forResults(callback));

        session.submitRequests(Arrays.asList(repeatRequest.build()), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(triggerRequest.build()), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(logTag, "waitForAEConvergence trigger-request sent.");

        try {
            // On timeout flashRequired keeps its previous value, which run2 reset to false or the
            // AF wait set.
            flashRequired = callback.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.error(logTag, "Wait AE converged timeout: ae state: " + aeStateSupplier.get());
        }
        Log2.info(logTag, "waitForAEConvergence X");
    }

    /**
     * Sends an AF trigger and waits for the AF tracker; if AE currently reports FLASH_REQUIRED,
     * the same trigger request also starts AE precapture, tracked separately.
     */
    private void waitForAfConvergence(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logTag, "waitForAFConvergence E");
        final AfTriggerTracker callback = new AfTriggerTracker();
        final CaptureRequestBuilder triggerRequest = triggerRequestBuilder.createBuilder(templateId);
        triggerRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.forResults(callback));

        AePrecaptureTracker aeStartTracker = null;
        final CaptureRequestBuilder repeatRequest = triggerRequestBuilder.createBuilder(templateId);
        repeatRequest.addCallback(CaptureCallbacks.forResults(callback));
        if (isAeFlashRequired(aeStateSupplier.get())) {
            Log2.info(logTag, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
            aeStartTracker = new AePrecaptureTracker();
            triggerRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            triggerRequest.addCallback(CaptureCallbacks.forResults(aeStartTracker));
            repeatRequest.addCallback(CaptureCallbacks.forResults(aeStartTracker));
        }

        session.submitRequests(Arrays.asList(repeatRequest.build()), CaptureSession.RepeatMode.REPEATING);
        session.submitRequests(Arrays.asList(triggerRequest.build()), CaptureSession.RepeatMode.NON_REPEATING);
        Log2.info(logTag, "waitForAFConvergence trigger-request sent.");

        try {
            callback.awaitResultTimeout(afTimeoutMs,TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log2.error(logTag, "Wait AF converged timeout: af state:" + afStateSupplier.get());
        }
        // The AE result is awaited only after the AF wait ends, and it updates flashRequired so
        // run2 can skip its own AE wait.
        if (aeStartTracker != null) {
            try {
                Log2.info(logTag, "Wait AE converged after AF converged E");
                flashRequired = aeStartTracker.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.info(logTag, "Wait AE converged after AF converged X: mFlashRequired = " + flashRequired);
            } catch (TimeoutException e) {
                Log2.error(logTag, "Wait AE converged after AF converged: timeout, ae state: " + aeStateSupplier.get());
            }
        }

        Log2.info(logTag, "waitForAFConvergence X");
    }

    /**
     * Drives the whole capture: open session, converge 3A, snapshot exposure and build the EV
     * list, publish parameters, run the burst, then restore the repeating request. Errors are
     * reported to the processor once, rethrown, and the processor is always closed.
     */
    @Override
    public void run2(Provider<Void> thumbnailCaptured, ImageProcessor imageProcessor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logTag, "run E");
        stateCallback.update(CameraControl.SessionState.STARTING);
        boolean notifyOnCaptureError = false;
        try (CaptureSession.Session session = cameraDevice.openSession()) {
            try {
                stateCallback.update(CameraControl.SessionState.STARTED);
                flashRequired = false;
                // AF runs first because it may start AE precapture and set flashRequired, which
                // then suppresses the separate AE wait below.
                if (triggerAfBeforeCapture && !isAeStateReady(afStateSupplier.get())) waitForAfConvergence(session);
                Log2.info(logTag, "mAEState: " + aeStateSupplier.get());
                if (waitAeBeforeCapture && !isAeConverged(aeStateSupplier.get()) && !flashRequired) {
                    waitForAeConvergence(session);
                }
                stateCallback.update(CameraControl.SessionState.CONVERGED);
                // Must precede the burstSize read, since it resizes requestBuilders; e.g. one
                // builder and two tuning offsets give a burst of 3, and the readers are sized for
                // 3.
                onAeConverged();
                // On the compensation path AE is locked through the repeating request before the
                // burst, and every burst request also sets the lock.
                if (evSupported) lockAe(session);

                final int burstSize = requestBuilders.size();

                publishSessionParams(imageProcessor);
                imageProcessor.onCaptureStart();
                // Both readers are closed when the burst finishes or fails, before the finally
                // block restores the repeating request.
                try (ImageReaderWrapper mainImages = mainImageFactory.start(burstSize);
                     ImageReaderWrapper auxImages = auxImageFactory.start(burstSize)) {
                    captureBurst(session, mainImages, auxImages, thumbnailCaptured, imageProcessor);
                }
            } catch (Exception ex) {
                // The flag set below makes the outer catch skip a second onCaptureError and makes
                // the finally block skip resetRepeating after a failure.
                Log2.error(logTag, "Exception before resetRepeating: " + Log.getStackTraceString(ex));
                Log2.error(logTag, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.error(logTag, "Notify onCaptureError X");
                notifyOnCaptureError = true;
                throw ex;
            } finally {
                // Runs on both success and failure, before the session itself is closed.
                stateCallback.update(CameraControl.SessionState.STOPPING);
                if (notifyOnCaptureError) {
                    Log2.error(logTag, "error occured before, ignore resetRepeating.");
                } else {
                    // Only CameraBurstException and IllegalStateException are swallowed here; any
                    // other exception reaches the outer catch, which then calls onCaptureError
                    // because the flag is still false.
                    try {
                        resetRepeating(session);
                    } catch (CameraBurstException | IllegalStateException ex) {
                        Log2.error(logTag, "Exception when resetRepeating: " + Log.getStackTraceString(ex));
                    }
                }
            }
        } catch (Exception ex) {
            // Covers failures raised after the inner block, such as opening the session or
            // resetRepeating, so the processor hears about each run's failure only once.
            if (!notifyOnCaptureError) {
                Log2.error(logTag, "Exception after resetRepeating: " + Log.getStackTraceString(ex));
                Log2.error(logTag, "Notify onCaptureError E");
                imageProcessor.onCaptureError();
                Log2.error(logTag, "Notify onCaptureError X");
            }
            throw ex;
        } finally {
            // The processor is closed on every path, and STOPPED is reported even if close throws.
            try {
                imageProcessor.close();
            } finally {
                stateCallback.update(CameraControl.SessionState.STOPPED);
                Log2.info(logTag, "run X");
            }
        }
    }

    /**
     * Does nothing on the compensation path; otherwise it restores the base ISO, boost and
     * exposure time from onAeConverged in manual mode. index is only logged.
     */
    protected void addResetEvParams(CaptureRequestBuilder builder, int index) {
        if (!evSupported) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, currentPostRawIsoBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExpTime);
            Log2.info(logTag, "addParamsForResetEV { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", mCurrentExpTime = " + currentExpTime + ", index = " + index + " }");
        }
    }

    /**
     * Replaces the repeating request with a template copy that locks AE, so exposure stays fixed
     * while the compensated burst runs.
     */
    protected void lockAe(CaptureSession.Session session) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.info(logTag, "lockAE E");
        CaptureRequestBuilder originalFrameBuilder = requestBuilderFactory.createBuilder(templateId);
        originalFrameBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        session.submitRequests(Arrays.asList(originalFrameBuilder.build()), CaptureSession.RepeatMode.REPEATING);
        Log2.info(logTag, "lockAE X");
    }

    /**
     * Snapshots the current exposure metadata, picks the scene type, builds the EV list with
     * leading zero entries, clamps it on the compensation path, loads tuning limits, and resizes
     * requestBuilders to match the list.
     */
    protected void onAeConverged() {
        Log2.info(logTag, "onAEConverged");

        currentIso = isoSupplier.get();
        // -1 from the ISO supplier means no capture result has been seen yet, so the capture is
        // aborted.
        if (currentIso == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        currentPostRawIsoBoost = postRawBoostSupplier.get();
        // Boost is in hundredths, e.g. ISO 800 with boost 200 gives an effective ISO of 1600.
        currentEffectiveIso = (int) (currentIso * currentPostRawIsoBoost / 100.0f);
        currentExpTime = exposureTimeSupplier.get();
        currentLux = luxSupplier.get();

        sceneType = SceneType.SCENE_NORMAL;
        // Unless the portrait-scene flag disables this, an HDR scene wins; otherwise a nonzero lux
        // index (lux mode) or effective ISO at or above the tuning maximum selects night.
        if (!FeatureFlags.getInstance().isDisabled("com.hmdglobal.camera.DISABLE_PORTRAIT_SCENE")) {
            if (hdrSceneSupplier.get()) sceneType = SceneType.SCENE_HDR;
            else if (iqTuningByLux ? luxIndexSupplier.get() != 0 : currentEffectiveIso >= TuningController2.getInstance().getMax(cameraId, cameraCharacteristics.getSensorType())) {
                sceneType = SceneType.SCENE_NIGHT;
            }
        }
        Log2.info(logTag, "mSceneType = " + sceneType);

        List<CameraControl.PhotoRequest.ExposureCompensation> ev_table = iqTuningByLux ? TuningController2.getInstance().getTuningList(cameraId, cameraCharacteristics.getSensorType(), currentLux, sceneType)
                : TuningController2.getInstance().getParamList(cameraId, cameraCharacteristics.getSensorType(), currentEffectiveIso, sceneType);
        Log2.info(logTag, "ev_table = " + ev_table.toString());
        // With no tuning entries for the chosen scene, the scene falls back to normal so later
        // consumers do not see a scene type without a table.
        if (ev_table.size() == 0 && sceneType != SceneType.SCENE_NORMAL) {
            sceneType = SceneType.SCENE_NORMAL;
            Log2.error(logTag, "reset mSceneType = " + sceneType);
        }

        evList = (ev_table.size() == 0) ? (new ArrayList<Float>()) : (iqTuningByLux
                ? TuningController2.getInstance().getAdjustedFloatListForFloat(cameraId, cameraCharacteristics.getSensorType(), currentLux, ev_table, false)
                : TuningController2.getInstance().getAdjustedFloatList(cameraId, cameraCharacteristics.getSensorType(), currentEffectiveIso, ev_table, false));
        // The adjusted-list lookup can return null; an empty list is used then, so only the
        // prepended zero entries remain.
        if (evList == null) {//compatible with fallback list
            Log2.error(logTag, "getMfCaptureEVList fail, use fallback list.");
            evList = new ArrayList<Float>();
        }
        // One 0 EV entry is prepended per original builder, e.g. one builder and offsets [-2, 2]
        // give [0, -2, 2].
        for (int i = 0; i < requestBuilders.size(); i++) {
            evList.add(0, 0f);
        }
        Log2.info(logTag, "mMcMfCaptureEVList = " + evList.toString());

        if (evSupported) {
            currentExposureCompensation = exposureCompensationReader.get();
            currentEv = currentExposureCompensation * exposureCompensationStep;
            Log2.info(logTag, "mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv);

            // Entries whose final compensation index would fall outside [min, max] are replaced by
            // the offset from currentEv that reaches that limit. Other entries are left unchanged.
            for (int i = 0; i < evList.size(); i++) {
                float ev_adjust = evList.get(i);
                // Example: current EV 1.0, offset 2.0, step 0.5, max index 4 gives round(3.0 /
                // 0.5) = 6 > 4, so the entry becomes 4 × 0.5 − 1.0 = 1.0.
                int exposure_compensation_final = Math.round((currentEv + ev_adjust) / exposureCompensationStep);
                if (exposure_compensation_final > maxExposureCompensation) {
                    Log2.warn(logTag, "adjust mMcMfCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
                    evList.set(i, maxExposureCompensation * exposureCompensationStep - currentEv);
                } else if (exposure_compensation_final < minExposureCompensation) {
                    Log2.warn(logTag, "adjust mMcMfCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
                    evList.set(i, minExposureCompensation * exposureCompensationStep - currentEv);
                }
            }

            Log2.info(logTag, "mMcMfCaptureEVList after adjust = " + evList.toString());
        }
        // The exposure-time limit is looked up by lux in lux mode and by effective ISO otherwise;
        // the manual bracket path passes it to EVInfoUtils.
        maxExposureTimeLimit = iqTuningByLux ? TuningController2.getInstance().getLongValueByFloat(cameraId, cameraCharacteristics.getSensorType(), currentLux)
                : TuningController2.getInstance().getLongValue(cameraId, cameraCharacteristics.getSensorType(), currentEffectiveIso);
        Log2.info(logTag, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);
        maxPostRawBoost = TuningController2.getInstance().getIntValue(cameraId, cameraCharacteristics.getSensorType());
        Log2.info(logTag, "mMaxPostRawSensitivityBoost = " + maxPostRawBoost);

        // One request builder per EV entry, all based on the first one.
        ImageReceiver originalFrameBuilder = requestBuilders.get(0);
        // requestBuilders must be nonempty on entry, since get(0) above throws otherwise; the new
        // list has exactly evList.size() entries, which keeps captureBurst indices within evList.
        requestBuilders = new ArrayList<ImageReceiver>();
        for (int i = 0; i < evList.size(); i++) {
            requestBuilders.add(originalFrameBuilder);
        }
    }
}
