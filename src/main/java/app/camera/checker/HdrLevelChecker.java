/*
 * Decides from preview-frame measurements whether a shot needs HDR and which exposure
 * compensations to capture, and publishes that decision to three sinks. Preview frames reach
 * onPreviewFrame and are passed to an HdrImageDetector only while the suspended flag is set;
 * onStarted sets that flag and onStopped clears it. The detector reports back through onResult,
 * which picks a threshold set by lux or ISO and compares four measure values against it. Results
 * are dropped until onTuningReady has loaded a MAIA threshold array. Once close runs, a shared
 * closing flag turns the frame path and the setting listener into no-ops.
 */
package app.camera.checker;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Pair;
import android.util.Range;

import com.google.common.util.concurrent.MoreExecutors;

import logging.Log2;

import app.portrait.ProcessorRegistry;

import app.tuning.MorphoTuningController;
import app.tuning.TuningListener;
import app.tuning.TuningScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera.util.ImageSize;

import app.camera3.FeatureFlags;

import async.CompositeDisposable;
import observable.Setting;
import common.Releasable;
import app.util.Provider;

import app.detect.HdrImageDetector;
import app.detect.ImageDetector;

import supplier.ValueSupplier;

public class HdrLevelChecker implements Releasable, CameraControl.PreviewFrameListener,
        ImageDetector.DetectorCallback, TuningListener {

    private final Log2.LogTag logTag = new Log2.LogTag("HDRLevelChecker");
    /**
     * Default thresholds, one for each of the four measure values. onTuningReady replaces the
     * whole array, and onResult falls back to it when no lux or ISO range matches.
     */
    private Integer[] hdrMeteringThreshold = { 180, 180, 180, 180 };
    /**
     * Caches threshold arrays fetched from the tuning controller, keyed by the range each one
     * covers. Lookups treat a range as lower-inclusive and upper-exclusive, and close clears the
     * cache.
     */
    private final HashMap<Range<Integer>, Integer[]> thresholdCache = new HashMap<>();
    private final Provider<Boolean> hdrResultSink;
    private final Provider<Object> evListSink;
    private final Provider<Object> measureResultSink;
    private final Setting<Boolean> hdrEnabledSource;
    private final Setting<Integer> isoSource;
    private final Setting<Integer> aeStateSource;
    private final Setting<Float> luxSource;
    private final Setting<CameraControl.PhotoRequest.FlashMode> hdrStateSource;
    private final Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrModeSource;
    private final Setting<Boolean> nightModeEnabled;
    private final Setting<Integer> nightModeState;
    private final String cameraId;
    private final CameraConfig cameraConfig;
    private final boolean isFrontCamera;
    /**
     * Stays false until a MAIA tuning arrives with a non-null array; onResult drops every result
     * while it is false.
     */
    private final AtomicBoolean thresholdReady;
    /**
     * When true, thresholds are chosen by lux index and the lux value travels to the detector in
     * the frame info; otherwise they are chosen by ISO.
     */
    private final boolean useLuxIndex;
    private final boolean nightInHalSupported;
    private final boolean lhdrSupported;
    private final boolean debugEnabled;
    private final CompositeDisposable disposables;
    /**
     * Set once in close and never cleared; it is read under its own lock before any frame or
     * listener work.
     */
    private final AtomicBoolean closing;
    /**
     * Set to true in onStarted and false in onStopped. Frames are forwarded to the detector, and
     * stop is called, only while it is true.
     */
    private final AtomicBoolean suspended;
    private final ImageDetector frameProcessor;

    public HdrLevelChecker(
            String cameraId,
            CameraConfig cameraConfig,
            Setting<CameraControl.SessionState> sessionState, Provider<Boolean> hdrResultSink,
            Provider<Object> evListSink,
            Provider<Object> measureResultSink, Setting<Integer> aeStateSource,
            Setting<Integer> isoSettingSource, Setting<Float> luxSettingSource,
            Setting<Boolean> hdrEnabledSource, Setting<Long> exposureSettingSource,
            Setting<Integer> zoom,
            Setting<Face[]> facesSettingSource, ValueSupplier<Integer> sensorOrientationSource,
            OneCameraCaptureSetting captureSetting,
            ImageSize captureSize, int maxImageNum) {
        this.cameraId = cameraId;
        this.cameraConfig = cameraConfig;
        this.isFrontCamera = cameraConfig.getFacing() == CameraControl.CameraFacing.FRONT;
        this.hdrResultSink = hdrResultSink;
        this.evListSink = evListSink;
        this.measureResultSink = measureResultSink;
        this.aeStateSource = aeStateSource;
        this.isoSource = isoSettingSource;
        this.luxSource = luxSettingSource;
        this.hdrEnabledSource = hdrEnabledSource;
        this.thresholdReady = new AtomicBoolean(false);

        useLuxIndex = FeatureFlags.getInstance().isEnabled(
                "com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.debug(logTag, "IQ_TUNING_BY_LUX_SUPPORTED = " + useLuxIndex);

        nightInHalSupported = captureSetting.isAutoNightEnabled()
                && cameraConfig.supportsAutoNight();
        Log2.debug(logTag, "mIsAutoNightInHalSupported = " + nightInHalSupported);

        lhdrSupported = captureSetting.isSecondaryEnabled();
        Log2.debug(logTag, "LHDR_SUPPORTED = " + lhdrSupported);

        debugEnabled = FeatureFlags.getInstance().isDebugEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG");

        disposables = new CompositeDisposable();
        closing = new AtomicBoolean(false);
        suspended = new AtomicBoolean(false);
        // Passes this object as the detector's callback, with an empty parameter map.
        frameProcessor = new HdrImageDetector(this,
                new HashMap<Short, Object>());

        this.hdrStateSource = captureSetting.getFlashModeSetting();
        this.hdrModeSource = captureSetting.getHdrModeSetting();
        this.nightModeEnabled = captureSetting.getAutoNightSwitch();
        this.nightModeState = captureSetting.getRawHdrSetting();
        // Applies the same enable rule as the listener below: HDR mode is not OFF, and either this
        // is the front camera or flash is not ON.
        if (!CameraControl.PhotoRequest.HdrPlusMode.OFF.equals(hdrModeSource.get()) &&
                (isFrontCamera || !CameraControl.PhotoRequest.FlashMode.ON.equals(
                        hdrStateSource.get()))) {
            frameProcessor.start();
        }

        // Starts or stops the detector whenever the flash or HDR mode changes
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isClosing;
                synchronized (closing) {
                    isClosing = closing.get();
                }
                // After close the listener does nothing, so a late setting change cannot restart a
                // released detector.
                if (!isClosing) {
                    boolean isSuspended;
                    synchronized (suspended) {
                        isSuspended = suspended.get();
                    }
                    boolean isEnabled;
                    isEnabled = !CameraControl.PhotoRequest.HdrPlusMode.OFF.equals(hdrModeSource.get())
                            && (isFrontCamera
                            || !CameraControl.PhotoRequest.FlashMode.ON.equals(hdrStateSource.get()));
                    // start is called only while suspended is false and stop only while it is
                    // true, which keeps repeated mode changes from starting or stopping the
                    // detector twice.
                    if (isEnabled) {
                        if (!isSuspended) {
                            frameProcessor.start();
                        }
                    } else {
                        if (isSuspended) {
                            frameProcessor.stop();
                        }
                    }
                }
            }
        };
        // directExecutor runs the listener on whichever thread changes the setting. The returned
        // handles go into disposables so that close can detach both listeners.
        disposables.add(this.hdrStateSource.addListener(runnable, MoreExecutors.directExecutor()));
        disposables.add(this.hdrModeSource.addListener(runnable, MoreExecutors.directExecutor()));
        // Registers for tuning updates; close removes this registration.
        MorphoTuningController.getInstance().addListener(this);
    }

    /**
     * On the rear camera, returns true only when auto-exposure reports
     * CONTROL_AE_STATE_FLASH_REQUIRED, and a missing AE state counts as false. On the front camera
     * it follows the HDR-enabled setting or a flash mode of ON.
     */
    private boolean shouldUseHdr() {
        if (isFrontCamera) {
            return hdrEnabledSource.get() ||
                    CameraControl.PhotoRequest.FlashMode.ON.equals(hdrStateSource.get());
        } else {
            Integer aeState = aeStateSource.get();
            return aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        }
    }

    /**
     * Reports the checker as neither capturing nor previewing.
     */
    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public void onStarted() {
        synchronized (suspended) {
            suspended.set(true);
        }
        // Resets all three sinks, so consumers see HDR off, an empty EV list and no measurement
        // until the first result arrives.
        hdrResultSink.update(false);
        evListSink.update(new ArrayList<CameraControl.PhotoRequest.ExposureCompensation>());
        measureResultSink.update(null);
    }

    @Override
    public void onStopped() {
        synchronized (suspended) {
            suspended.set(false);
        }
        // Resets the sinks the same way onStarted does, so a stale decision does not outlive the
        // detector run.
        hdrResultSink.update(false);
        evListSink.update(new ArrayList<CameraControl.PhotoRequest.ExposureCompensation>());
        measureResultSink.update(null);
    }

    @Override
    public void close() {
        // Marks closing first, so frames and setting changes that race with teardown are ignored
        // from here on.
        synchronized (closing) {
            closing.set(true);
        }
        disposables.close();
        MorphoTuningController.getInstance().removeListener(this);
        boolean isSuspended;
        synchronized (suspended) {
            isSuspended = suspended.get();
        }
        // Stops the detector only while the suspended flag is true, then releases it in every
        // case.
        if (isSuspended) {
            frameProcessor.stop();
        }
        frameProcessor.release();
        thresholdCache.clear();
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        Log2.debug(logTag, "onTuningDataUpdated: " + scope);
        // Only the MAIA scope carries the default threshold array; any other scope is logged and
        // ignored.
        switch (scope) {
            case MAIA: {
                Integer[] thresholdTuning = MorphoTuningController.getInstance()
                        .getIntArrayTuning(cameraId, cameraConfig.getSensorType());
                if (thresholdTuning != null) {
                    // The tuned array replaces the default as a whole, and onResult indexes it at
                    // positions 0 to 3.
                    hdrMeteringThreshold = thresholdTuning;
                    Log2.debug(logTag, "mHdrMeteringThreshold set: " +
                            Arrays.toString(hdrMeteringThreshold));
                    synchronized (thresholdReady) {
                        thresholdReady.set(true);
                    }
                } else {
                    Log2.error(logTag, "update mHdrMeteringThreshold fail. please " +
                            "check.");
                }
                break;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, CameraControl.PreviewFrameInfo info) {
        boolean isClosing;
        synchronized (closing) {
            isClosing = closing.get();
        }
        if (!isClosing) {
            boolean isSuspended;
            synchronized (suspended) {
                isSuspended = suspended.get();
            }
            // Frames are forwarded only while suspended is true.
            if (isSuspended) {
                int processorCount;
                synchronized (ProcessorRegistry.processors) {
                    processorCount = ProcessorRegistry.processors.size();
                }

                // Any entry in the shared ProcessorRegistry means other processing is active, so
                // the frame is dropped instead of measured.
                if (processorCount == 0) {
                    if (useLuxIndex) {
                        // The rounded lux value is carried in the faceCount field of the frame
                        // info. Without lux tuning, the current ISO goes into isoValue instead.
                        info.faceCount = Math.round(luxSource.get());
                    } else {
                        info.isoValue = isoSource.get();
                    }
                    frameProcessor.onFrame(data, info);
                } else {
                    Log2.debug(logTag, "ignore frame due to active_processing_count = " +
                            processorCount);
                }
            }
        }
    }

    @Override
    public void onResult(HashMap<Short, Object> result) {
        boolean isReady;
        synchronized (thresholdReady) {
            isReady = thresholdReady.get();
        }
        // Without tuned thresholds the result is dropped and the sinks keep their last values.
        if (!isReady) {
            return;
        }
        if (result != null) {
            // Detector keys: measure result, ISO value and lux index
            int[] measureResult = (int[]) result.get((short) -255);
            int isoValue = (Integer) result.get((short) -254);
            int luxIndex = (Integer) result.get((short) -253);
            if (measureResult != null) {
                if (debugEnabled) {
                    Log2.debug(logTag, "measure_result = " +
                            Arrays.toString(measureResult));
                }
                // A measurement that does not hold exactly four values is ignored without touching
                // the sinks, because the thresholds are read at indices 0 to 3.
                if (measureResult.length != 4) {
                    return;
                }
                boolean hdrEnabled = false;
                boolean meteringRequired = false;
                List<CameraControl.PhotoRequest.ExposureCompensation> targetEvs = new ArrayList<>();

                // On the rear camera, metering is skipped when AE asks for flash, which leaves HDR
                // off and the EV list empty.
                if (isFrontCamera || !shouldUseHdr()) {
                    meteringRequired = true;
                }

                // A nonzero state from the raw-HDR setting overrides metering. If the secondary
                // capture is enabled and night in the HAL is unsupported or switched off, HDR is
                // forced with a single EV_M_FALLBACK entry; otherwise HDR stays off with an empty
                // EV list.
                if (meteringRequired && nightModeState != null) {
                    int nightState = nightModeState.get();
                    if (nightState != 0) {
                        if (lhdrSupported && (!nightInHalSupported || !nightModeEnabled.get())) {
                            hdrEnabled = true;
                            meteringRequired = false;
                            targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_M_FALLBACK);
                            if (debugEnabled) {
                                Log2.debug(logTag, "force HDR, nightModeState = " + nightState);
                            }
                        } else {
                            if (debugEnabled) {
                                Log2.debug(logTag, "ignore HDR, nightModeState = " + nightState);
                            }
                            meteringRequired = false;
                        }
                    }
                }
                if (meteringRequired) {
                    boolean isMeteringZeroFound = false;
                    Integer[] threshold = null;
                    if (useLuxIndex) {
                        // Scans the cached ranges for one that holds the lux index as lower <=
                        // value < upper. If several ranges match, the last one iterated wins.
                        for (Range<Integer> range : thresholdCache.keySet()) {
                            if (luxIndex >= range.getLower() && luxIndex < range.getUpper()) {
                                isMeteringZeroFound = true;
                                threshold = thresholdCache.get(range);
                            }
                        }
                        // On a miss, asks the tuning controller for the range and thresholds that
                        // fit this lux index and caches them, so later frames in the same range
                        // skip the lookup.
                        if (!isMeteringZeroFound && threshold == null) {
                            Pair<Range<Integer>, Integer[]> meteringZone =
                                    MorphoTuningController.getInstance().getIntRangeTuningByLux(
                                            cameraId, cameraConfig.getSensorType(), luxIndex);
                            if (meteringZone != null) {
                                thresholdCache.put(meteringZone.first, meteringZone.second);
                                threshold = meteringZone.second;
                            }
                        }
                    } else {
                        // Same cached lookup as above, keyed by the ISO value instead of lux.
                        for (Range<Integer> range : thresholdCache.keySet()) {
                            if (isoValue >= range.getLower() && isoValue < range.getUpper()) {
                                isMeteringZeroFound = true;
                                threshold = thresholdCache.get(range);
                            }
                        }
                        if (!isMeteringZeroFound && threshold == null) {
                            Pair<Range<Integer>, Integer[]> meteringZone =
                                    MorphoTuningController.getInstance().getIntRangeTuningByIso(
                                            cameraId, cameraConfig.getSensorType(), isoValue);
                            if (meteringZone != null) {
                                thresholdCache.put(meteringZone.first, meteringZone.second);
                                threshold = meteringZone.second;
                            }
                        }
                    }
                    // When no range is found, the default or MAIA-tuned array is used.
                    if (threshold == null) {
                        threshold = hdrMeteringThreshold;
                    }
                    if (debugEnabled) {
                        if (useLuxIndex) {
                            Log2.debug(logTag, "lux_index_value = " + luxIndex +
                                    ", hdrMeteringThreshold = " + Arrays.toString(threshold));
                        } else {
                            Log2.debug(logTag, "iso_value = " + isoValue +
                                    ", hdrMeteringThreshold = " + Arrays.toString(threshold));
                        }
                    }
                    // ZERO always comes first. Indices 3 and 2 add at most one negative EV, with
                    // EV_M2 taking precedence over EV_M1; indices 0 and 1 add at most one positive
                    // EV, with EV_P2 over EV_P1. Example with thresholds {180,180,180,180} and
                    // measure {50,200,190,10}: index 3 fails, index 2 adds EV_M1, index 0 fails
                    // and index 1 adds EV_P1. The result is [ZERO, EV_M1, EV_P1] with HDR on.
                    targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.ZERO);
                    if (measureResult[3] >= threshold[3]) {
                        hdrEnabled = true;
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_M2);
                    } else if (measureResult[2] >= threshold[2]) {
                        hdrEnabled = true;
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_M1);
                    }
                    if (measureResult[0] >= threshold[0]) {
                        hdrEnabled = true;
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_P2);
                    } else if (measureResult[1] >= threshold[1]) {
                        hdrEnabled = true;
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_P1);
                    }
                    // When no value reached its threshold but the HDR mode is ON or HDR_PLUS, both
                    // fallbacks are appended, giving [ZERO, EV_M_FALLBACK, EV_P_FALLBACK] with HDR
                    // on. In any other mode the result stays [ZERO] with HDR off.
                    if (!hdrEnabled && (CameraControl.PhotoRequest.HdrPlusMode.ON.equals(hdrModeSource.get())
                            || CameraControl.PhotoRequest.HdrPlusMode.HDR_PLUS.equals(hdrModeSource.get()))) {
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_M_FALLBACK);
                        targetEvs.add(CameraControl.PhotoRequest.ExposureCompensation.EV_P_FALLBACK);
                        hdrEnabled = true;
                    }
                }
                // All three sinks are updated together for every accepted four-value result,
                // including results that took the flash or night path.
                hdrResultSink.update(hdrEnabled);
                evListSink.update(targetEvs);
                measureResultSink.update(measureResult);
            }
        }
    }

    @Override
    public void onError(int error) {
        Log2.error(logTag, "onDectectError: " + error);
        boolean isSuspended;
        synchronized (suspended) {
            isSuspended = suspended.get();
        }
        // On a detector error, stops the detector while the suspended flag is true; the flags and
        // the sinks are left unchanged.
        if (isSuspended) {
            frameProcessor.stop();
        }
    }
}
