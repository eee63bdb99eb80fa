/*
 * Runs one dual-stream bokeh still capture on a camera2 session. Every burst request feeds both a
 * main and an aux image reader, and each frame goes to an ImageProcessor. run2 opens a session and
 * optionally waits for AF and AE using a repeating request plus a one-shot trigger, both built
 * from the precapture receiver. It then reads sensitivity, target percent and luma factor, hands a
 * parameter map to the processor and runs the burst. Afterwards it restores the plain repeating
 * request and cancels the AF trigger. flashRequired is shared state: the wait methods set it, run2
 * uses it to skip the separate AE wait, and the burst uses it for the ZSL key.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Capability;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.bokeh.ImageProcessor;
import app.camera.focus.AePrecaptureTracker;
import app.camera.focus.AfTriggerTracker;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import observable.BooleanValueProvider;
import app.common.BufferQueue;
import app.util.Provider;
import observable.Setting;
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
import events.CameraEvents;
import supplier.ValueSupplier;
import app.surface.PipelineFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BokehImageCaptureCommand2 implements CaptureCommand {
    private final Log2.LogTag log = new Log2.LogTag("MCBokehInAppImageCaptureCommand");

    private final PipelineFactory mainReader;
    private final PipelineFactory auxReader;
    private final ImageSize mainSize;
    private final ImageSize auxSize;
    private final CaptureSession session;
    private final String cameraId;
    private final CameraConfig config;
    /**
     * Upper bound for pulling each single main or aux frame during the burst; exceeding it ends
     * the whole capture with an error.
     */
    private final long captureTimeoutMs = 3000L;
    /**
     * Upper bound for the AE precapture wait; when it expires the timeout is only logged and the
     * capture goes on.
     */
    private final long aeTimeoutMs = 10000L;
    /**
     * Upper bound for the AF trigger wait, also reused for the AE precapture forced from the AF
     * path.
     */
    private final long afTimeoutMs = 10000L;

    /**
     * Written from the AE precapture trackers and reset to false at the start of each run2; a true
     * value lets run2 skip its separate AE wait.
     */
    private boolean flashRequired = false;
    /**
     * Filled in onAEConverged from the settings below; of these, only scaledSensitivity and
     * lumaFactor are passed on to the processor.
     */
    private int sensitivity = 0;
    private final Setting<Integer> sensitivitySetting;
    private int targetPercent = 100;
    private final Setting<Integer> targetPercentSetting;
    private int scaledSensitivity = 0;
    private float lumaFactor = 0;
    private final Setting<Float> lumaFactorSetting;

    /**
     * Plain receiver used to restore the repeating request after capture; preCaptureReceiver wraps
     * this same receiver for the convergence waits.
     */
    private final CaptureRequestBuilder.ImageReceiver receiver;
    private final int requestTag;
    private final int receiverId;
    /**
     * One entry per burst request; its size sets the request count, the capacity of both readers
     * and the image count sent to the processor.
     */
    private List<CaptureRequestBuilder.ImageReceiver> receivers;
    private final boolean waitForAe;
    private final boolean waitForAf;
    private final Setting<Boolean> fakeThumbnailSetting;
    private final Setting<Integer> afState;
    private final Setting<Integer> aeState;
    private final Setting<Face[]> faces;
    private final Setting<Boolean> flashEnabledSetting;
    private final ValueSupplier<Rect> cropRegion;
    private final ValueSupplier<Integer> afMode;
    private final ValueSupplier<MeteringRectangle[]> aeRegions;
    private final ValueSupplier<MeteringRectangle[]> afRegions;
    private final ValueSupplier<MeteringRectangle[]> awbRegions;
    private final ValueSupplier<Integer> beautyLevel;
    private final ValueSupplier<Integer> beautyFrontLevel;
    private final ValueSupplier<Integer> blurLevel;
    private final ValueSupplier<Integer> blurEffectId;
    private final Provider<CameraControl.SessionState> sessionState;

    private final boolean sceneModeSupported;
    private final boolean iqTuningByLux;
    private final Setting<Integer> rawHdrSetting;

    private final CaptureRequestBuilder.ImageReceiver preCaptureReceiver;

    /**
     * Acts only when the extended scene mode capability checked in the constructor is present;
     * otherwise the builder keeps whatever the receiver put in it.
     */
    private void applyNoSceneMode(CaptureRequestBuilder builder, int index) {
        if (sceneModeSupported) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        }
    }

    /**
     * Builds one still-capture request per receiver, submits them together, then pulls one main
     * and one aux frame per request and passes each frame with that request's result future to the
     * processor.
     */
    private void captureBurst(
            CaptureSession.Session session,
            ImageReaderWrapper mainImageReader,
            ImageReaderWrapper auxImageReader,
            Provider<Void> thumbnailProvider,
            ImageProcessor processor) throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        // When this setting is on, the thumbnail provider is updated with null at once instead of
        // waiting for the first exposure callback.
        boolean useFakeThumbnailAlways = this.fakeThumbnailSetting.get();
        Log2.d(log, "useFakeThumbnailAlways = " + useFakeThumbnailAlways);
        if (useFakeThumbnailAlways) {
            thumbnailProvider.update(null);
        }
        //submit capture request
        List<CaptureRequestHolder> burstRequest = new ArrayList<>(receivers.size());
        // One result future per request; the same future is handed over with both the main and the
        // aux image of that request.
        List<ListenableFuture> metadataFutures = new ArrayList<>(receivers.size());
        boolean first = true;
        for (int i = 0; i < receivers.size(); i++) {
            CaptureRequestBuilder builder = receivers.get(i).createBuilder(requestTag);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // isZslEnabled returns false, so this key is false for every request whatever
            // flashRequired holds.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, !flashRequired && isZslEnabled());
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            applyNoSceneMode(builder, i);
            // Only the first request carries the exposure callback that feeds the thumbnail, and
            // only when the fake thumbnail is off.
            if (first) {
                first = false;
                if (!useFakeThumbnailAlways) {
                    builder.addCallback(CaptureCallbacks.forExposure(thumbnailProvider));
                }
            }
            FutureCaptureCallback futureCaptureCallback = new FutureCaptureCallback();
            builder.addCallback(futureCaptureCallback);
            metadataFutures.add(futureCaptureCallback.getResultFuture());
            // Each request targets both readers, so 3 receivers give 3 requests and 6 expected
            // frames.
            builder.addStream(mainImageReader);
            builder.addStream(auxImageReader);
            burstRequest.add(builder.build());
        }
        session.submitRequests(burstRequest, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.d(log, "submitRequest done: burstRequest = " + burstRequest.size());
        // Event markers are recorded after submission, after the first main frame arrives, and
        // after all frames are read.
        CameraEvents.record(21);
        boolean isFirst = true;
        // Frames are read in request order, main then aux, so index i pairs both images with the
        // result future of request i.
        for (int i = 0; i < receivers.size(); i++) {

            try {
                // Blocks up to captureTimeoutMs for the next main frame.
                ImageFrame mainImageProxy = mainImageReader.acquireWithin(captureTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.d(log, "main ImageProxy get: " + mainImageProxy.getTimestamp() + ", width = " + mainImageProxy.getWidth()
                        + ", height = " + mainImageProxy.getHeight() + ", format = " + mainImageProxy.getFormat()
                        + ", cropRect = " + mainImageProxy.getCropRect().toString());
                if (isFirst) {
                    isFirst = false;
                    CameraEvents.record(25);
                }

                processor.addFullSizeImage(mainImageProxy, metadataFutures.get(i));

                ImageFrame auxImageProxy = auxImageReader.acquireWithin(captureTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.d(log, "aux ImageProxy get: " + auxImageProxy.getTimestamp() + ", width = " + auxImageProxy.getWidth()
                        + ", height = " + auxImageProxy.getHeight() + ", format = " + auxImageProxy.getFormat()
                        + ", cropRect = " + auxImageProxy.getCropRect().toString());
                processor.addFullSizeImage(auxImageProxy, metadataFutures.get(i));
            } catch (BufferQueue.BufferQueueClosedException e) {
                Log2.e(log, "Get " + i + "st ImageProxy BufferQueueClosedException: " + e);
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                Log2.e(log, "Get " + i + "st ImageProxy timeout: " + e);
                throw new RuntimeException(e);
            }
        }
        CameraEvents.record(22);
    }

    /*
     * Passes the capture parameters to the image processor.
     */
    private void sendCaptureParams(ImageProcessor processor) {
        // Keys are short codes; values are read from their suppliers at this moment, so this must
        // run after onAEConverged has filled scaledSensitivity and lumaFactor.
        HashMap<Short, Object> param = new HashMap<>();
        // number of images: one main and one aux image per request
        param.put((short) -255, receivers.size() * 2);
        // sensitivity scaled by the target percentage
        param.put((short) -504, scaledSensitivity);
        param.put((short) -497, lumaFactor);
        // face info
        param.put((short) -511, this.faces.get());
        // crop region
        param.put((short) -510, this.cropRegion.get());

        param.put((short) -509, this.cameraId);
        param.put((short) -508, this.config);

        param.put((short) -507, this.blurEffectId.get());
        param.put((short) -506, this.blurLevel.get());

        // Front-facing cameras use the front beauty level supplier; every other facing uses the
        // rear one.
        ValueSupplier<Integer> beautyLevel = config.getFacing() == CameraControl.CameraFacing.FRONT
                ? beautyFrontLevel : this.beautyLevel;
        param.put((short) -505, beautyLevel.get());

        param.put((short) -503, flashEnabledSetting.get());
        param.put((short) -496, rawHdrSetting.get());

        param.put((short) -502, afMode.get());
        param.put((short) -501, mainSize);
        param.put((short) -500, auxSize);
        param.put((short) -499, aeRegions.get());
        param.put((short) -498, afRegions.get());
        // startSession gets the map before onCaptureStart and before any frame is added.
        processor.startSession(param);
    }

    private boolean isAeConverged(Integer aeState) {
        boolean ready = false;
        // Unboxing fails on a null state. FLASH_REQUIRED counts as converged unless the device
        // has a flash unit, in which case a precapture is still run.
        switch (aeState) {
            case CaptureResult.CONTROL_AE_STATE_INACTIVE:
            case CaptureResult.CONTROL_AE_STATE_CONVERGED:
            case CaptureResult.CONTROL_AE_STATE_LOCKED:
                ready = true;
                break;
            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                if (config.hasFlash()) {
                    ready = false;
                } else {
                    ready = true;
                }
                break;
            // Any other state, such as searching or precapture, counts as not converged.
            default:
                ready = false;
        }
        Log2.d(log, "isAEConverged: " + ready);
        return ready;
    }

    /**
     * Inactive, passively focused and focused-locked count as settled; every other state,
     * including not-focused-locked, makes run2 start an AF scan. A null state throws on unboxing.
     */
    private boolean isAfLocked(Integer afState) {
        return ((afState.intValue() == CaptureResult.CONTROL_AF_STATE_INACTIVE) ||
                (afState.intValue() == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) ||
                (afState.intValue() == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED));
    }

    private boolean isAeFlashRequired(Integer aeState) {
        // Unboxes the state, so a null AE state throws when the AF wait runs.
        return (aeState.intValue() == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
    }

    /**
     * Only stores inputs and derives flags; no request is sent to the camera until run2.
     */
    public BokehImageCaptureCommand2(
            PipelineFactory mainReader,
            PipelineFactory auxReader,
            ImageSize mainSize,
            ImageSize auxSize,
            CaptureSession session,
            String cameraId,
            CameraConfig config,
            CaptureRequestBuilder.ImageReceiver receiver,
            int receiverId,
            int tagId,
            List<CaptureRequestBuilder.ImageReceiver> receivers,
            boolean waitForAe,
            boolean waitForAf,
            boolean isDngEnabledHint,
            Setting<Boolean> fakeThumbnailSetting,
            Setting<Integer> afState,
            Setting<Integer> aeState,
            Setting<Integer> sensitivitySetting,
            Setting<Integer> targetPercentSetting,
            Setting<Float> lumaFactorSetting,
            Setting<Face[]> faces,
            Setting<Boolean> flashEnabledSetting,
            ValueSupplier<Rect> cropRegion,
            ValueSupplier<Integer> afMode,
            ValueSupplier<MeteringRectangle[]> aeRegions,
            ValueSupplier<MeteringRectangle[]> afRegions,
            ValueSupplier<MeteringRectangle[]> awbRegions,
            OneCameraCaptureSetting captureParams,
            Provider<CameraControl.SessionState> sessionState) {
        this.mainReader = mainReader;
        this.auxReader = auxReader;
        this.mainSize = mainSize;
        this.auxSize = auxSize;
        this.session = session;
        this.cameraId = cameraId;
        this.config = config;
        this.sensitivitySetting = sensitivitySetting;
        this.targetPercentSetting = targetPercentSetting;
        this.lumaFactorSetting = lumaFactorSetting;

        this.receiver = receiver;
        this.receiverId = receiverId;
        this.requestTag = tagId;
        this.receivers = receivers;

        this.waitForAe = waitForAe;
        // A feature flag can turn the AF wait off even when the caller asked for it.
        this.waitForAf = waitForAf
                && !FeatureFlags.getInstance().isSet("com.hmdglobal.camera.DISABLE_AF_BEFORE_CAPTURE");

        this.fakeThumbnailSetting = fakeThumbnailSetting;

        this.afState = afState;
        this.aeState = aeState;

        this.faces = faces;

        this.flashEnabledSetting = flashEnabledSetting;

        this.cropRegion = cropRegion;
        this.afMode = afMode;
        this.aeRegions = aeRegions;
        this.afRegions = afRegions;
        this.awbRegions = awbRegions;

        // Beauty and blur suppliers come from the capture setting object and are read only later,
        // in sendCaptureParams.
        beautyLevel = captureParams.getBeautyLevelSetting();
        beautyFrontLevel = captureParams.getBeautyFrontLevelSetting();
        blurLevel = captureParams.getBlurLevelSetting();
        blurEffectId = captureParams.getBlurEffectIdSetting();

        this.sessionState = sessionState;

        SparseArray<Capability> capabilities = config.getExtendedSceneModeCapabilities();
        // Scene mode overrides apply only when the capabilities exist and contain key 2; null
        // capabilities count as unsupported.
        sceneModeSupported = capabilities != null ? capabilities.contains(2) : false;
        iqTuningByLux = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.d(log, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);

        // Read the raw HDR setting only when IQ tuning by lux is supported,
        // otherwise provide 0.
        rawHdrSetting = iqTuningByLux?
                captureParams.getRawHdrSetting(): new BooleanValueProvider<Integer>(0);

        // Built once here and reused by both wait methods for their repeating and trigger
        // requests.
        preCaptureReceiver = withPreCaptureDefaults(receiver);
    }

    private static CaptureRequestBuilder.ImageReceiver withPreCaptureDefaults(
            CaptureRequestBuilder.ImageReceiver receiver) {
        // Wraps the given receiver with control mode AUTO, continuous-picture AF and idle AF and
        // AE triggers; the wait methods then set a START trigger only on their one-shot request.
        ImageData defaults = new ImageData(receiver);
        defaults.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        defaults.setValue(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        defaults.setValue(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        defaults.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return defaults;
    }

    private void resetRepeating(CaptureSession.Session session)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        //use the plain receiver for resetRepeating instead of the precapture receiver
        List<CaptureRequestHolder> burstRequestReset = new ArrayList<>(1);
        // Replaces the precapture-default repeating request left by a wait with one from the plain
        // receiver.
        burstRequestReset.add(receiver.createBuilder(receiverId).build());
        session.submitRequests(burstRequestReset, CaptureSession.RepeatMode.REPEATING);

        // Send cancel trigger
        CaptureRequestBuilder afTrigger = receiver.createBuilder(receiverId);
        // A one-shot cancel clears the AF trigger that waitForAFConvergence may have started.
        afTrigger.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        List<CaptureRequestHolder> burstRequestIdle = new ArrayList<>(1);
        burstRequestIdle.add(afTrigger.build());
        session.submitRequests(burstRequestIdle, CaptureSession.RepeatMode.NON_REPEATING);
    }

    private boolean isZslEnabled() {
        return false;
    }
    /**
     * Waits until AE convergence.
     *
     * @param session the {@link CaptureSession}
     */
    private void waitForAEConvergence(CaptureSession.Session session)
            throws CameraAccessException, InterruptedException,
            CameraBurstException, CaptureException {
        Log2.d(log, "waitForAEConvergence E");

        // The same tracker goes on both the repeating and the trigger request, so it sees the
        // trigger frame and every result after it.
        AePrecaptureTracker precaptureListener = new AePrecaptureTracker();
        //use the precapture receiver for precapture
        CaptureRequestBuilder precaptureBuilder = preCaptureReceiver.createBuilder(receiverId);
        precaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        precaptureBuilder.addCallback(CaptureCallbacks.forResults(precaptureListener));

        CaptureRequestBuilder normalBuilder = preCaptureReceiver.createBuilder(receiverId);
        normalBuilder.addCallback(CaptureCallbacks.forResults(precaptureListener));
        List<CaptureRequestHolder> burstRequestNormal = new ArrayList<>(1);
        burstRequestNormal.add(normalBuilder.build());
        // The repeating request goes in before the trigger, so results keep flowing to the tracker
        // once the one-shot trigger frame has passed.
        session.submitRequests(burstRequestNormal, CaptureSession.RepeatMode.REPEATING);

        List<CaptureRequestHolder> burstRequestTrigger = new ArrayList<>(1);
        burstRequestTrigger.add(precaptureBuilder.build());
        session.submitRequests(burstRequestTrigger, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.d(log, "waitForAEConvergence trigger-request sent.");
        try {
            // The tracker's result becomes flashRequired; on timeout the value from before this
            // wait stays.
            flashRequired = precaptureListener.awaitResult(aeTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Continue capturing even if AE did not converge.
            Log2.e(log, "Wait AE converged timeout: ae state: " + aeState.get());
        }
        Log2.d(log, "waitForAEConvergence X");
    }

    /**
     * Waits until AF scan complete and then wait for AE converge.
     *
     * @param session the {@link CaptureSession}
     */
    private void waitForAFConvergence(CaptureSession.Session session)
            throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        Log2.d(log, "waitForAFConvergence E");

        AfTriggerTracker afListener = new AfTriggerTracker();

        //use the precapture receiver for af
        CaptureRequestBuilder afBuilder = preCaptureReceiver.createBuilder(receiverId);
        afBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_START);
        afBuilder.addCallback(CaptureCallbacks.forResults(afListener));

        AePrecaptureTracker precaptureListener = null;
        CaptureRequestBuilder normalBuilder = preCaptureReceiver.createBuilder(receiverId);
        normalBuilder.addCallback(CaptureCallbacks.forResults(afListener));
        // When AE already reports flash required, the AE precapture starts on the same trigger
        // request as the AF scan. A true result then makes run2 skip its own AE wait.
        if (isAeFlashRequired(aeState.get())) {
            Log2.d(log, "Force CONTROL_AE_PRECAPTURE_TRIGGER_START when waitForAFConvergence.");
            precaptureListener = new AePrecaptureTracker();
            afBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            afBuilder.addCallback(CaptureCallbacks.forResults(precaptureListener));
            normalBuilder.addCallback(CaptureCallbacks.forResults(precaptureListener));
        }

        List<CaptureRequestHolder> burstRequestNormal = new ArrayList<>(1);
        burstRequestNormal.add(normalBuilder.build());
        session.submitRequests(burstRequestNormal, CaptureSession.RepeatMode.REPEATING);

        List<CaptureRequestHolder> burstRequestTrigger = new ArrayList<>(1);
        burstRequestTrigger.add(afBuilder.build());
        session.submitRequests(burstRequestTrigger, CaptureSession.RepeatMode.NON_REPEATING);
        Log2.d(log, "waitForAFConvergence trigger-request sent.");
        try {
            // On timeout the forced AE wait below still runs if one was started.
            afListener.awaitResultTimeout(afTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Continue capturing even if AF did not converge.
            Log2.e(log, "Wait AF converged timeout: af state:" + afState.get());
        }
        // Also wait for the forced AE precapture, if one was started.
        if (precaptureListener != null) {
            try {
                Log2.d(log, "Wait AE converged after AF converged E");
                // This wait uses afTimeoutMs rather than aeTimeoutMs.
                flashRequired = precaptureListener.awaitResult(afTimeoutMs, TimeUnit.MILLISECONDS);
                Log2.d(log, "Wait AE converged after AF converged X: mFlashRequired = " + flashRequired);
            } catch (TimeoutException e) {
                // Continue capturing even if AE did not converge.
                Log2.e(log, "Wait AE converged after AF converged: timeout, ae state: " + aeState.get());
            }
        }
        Log2.d(log, "waitForAFConvergence X");
    }

    /**
     * Entry point. It moves the session state from STARTING to STOPPED, reports errors to the
     * processor once, rethrows them, and closes the processor on the way out.
     */
    @Override
    public void run2(Provider<Void> thumbnailProvider, ImageProcessor processor)
            throws CameraAccessException, InterruptedException, CameraBurstException,
            CaptureException {
        // First acquire focus and exposure if we have not already.
        Log2.d(log, "run E");
        // Set when the inner block fails; it skips resetRepeating and stops the outer catch from
        // reporting onCaptureError a second time.
        boolean hasExceptionBeforeResetRepeating = false;
        sessionState.update(CameraControl.SessionState.STARTING);
        try (CaptureSession.Session session = this.session.openSession();) {
            try {
                sessionState.update(CameraControl.SessionState.STARTED);
                // Cleared per run so a value from an earlier capture cannot suppress the AE wait.
                flashRequired = false;
                // Wait for AF only when the focus is not locked yet.
                if (waitForAf && !isAfLocked(afState.get())) {
                    waitForAFConvergence(session);
                }
                Log2.d(log, "mAEState: " + aeState.get());
                // isAeConverged runs only when waitForAe is set, so a null state matters only
                // then; the AE wait is also skipped if the AF path found the flash required.
                if (waitForAe && !isAeConverged(aeState.get()) && !flashRequired) {
                    waitForAEConvergence(session);
                }
                // CONVERGED is reported even after a timed-out wait, since timeouts are only
                // logged.
                sessionState.update(CameraControl.SessionState.CONVERGED);
                // Throws when sensitivity is -1, and the catch below turns that into
                // onCaptureError.
                onAEConverged();
                sendCaptureParams(processor);
                processor.onCaptureStart();
                // Both readers are sized to the request count and closed when the burst returns or
                // throws.
                try (ImageReaderWrapper mainImageReader = mainReader.start(receivers.size());
                     ImageReaderWrapper auxImageReader = auxReader.start(receivers.size())) {
                    captureBurst(session, mainImageReader, auxImageReader, thumbnailProvider, processor);
                }
            }  catch (Exception ex) {
                Log2.e(log, "Exception before resetRepeating: " + Log.getStackTraceString(ex));
                Log2.e(log, "Notify onCaptureError E");
                processor.onCaptureError();
                Log2.e(log, "Notify onCaptureError X");
                hasExceptionBeforeResetRepeating = true;
                // The try body throws only the declared checked exceptions or unchecked ones, so
                // Java's precise rethrow lets this compile.
                throw ex;
            } finally {
                sessionState.update(CameraControl.SessionState.STOPPING);
                // Restore the repeating request and cancel the AF trigger.
                if (!hasExceptionBeforeResetRepeating) {
                    try {
                        resetRepeating(session);
                    } catch (CameraBurstException | IllegalStateException ex) {
                        Log2.e(log, "Exception when resetRepeating: " + Log.getStackTraceString(ex));
                    }
                } else {
                    Log2.e(log, "error occured before, ignore resetRepeating.");
                }
            }
        } catch (Exception ex) {
            // Catches failures from opening or closing the session, from resetRepeating, and the
            // rethrow from the inner catch; the flag limits onCaptureError to one call.
            Log2.e(log, "Exception after resetRepeating: " + Log.getStackTraceString(ex));
            if (!hasExceptionBeforeResetRepeating) {
                Log2.e(log, "Notify onCaptureError E");
                processor.onCaptureError();
                Log2.e(log, "Notify onCaptureError X");
            }
            throw ex;
        } finally {
            try {
                // Runs after any exit from the session block, and STOPPED is reported even if
                // close throws.
                processor.close();
            } finally {
                sessionState.update(CameraControl.SessionState.STOPPED);
                Log2.d(log, "run X");
            }
        }

    }

    /**
     * Reads the three settings after convergence or timeout; it must run before sendCaptureParams,
     * which sends the derived values.
     */
    protected void onAEConverged() {
        Log2.d(log, "onAEConverged");
        sensitivity = sensitivitySetting.get().intValue();
        if (sensitivity == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        targetPercent = targetPercentSetting.get().intValue();
        // The int product comes first, then a float division that is truncated: 800 and 50 give
        // 40000 / 100.0 = 400, while 333 and 33 give 10989 / 100.0 = 109.89, stored as 109.
        scaledSensitivity = (int) (sensitivity * targetPercent / 100.0f);
        lumaFactor = lumaFactorSetting.get().floatValue();
    }
}
