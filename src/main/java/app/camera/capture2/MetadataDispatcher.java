/*
 * Fans each capture result out to many single-value sinks and, when enabled, into a warm-up store.
 * The constructor reads camera capabilities, capture settings and feature flags once and fixes a
 * set of final gates. update then runs a fixed sequence of private dispatch steps, each reading
 * one or a few keys from the result and pushing non-null values to its sink. State carries across
 * frames in three places: isoValue is written by the sensitivity step and read by the later
 * flash-state step, lastMode lets the lens-focus step spot flash mode changes, and lastLogTime
 * throttles warm-up recording. close only empties the debug key set, so later frames publish empty
 * debug maps.
 */
package app.camera.capture2;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import app.camera.stats.StatsKeys;
import app.camera.util.ObjectFormatter;
import app.camera.vendor.CaptureResultParser;
import app.camera.vendor.CaptureResultParserFactory;
import app.camera.vendor.FloatExtractor;
import app.camera.vendor.FloatExtractorFactory;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.frame.TotalCaptureResultInfo;
import app.tuning.UITuningController;
import observable.BooleanValueProvider;
import app.util.Provider;
import common.Releasable;
import observable.Setting;
import logging.Log2;
import metadata.VendorKeys;
import warmup.WarmUpStore;

public class MetadataDispatcher implements Provider<TotalCaptureResultInfo>, Releasable {
    private final Log2.LogTag logger = new Log2.LogTag("MetadataCallback");
    private final int maxHistory = 100;
    private final boolean hasSceneChange;
    private final String logTag;
    private final Setting<Integer> thresholdSupplier;
    private final Setting<CameraControl.PhotoRequest.FlashMode> modeSupplier;
    private final Provider<CameraControl.FocusState> focusModeSink;
    private final Provider<Integer> aeStateSink;
    private final Provider<Boolean> flashSink;
    private final Provider<Integer> aeModeSink;
    private final Provider<Integer> afSceneSink;
    private final Provider<Float> focusDistanceSink;
    private final Provider<Integer> afStateSink;
    private final Provider<Integer> afTriggerSink;
    private final Provider<Integer> sensitivitySink;
    private final Provider<Integer> boostSink;
    private final Provider<Integer> isoProductSink;
    private final Provider<Long> exposureSink;
    private final Provider<Face[]> facesSink;
    private final Provider<MeteringRectangle[]> afRegionsSink;
    private final Provider<MeteringRectangle[]> aeRegionsSink;
    private final Provider<Integer> sceneChangeSink;
    private final Provider<Boolean> flashStateSink;
    private final Provider<HashMap<String, Object>> metadataMapSink;
    private final Provider<Long> timestampSink;
    private final Provider<Float> lensPositionSink;
    private final Provider<Long> exposureTimeSink;
    private final Provider<Float> gainSink;
    private final boolean forceLensFocus;
    private final boolean hasFaces;
    private final boolean hasRegions;
    private final boolean hasAeRegions;
    private final boolean needsFlashCheck;
    private final boolean needsAwbLog;
    private final boolean hasFlash;
    private final boolean hasThumbnail;
    private final boolean logsAfDistance;
    private final boolean hasVendorTag;
    private final boolean useAfMode;
    private final boolean useLuxThreshold;
    private final Setting<Boolean> enabledSupplier;
    private final Setting<Integer> luxSupplier;
    private final boolean iqTuningByLux;
    private final boolean awbWarmUp;
    private final boolean aeWarmUp;
    private final CaptureResultParser resultParser;
    /**
     * The AWB key set is null when its warm-up recording is disabled, and logAwbResults returns
     * early on null.
     */
    private final Set<CaptureResult.Key> awbKeys;
    /**
     * The AE key set follows the same rule as the AWB set: it is null when disabled, and
     * logAeResults returns early on null.
     */
    private final Set<CaptureResult.Key> aecKeys;
    /**
     * Sensor sensitivity times post-RAW boost from the latest frame that carried both keys. It
     * stays 0 until such a frame arrives and keeps its older value on frames missing either key.
     */
    private int isoValue = 0;
    private final boolean debugEnabled;
    private final Set<CaptureResult.Key> debugKeys;
    private final FloatExtractor lensFocusHelper;
    /**
     * Flash mode seen on the previous lens-focus pass. It starts null, so the first pass with a
     * non-null mode counts as a change and resets the flash state.
     */
    private CameraControl.PhotoRequest.FlashMode lastMode = null;
    /**
     * Two-element band used by the lens-focus step: index 0 is the lower bound and index 1 the
     * upper. It is loaded only when needsFlashCheck holds, which is also the only case in which it
     * is read.
     */
    private Integer[] flashThresholds;
    private final boolean awbWarmUpEnabled;
    private final boolean aeWarmUpEnabled;
    /**
     * Wall-clock milliseconds of the last successful warm-up recording. The starting value of 0
     * lets the first converged frame record at once.
     */
    private final AtomicLong lastLogTime;

    /**
     * Every gate below is computed once here, so a change in capabilities or settings needs a new
     * dispatcher. Only the flash mode, lux, threshold and portrait suppliers are read again on
     * each frame.
     */
    public MetadataDispatcher(OneCameraCaptureSetting info, String logTag, CameraConfig settings,
                       Setting<Integer> thresholdSupplier,
                       Provider<Integer> afStateSink,
                       Provider<CameraControl.FocusState> focusModeSink,
                       Provider<Integer> aeStateSink,
                       Provider<Boolean> flashSink,
                       Provider<Integer> aeModeSink,
                       Provider<Integer> afSceneSink,
                       Provider<Float> focusDistanceSink,
                       Provider<Integer> afTriggerSink,
                       Provider<Integer> sensitivitySink,
                       Provider<Integer> boostSink,
                       Provider<Integer> isoProductSink,
                       Provider<Long> exposureSink,
                       Provider<Face[]> facesSink,
                       Provider<MeteringRectangle[]> afRegionsSink,
                       Provider<MeteringRectangle[]> aeRegionsSink,
                       Provider<Integer> sceneChangeSink,
                       Provider<Boolean> flashStateSink,
                       Provider<HashMap<String, Object>> metadataMapSink,
                       Provider<Long> timestampSink,
                       Provider<Float> lensPositionSink,
                       Provider<Long> exposureTimeSink,
                       Provider<Float> gainSink) throws Exception {
        this.logTag = logTag;
        this.thresholdSupplier = thresholdSupplier;
        this.focusModeSink = focusModeSink;
        this.afStateSink = afStateSink;
        this.aeStateSink = aeStateSink;
        this.flashSink = flashSink;
        this.sensitivitySink = sensitivitySink;
        this.boostSink = boostSink;
        this.exposureSink = exposureSink;
        this.isoProductSink = isoProductSink;
        this.aeModeSink = aeModeSink;
        this.afSceneSink = afSceneSink;
        this.facesSink = facesSink;
        this.afRegionsSink = afRegionsSink;
        this.aeRegionsSink = aeRegionsSink;
        this.sceneChangeSink = sceneChangeSink;
        this.flashStateSink = flashStateSink;
        this.afTriggerSink = afTriggerSink;
        this.metadataMapSink = metadataMapSink;
        this.timestampSink = timestampSink;
        this.focusDistanceSink = focusDistanceSink;
        this.lensPositionSink = lensPositionSink;
        this.exposureTimeSink = exposureTimeSink;
        this.gainSink = gainSink;
        this.hasSceneChange = settings.supportsAfSceneChange();
        this.hasFaces = settings.getSensitivityRange() != null;
        // Faces are dispatched when the camera can detect them.
        this.hasRegions = settings.getFaceDetectModes().contains(CameraConfig.HardwareLevel.FULL)
                || settings.getFaceDetectModes().contains(CameraConfig.HardwareLevel.SIMPLE);
        this.hasAeRegions = settings.hasAeRegions();
        this.hasFlash = settings.hasFlash();
        this.needsFlashCheck = settings.getFacing() == CameraControl.CameraFacing.FRONT && !settings.hasFlash();
        // Two steps write flashStateSink: the AE-state step when hasFlash holds, and the
        // lens-focus step when needsFlashCheck holds. Rejecting the combination keeps a single
        // writer for that sink.
        if (hasFlash && needsFlashCheck) {
            throw new Exception("Flash state from different resource at the same time.");
        }
        if (needsFlashCheck) {
            flashThresholds = UITuningController.getInstance().getUiTuning().getFrontFlashLuxRange(settings.getSensorType());
        }
        this.modeSupplier = info.getFlashModeSetting();
        this.iqTuningByLux = FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);
        this.useLuxThreshold = settings.hasFlash() && info.getCaptureMode().supportsFlashMode();
        // luxSupplier stays null unless both flags hold. dispatchFlashState runs only under
        // useLuxThreshold and reads luxSupplier only under iqTuningByLux, so it is non-null
        // whenever it is read.
        this.luxSupplier = (iqTuningByLux && useLuxThreshold) ? info.getRawHdrSetting() : null;
        this.useAfMode = info.isAutoNightEnabled();
        this.hasThumbnail = info.getCaptureFlags().isSceneMode();
        this.needsAwbLog = hasThumbnail
                || info.getCaptureMode().supportsPortraitScene()
                || (info.isSecondaryEnabled() && iqTuningByLux)
                || (info.isAutoNightEnabled() && settings.supportsAutoNight())
                || info.isNightInAppEnabled()
                || (info.getCaptureMode().supportsCaptureFrames()
                        && FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.USE_QUICK_THUMBNAIL"));
        this.logsAfDistance = true;
        this.forceLensFocus = needsFlashCheck || info.isNightSelfieActive() || info.isNightInHal();
        this.hasVendorTag = info.isManualAdjustEnabled();
        this.enabledSupplier = info.getAiSuperPortraitSetting();
        // awbWarmUp gates exposure-time dispatch, and aeWarmUp, set equal to it, gates gain
        // dispatch. These are separate from awbWarmUpEnabled and aeWarmUpEnabled below, which gate
        // recording into the warm-up store.
        this.awbWarmUp = (info.isNightInHal() && info.getRawHdrSetting() instanceof BooleanValueProvider)
                || (info.isAutoNightEnabled() && settings.supportsAutoNight());
        this.aeWarmUp = awbWarmUp;
        this.resultParser = CaptureResultParserFactory.create();
        // Recording also requires a capture mode that supports capture frames. The AWB set takes
        // the parser's optional keys and the AE set takes its required keys.
        this.awbWarmUpEnabled = FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.ENABLE_AWB_WARM_UP")
                && info.getCaptureMode().supportsCaptureFrames();
        if (awbWarmUpEnabled) {
            awbKeys = new HashSet<>();
            awbKeys.addAll(resultParser.getOptionalKeys());
        } else {
            awbKeys = null;
        }
        this.aeWarmUpEnabled = FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.ENABLE_AEC_WARM_UP")
                && info.getCaptureMode().supportsCaptureFrames();
        if (aeWarmUpEnabled) {
            aecKeys = new HashSet<>();
            aecKeys.addAll(resultParser.getRequiredKeys());
        } else {
            aecKeys = null;
        }
        this.debugEnabled = FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_IQ_DEBUG");
        // The debug set merges the parser's supported keys with the standard AF keys and the
        // vendor debug keys. Being a set, it reads a key listed twice only once per frame, and
        // afScene is added only in scene mode.
        if (debugEnabled) {
            debugKeys = new HashSet<>();
            debugKeys.addAll(resultParser.getSupportedKeys());
            debugKeys.add(CaptureResult.CONTROL_AF_MODE);
            debugKeys.add(CaptureResult.CONTROL_AF_STATE);
            debugKeys.add(CaptureResult.CONTROL_AF_REGIONS);
            debugKeys.add(VendorKeys.debugInfo);
            debugKeys.add(VendorKeys.debugExtraInfo);
            if (hasThumbnail) {
                debugKeys.add(VendorKeys.afScene);
            }
        } else {
            debugKeys = null;
        }
        lensFocusHelper = FloatExtractorFactory.create();
        lastLogTime = new AtomicLong(0);
    }

    /**
     * Looks up a vendor value by numeric id through the parser and forwards it to the AF-trigger
     * sink. A missing value is skipped. A lookup failure, or a value that is not an Integer and so
     * fails the cast, is swallowed by the catch.
     */
    private void dispatchVendorInt(TotalCaptureResultInfo result) {
        try {
            Object el = resultParser.getMetadataValue((short) 0x0a02, result);
            if (el != null) {
                afTriggerSink.update((Integer) el);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a flash-check state of exactly 1 can report that flash is needed; any other value or a
     * missing key reports false. With lux tuning, flash is needed when the lux setting is 0.
     * Otherwise it is needed when the threshold exceeds isoValue: a threshold of 800 with isoValue
     * 600 gives true, and 600 with 600 gives false.
     */
    private void dispatchFlashState(TotalCaptureResultInfo result) {
        try {
            Integer val = result.get(VendorKeys.flashCheckState);
            if ((val != null) && (val == 1)) {
                flashSink.update(iqTuningByLux
                        ? luxSupplier.get() == 0
                        : thresholdSupplier.get() > isoValue);
            } else {
                flashSink.update(false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the same key as dispatchExposureTime but feeds a different sink under a different
     * gate: this step runs under hasFaces, that one under awbWarmUp.
     */
    private void dispatchExposure(TotalCaptureResultInfo result) {
        Long val = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (val != null) {
            exposureSink.update(val);
        }
    }

    /**
     * ISO and boost are forwarded independently, but the product is only recomputed when both are
     * present in the same frame.
     */
    private void dispatchSensitivity(TotalCaptureResultInfo result) {
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null) {
            sensitivitySink.update(iso);
        }
        Integer boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        if (boost != null) {
            boostSink.update(boost);
        }
        if ((iso != null) && (boost != null)) {
            // The product is taken in int, then divided as float and truncated, so a boost of 100
            // leaves ISO unchanged. For example, ISO 333 with boost 101 gives 33633 / 100.0 =
            // 336.33, which is stored as 336.
            isoValue = (int) (iso * boost / 100.0F);
            isoProductSink.update(isoValue);
        }
    }

    private void dispatchAeState(TotalCaptureResultInfo result) {
        Integer val = result.get(CaptureResult.CONTROL_AE_STATE);
        if (val != null) {
            aeStateSink.update(val);
            // Only cameras with a flash take flash state from AE. FLASH_REQUIRED maps to true and
            // every other AE state maps to false.
            if(hasFlash){
                flashStateSink.update(val == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
            }
        }
    }

    /**
     * Forwards only the first element of the linear-gain array. A null or empty array sends
     * nothing, and a lookup failure is swallowed.
     */
    private void dispatchGain(TotalCaptureResultInfo result) {
        try {
            float[] val = result.get(StatsKeys.aecLinearGain);
            if ((val != null) && (val.length > 0)) {
                gainSink.update(val[0]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the parser's value for this numeric id to focusDistanceSink, not lensPositionSink.
     * A non-Float value fails the cast and is swallowed.
     */
    private void dispatchLensPosition(TotalCaptureResultInfo result) {
        try {
            Object val = resultParser.getMetadataValue((short) 0x0a01, result);
            if (val != null) {
                focusDistanceSink.update((Float) val);
            }
        } catch (Exception ignored) {
        }
    }

    private void dispatchExposureTime(TotalCaptureResultInfo result) {
        try {
            Long val = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (val != null) {
                exposureTimeSink.update(val);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other steps, this passes null through when the result has no faces, so the sink
     * also sees frames without face data.
     */
    private void dispatchFaces(TotalCaptureResultInfo result) {
        Face[] val = result.get(CaptureResult.STATISTICS_FACES);
        facesSink.update(val);
    }

    private void dispatchAfState(TotalCaptureResultInfo result) {
        Integer value = result.get(CaptureResult.CONTROL_AF_STATE);
        if (value != null) {
            afStateSink.update(value);
            if (logsAfDistance) {
                Float distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                if (distance != null) { // Only count if distance is available.
                    boolean scanning = (value == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                            || (value == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
                    boolean lost = (value == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)
                            || (value == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
                    // The third flag is true for any state that is neither scanning nor lost, so
                    // INACTIVE and both focused states count. For example, PASSIVE_FOCUSED gives
                    // (distance, false, true) and ACTIVE_SCAN gives (distance, true, false).
                    focusModeSink.update(new CameraControl.FocusState(distance, scanning, !scanning && !lost));
                }
            }
        }
    }

    /**
     * Builds a fresh map each frame and publishes it even when empty. Holding the debugKeys lock
     * keeps iteration exclusive with close, which clears the set, so after close every published
     * map is empty.
     */
    private void dispatchDebugMetadata(TotalCaptureResultInfo result) {
        if (debugKeys == null) return;
        synchronized (debugKeys) {
            HashMap<String, Object> map = new HashMap<>();
            for (CaptureResult.Key<Object> key : debugKeys) {
                // A failure on one key drops only that key, and the rest of the map is still
                // filled.
                try {
                    Object value = result.get(key);
                    if (value != null) {
                        // The parser gets first chance to name and convert a value. When it
                        // returns null, AF regions are stored as the raw array and any other key
                        // as formatted text under the key's own name.
                        Pair<String, Object> el = (resultParser != null) ? resultParser.parseResult(key, value) : null;
                        if (el != null) {
                            map.put(el.first, el.second);
                        } else {
                            if(CaptureResult.CONTROL_AF_REGIONS.getName().equals(key.getName())){
                                map.put(key.getName(), (MeteringRectangle[]) value);
                            }
                            else{
                                map.put(key.getName(), ObjectFormatter.format(value));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            if (metadataMapSink != null) {
                metadataMapSink.update(map);
            }
        }
    }

    /**
     * Writes each non-null AE key value into the warm-up store under this dispatcher's tag and the
     * key name. Keys absent from the frame are not written.
     */
    private void logAeResults(TotalCaptureResultInfo result) {
        if (aecKeys == null) return;
        synchronized (aecKeys) {
            for (CaptureResult.Key<Object> key : aecKeys) {
                Object el = result.get(key);
                if (el != null) {
                    WarmUpStore.getInstance().put(logTag, key.getName(), el);
                }
            }
        }
    }

    /**
     * Works the same way as logAeResults, but iterates the parser's optional keys.
     */
    private void logAwbResults(TotalCaptureResultInfo result) {
        if (awbKeys == null) return;
        synchronized (awbKeys) {
            for (CaptureResult.Key<Object> key : awbKeys) {
                Object el = result.get(key);
                if (el != null) {
                    WarmUpStore.getInstance().put(logTag, key.getName(), el);
                }
            }
        }
    }

    private void dispatchTimestamp(TotalCaptureResultInfo result) {
        Long val = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (val != null) {
            timestampSink.update(val);
        }
    }

    /**
     * AF and AE regions are forwarded independently, each only when present.
     */
    private void dispatchRegions(TotalCaptureResultInfo result) {
        MeteringRectangle[] afRegions = result.get(CaptureResult.CONTROL_AF_REGIONS);
        if (afRegions != null) {
            afRegionsSink.update(afRegions);
        }
        MeteringRectangle[] aeRegions = result.get(CaptureResult.CONTROL_AE_REGIONS);
        if (aeRegions != null) {
            aeRegionsSink.update(aeRegions);
        }
    }

    private void dispatchSceneChange(TotalCaptureResultInfo result) {
        Integer val = result.get(CaptureResult.CONTROL_AF_SCENE_CHANGE);
        if (val != null) {
            sceneChangeSink.update(val);
        }
    }

    /**
     * Forwards the vendor AF-scene value, and any failure in the lookup is swallowed.
     */
    private void dispatchThumbnail(TotalCaptureResultInfo result) {
        try {
            Integer val = result.get(VendorKeys.afScene);
            if (val != null) {
                afSceneSink.update(val);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the extracted float to the lens-position sink. For front cameras without a flash,
     * it also derives the flash state from the same value.
     */
    private void dispatchLensFocus(TotalCaptureResultInfo result) {
        try {
            Float lensFocal = lensFocusHelper.extractFloat(result);
            if (lensFocal != null) {
                lensPositionSink.update(lensFocal);
                if (needsFlashCheck) {
                    // Reset the flash state whenever the flash mode changes.
                    if (lastMode != modeSupplier.get()) {
                        flashStateSink.update(false);
                        lastMode = modeSupplier.get();
                    }
                    // In AUTO mode the two thresholds form a band. With {10, 20}, a value of 25
                    // turns flash on, 5 turns it off, and 15 keeps the previous state. Other modes
                    // only see the reset to false on a mode change.
                    if (CameraControl.PhotoRequest.FlashMode.AUTO.equals(modeSupplier.get())) {
                        if (lensFocal > flashThresholds[1]) {
                            flashStateSink.update(true);
                        } else if (lensFocal < flashThresholds[0]) {
                            flashStateSink.update(false);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the vendor AE mode to aeModeSink; update runs this only when auto night is enabled.
     */
    private void dispatchDetails(TotalCaptureResultInfo result) {
        try {
            Integer mode = result.get(VendorKeys.aeMode);
            if(mode != null){
                aeModeSink.update(mode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only the debug key set, under the same lock dispatchDebugMetadata holds, so a frame
     * in progress finishes before the set empties. All other sinks keep receiving updates.
     */
    @Override
    public void close() {
        if (debugKeys != null) {
            synchronized (debugKeys) {
                debugKeys.clear();
            }
        }
    }

    /**
     * Steps run in a fixed order on the calling thread. Sensitivity runs before flash state, so
     * dispatchFlashState compares against this frame's isoValue when the frame carries both ISO
     * keys.
     */
    @Override
    public void update(TotalCaptureResultInfo result) {
        dispatchAfState(result);
        dispatchAeState(result);
        if (hasSceneChange) {
            dispatchSceneChange(result);
        }
        dispatchTimestamp(result);
        if (hasFaces) {
            // hasFaces comes from the sensitivity range and gates sensitivity and exposure, not
            // faces.
            dispatchSensitivity(result);
            dispatchExposure(result);
        }
        if (hasRegions) {
            dispatchFaces(result);
        }
        if (hasAeRegions) {
            dispatchRegions(result);
        }
        if (useLuxThreshold) {
            dispatchFlashState(result);
        }

        if (useAfMode) {
            dispatchDetails(result);
        }

        if (hasThumbnail) {
            dispatchThumbnail(result);
        }
        if (needsAwbLog) {
            dispatchLensPosition(result);
        }
        if (hasVendorTag) {
            dispatchVendorInt(result);
        }
        if (debugEnabled) {
            dispatchDebugMetadata(result);
        }
        // Lens focus always runs in the flash-check, night-selfie and night-in-HAL cases.
        // Otherwise it runs only while the portrait setting reads true, and a null setting counts
        // as off.
        if (forceLensFocus || (enabledSupplier != null && enabledSupplier.get())) {
            dispatchLensFocus(result);
        }
        if (awbWarmUp) {
            dispatchExposureTime(result);
        }
        if (aeWarmUp) {
            dispatchGain(result);
        }
        // Record warm-up values at most once per second, once each enabled one of AWB and AE has
        // converged.
        if (awbWarmUpEnabled || aeWarmUpEnabled) {
            // For example, with the last record at 5000 ms, a frame at 5800 is skipped and one at
            // 6001 records if the enabled states have converged. A disabled feature counts as
            // converged.
            long timestamp = System.currentTimeMillis();
            long lastLog = 0;
            synchronized (lastLogTime) {
                lastLog = lastLogTime.get();
            }
            if (timestamp - lastLog > 1000) {
                boolean awbRoi = !awbWarmUpEnabled || result.get(CaptureResult.CONTROL_AWB_STATE) == CaptureResult.CONTROL_AWB_STATE_CONVERGED;
                boolean aeRoi = !aeWarmUpEnabled || result.get(CaptureResult.CONTROL_AE_STATE) == CaptureResult.CONTROL_AE_STATE_CONVERGED;
                // When the states have not converged, lastLogTime stays unchanged, so the next
                // frame checks again instead of waiting another second.
                if (awbRoi && aeRoi) {
                    if (awbWarmUpEnabled) {
                        logAwbResults(result);
                    }
                    if (aeWarmUpEnabled) {
                        logAeResults(result);
                    }
                    WarmUpStore.getInstance().setLastUpdateTime(timestamp);
                    synchronized (lastLogTime) {
                        lastLogTime.set(timestamp);
                    }
                }
            }
        }
    }
}
