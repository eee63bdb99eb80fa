/*
 * Runs a bracketed multi-frame still capture whose exposure is set per frame from a tuning table.
 * When onConverged runs, it reads the converged ISO, post-RAW boost, exposure time and lux, and
 * picks a normal, HDR or night scene. It then builds scMfCaptureEvList as one 0 EV entry per
 * original image followed by the tuned offsets, and rebuilds builders so there is one request per
 * entry. onStart sends these values to the image processor and loads the device's exposure-time
 * and sensitivity ranges. For each frame index, applyCaptureParams either shifts auto-exposure
 * compensation or writes manual sensor values, and applyResetParams writes the converged manual
 * values back.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.os.Build.VERSION_CODES;
import android.util.Range;

import com.arcsoft.common.SceneType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import logging.Log2;
import supplier.ValueSupplier;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.tuning.TuningController2;
import observable.BooleanValueProvider;
import app.util.Provider;
import observable.Setting;

/**
 * Relies on fields from ConvergedImageCapture: autoEvSupported, the compensation step and limits,
 * builders and deviceInfo. autoEvSupported alone decides between the compensation path and the
 * manual sensor path in each per-frame method.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
class ExposureBracketCommand extends ConvergedImageCapture {
    /**
     * Tag used for logging.
     */
    private final Log2.LogTag logTag = new Log2.LogTag("SCMFBoInAppImgCmd");

    /**
     * Supplies only the width and height handed to the processor in onStart.
     */
    private final ImageSize captureInfo;

    /**
     * Sensitivity, exposure time, boost, lux and the HDR flag are sampled in onConverged; a
     * sensitivity of -1 there aborts the capture with a RuntimeException.
     */
    private final Setting<Integer> sensitivitySource;
    private final Setting<Long> exposureTimeSource;
    private final Setting<Integer> postRawBoostSource;
    private final Setting<Float> luxSource;
    /**
     * Faces are sampled in onStart rather than onConverged and go straight into the processor's
     * session data.
     */
    private final Setting<Face[]> facesSource;
    private final Setting<Boolean> hdrSceneSource;
    /**
     * These suppliers are read only in onStart, only to fill the processor's session data; of the
     * two exposure suppliers, only the one matching the camera facing is read.
     */
    private final ValueSupplier<Rect> activeArraySource;
    private final ValueSupplier<Integer> sceneModeSource;
    private final ValueSupplier<Integer> backExposureSource;
    private final ValueSupplier<Integer> frontExposureSource;
    private final ValueSupplier<Integer> minExpCompSource;
    private final ValueSupplier<Integer> maxExpCompSource;

    /**
     * Keys every TuningController2 lookup together with the sensor type, and is also passed to the
     * processor.
     */
    private final String cameraId;
    /**
     * Converged sensor values set in onConverged; they are the base for each manual frame and what
     * applyResetParams writes back. The boost is divided by 100 when computing adjustedIso, so 100
     * leaves the ISO unchanged.
     */
    private int currentIso = 0;
    private int postRawIsoBoost = 100;
    /**
     * Effective ISO, used to index ISO-based tuning and compared with the night threshold.
     */
    private int adjustedIso = 0;
    private long currentExpTime = 0;
    /**
     * Null until onStart fills them; only the manual path of applyCaptureParams uses them.
     */
    private Range<Long> expTimeRange = null;
    private Range<Integer> isoRange = null;
    private Range<Integer> sensitivityRange = null;
    /**
     * Stay -1 until onConverged loads them from tuning.
     */
    private long maxExposureTimeLimit = -1;
    private int maxPostRawSensitivityBoost = -1;
    /**
     * Null until onConverged; applyCaptureParams and needResetEv dereference it, so onConverged
     * must run before them. Entry i is the EV offset for frame i.
     */
    private List<Float> scMfCaptureEvList;
    private float currentLux = 0;
    /**
     * Set only in auto-EV mode: the converged compensation index and that index times the step in
     * EV.
     */
    private int currentExposureCompensation = 0;
    private float currentEv = 0;
    private SceneType sceneType;
    /**
     * Fixed at construction; selects lux-based rather than ISO-based tuning lookups and night
     * detection.
     */
    private final boolean isIqTuningByLux;
    private final Setting<Integer> luxTuningSource;

    public ExposureBracketCommand(PipelineFactory pipelineFactory, ImageSize captureInfo,
                                  CaptureSession captureSession, String cameraId, CameraConfig config,
                                  OneCameraCaptureSetting deviceSetting, CaptureRequestBuilder.ImageReceiver imageReceiver,
                                  int templateType, int captureTemplateType,
                                  List<CaptureRequestBuilder.ImageReceiver> builders,
                                  boolean waitAeConvergence, boolean waitAfConvergence, boolean screenFlashOn,
                                  Setting<Boolean> useFakeThumbnail, Setting<Integer> afState,
                                  Setting<Integer> aeState, Setting<Integer> sensitivitySource,
                                  Setting<Integer> postRawBoostSource, Setting<Long> exposureTimeSource,
                                  Setting<Float> luxSource, Setting<Face[]> facesSource, Setting<Boolean> hdrSceneSource,
                                  ValueSupplier<Rect> activeArraySize, ValueSupplier<Integer> sceneModeSource,
                                  ValueSupplier<Integer> backExposureSource, ValueSupplier<Integer> frontExposureSource,
                                  ValueSupplier<Integer> minExpCompSource, ValueSupplier<Integer> maxExpCompSource,
                                  Setting<Boolean> lockFocusState, Provider<CameraControl.SessionState> sessionStateProvider) {
        super(config, pipelineFactory, captureSession, imageReceiver, templateType, captureTemplateType,
                builders,
                waitAeConvergence, waitAfConvergence,
                screenFlashOn, useFakeThumbnail,
                afState, aeState, lockFocusState, deviceSetting, sessionStateProvider);

        this.captureInfo = captureInfo;
        this.cameraId = cameraId;

        this.sensitivitySource = sensitivitySource;
        this.exposureTimeSource = exposureTimeSource;
        this.postRawBoostSource = postRawBoostSource;
        this.luxSource = luxSource;
        this.facesSource = facesSource;
        this.hdrSceneSource = hdrSceneSource;
        this.activeArraySource = activeArraySize;
        this.sceneModeSource = sceneModeSource;
        this.backExposureSource = backExposureSource;
        this.frontExposureSource = frontExposureSource;
        this.minExpCompSource = minExpCompSource;
        this.maxExpCompSource = maxExpCompSource;

        // The flag is read once here, so a change to it only affects commands built afterwards.
        this.isIqTuningByLux = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.i(logTag, "IQ_TUNING_BY_LUX_SUPPORTED = " + this.isIqTuningByLux);
        // With the flag off, luxTuningSource is a provider built from 0; the night test reads it
        // only when the flag is on, so that value never affects the scene.
        this.luxTuningSource = isIqTuningByLux ? deviceSetting.getRawHdrSetting()
                : new BooleanValueProvider<>(0);

    }

    @Override
    protected boolean isZslCaptureEnabled() {
        // Reports ZSL capture as disabled for every capture made by this command.
        return false;
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder builder, int index) {
        // An empty list leaves the builder untouched, with no commit.
        if (scMfCaptureEvList.size() == 0) {
            return;
        }
        float evAdjust;
        // An index past the list end is logged and treated as a 0 EV shift: in auto mode the frame
        // gets the converged compensation index, in manual mode the converged values go through
        // the same EV helper.
        if (index >= scMfCaptureEvList.size()) {
            Log2.e(logTag, "index overflow: " + index + ", mScMfCaptureEVList.size(): " + scMfCaptureEvList.size());
            evAdjust = 0;
        }else{
            evAdjust = scMfCaptureEvList.get(index);
        }

        // AE stays on here and only the compensation index moves, e.g. step 1/3, currentEv 0.667
        // and evAdjust -2 give round(-1.333 / 0.333) = -4; onConverged already clamped the list so
        // this stays within the limits.
        if (autoEvSupported) {
            float evAdjustFinal = currentEv + evAdjust;
            // This rounds to the nearest step, halves upward. With step 0.5 and currentEv 0, an
            // evAdjust of -1.25 gives -2.5 and is sent as -2.
            int exposureCompensationFinal = Math.round(evAdjustFinal / exposureCompensationStep);
            Log2.i(logTag, "addExtraParamsForCapture { index = " + index 
                + ", mCurrentExposureCompensation = " + currentExposureCompensation
                + ", mCurrentEV = " + currentEv 
                + ", ev_adjust = " + evAdjust 
                + ", ev_adjust_final = " + evAdjustFinal 
                + ", exposure_compensation_final = " + exposureCompensationFinal
                + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensationFinal);
        } else {
            Log2.i(logTag, "addExtraParamsForCapture { mCurrentISO = " + currentIso 
                + ", mCurrentPostRawISOBoost = " + postRawIsoBoost 
                + ", mCurrentExpTime = " + currentExpTime
                + ", index = " + index
                + ", ev_adjust = " + evAdjust
                + " }");
            // The helper gets the EV shift, the converged ISO, boost and exposure, the two
            // sensitivity ranges and exposure range loaded in onStart, and the boost and
            // exposure-time limits loaded in onConverged; the ranges are still null if onStart has
            // not run.
            EVInfo evInfo = EVInfoUtils.configureManualEVForCapture(evAdjust,
                new EVInfo(currentIso, postRawIsoBoost, currentExpTime),
                isoRange, sensitivityRange, maxPostRawSensitivityBoost,
                expTimeRange, maxExposureTimeLimit);
            Log2.i(logTag, "capture " + index + "th image with EVInfo { "
                 + evInfo.toString() + " }");
            // OFF_KEEP_STATE stops the 3A routines without clearing their state, and AE off makes
            // the camera use the sensor values set below; flash is also turned off for these
            // frames.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, evInfo.iso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, evInfo.postRawSensitivityBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, evInfo.exposureTime);
        }
        builder.commit();
        builder.commit();
    }

    /**
     * Acts only in manual mode, writing the converged ISO, boost and exposure with AE off; in auto
     * mode it sets nothing. Unlike applyCaptureParams, it never calls commit.
     */
    @Override
    protected void applyResetParams(CaptureRequestBuilder builder, int index) {
        if (!autoEvSupported) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postRawIsoBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExpTime);
            Log2.i(logTag, "addParamsForResetEV { mCurrentISO = " + currentIso 
                + ", mCurrentPostRawISOBoost = " + postRawIsoBoost 
                + ", mCurrentExpTime = " + currentExpTime 
                + ", index = " + index
                + " }");
        }
    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {
        // The processor receives one map of fixed negative short keys to values; -255 holds the
        // current builders count, which is the per-EV count once onConverged has replaced
        // builders, and -501 holds the EV list.
        HashMap<Short, Object> userData = new HashMap<Short, Object>();
        userData.put((short) -255, builders.size());
        userData.put((short) -254, captureInfo.getWidth());
        userData.put((short) -253, captureInfo.getHeight());
        userData.put((short) -504, adjustedIso);
        userData.put((short) -500, currentLux);
        userData.put((short) -511, facesSource.get());
        userData.put((short) -510, activeArraySource.get());
        userData.put((short) -509, cameraId);
        userData.put((short) -508, deviceInfo);
        userData.put((short) -507, maxExpCompSource.get());
        userData.put((short) -506, minExpCompSource.get());
        // Chooses the front or back exposure supplier by the facing deviceInfo reports; the other
        // supplier is not read.
        userData.put((short) -505, deviceInfo.getFacing() == CameraControl.CameraFacing.FRONT
                ? frontExposureSource.get():backExposureSource.get());
        userData.put((short) -503, sceneType);
        userData.put((short) -502, sceneModeSource.get());
        userData.put((short) -501, scMfCaptureEvList);

        imageProcessor.startSession(userData);

        // Loaded after startSession; isoRange and sensitivityRange both come from
        // getSensitivityRange and are passed to the EV helper as separate arguments.
        expTimeRange = deviceInfo.getExposureTimeRangeNs();
        isoRange = deviceInfo.getSensitivityRange();
        sensitivityRange = deviceInfo.getSensitivityRange();
    }

    /**
     * In manual mode a reset is needed only when the list is non-empty and its last entry is
     * nonzero: [0, -2, 2] gives true, while [0, 0] or an empty list gives false.
     */
    @Override
    protected boolean needResetEv() {
        // when autoEvSupported is true, do not need reset ev
        return autoEvSupported ? false : ((scMfCaptureEvList.size() > 0) && (scMfCaptureEvList.get(scMfCaptureEvList.size() - 1) != 0));
    }

    /**
     * Must run before applyCaptureParams and needResetEv. When the sensitivity reads -1 it throws
     * after currentIso has already been set to -1.
     */
    @Override
    protected void onConverged() {
        Log2.i(logTag, "onAEConverged");

        currentIso = sensitivitySource.get();
        if (currentIso == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        postRawIsoBoost = postRawBoostSource.get();
        // Integer product first, then float division, then truncation: ISO 800 with boost 150
        // gives 800 * 150 / 100 = 1200.
        adjustedIso = (int) (currentIso * postRawIsoBoost / 100f);
        currentExpTime = exposureTimeSource.get();
        currentLux = luxSource.get();
        sceneType = SceneType.SCENE_NORMAL;
        // Scene detection runs unless the flag reports disabled, in which case the scene stays
        // normal; HDR takes priority over night.
        if (!FeatureFlags.getInstance().isDisabled("com.hmdglobal.camera.DISABLE_PORTRAIT_SCENE")) {
            if (hdrSceneSource.get()) {
                sceneType = SceneType.SCENE_HDR;
            } else if (isIqTuningByLux ? luxTuningSource.get() != 0:adjustedIso >= TuningController2.getInstance().getMax(cameraId, deviceInfo.getSensorType())) {
                // Night is chosen when the lux tuning setting is nonzero in lux mode, or else when
                // the effective ISO reaches the tuning maximum for this camera and sensor, e.g.
                // 1200 against a maximum of 1200 counts as night.
                sceneType = SceneType.SCENE_NIGHT;
            }
        }
        Log2.i(logTag, "mSceneType = " + sceneType);

        List<CameraControl.PhotoRequest.ExposureCompensation> ev_table;
        // The EV table is looked up by lux or by effective ISO, using the scene just chosen.
        if (isIqTuningByLux) {
            ev_table = TuningController2.getInstance().getTuningList(cameraId, deviceInfo.getSensorType(), currentLux, sceneType);
        } else {
            ev_table = TuningController2.getInstance().getParamList(cameraId, deviceInfo.getSensorType(), adjustedIso, sceneType);
        }
        Log2.i(logTag, "ev_table = " + ev_table.toString());
        // HDR or night with no table entries falls back to normal, so onStart reports normal and
        // the list ends up holding only the prepended zeros.
        if (ev_table.size() == 0 && sceneType != SceneType.SCENE_NORMAL) {
            // reset SceneType to SCENE_NORMAL
            sceneType = SceneType.SCENE_NORMAL;
            Log2.e(logTag, "reset mSceneType = " + sceneType);
        }
        // An empty table gives an empty mutable list without calling the adjust step; the zeros
        // are then prepended into it.
        scMfCaptureEvList = (ev_table.size() == 0) ? new ArrayList<Float>() :
                (isIqTuningByLux ? TuningController2.getInstance().getAdjustedFloatListForFloat(cameraId, deviceInfo.getSensorType(), currentLux, ev_table, false)
                        : TuningController2.getInstance().getAdjustedFloatList(cameraId, deviceInfo.getSensorType(), adjustedIso, ev_table, false));
        // A null result from the adjust step becomes an empty list, so capture goes on with only
        // the normal frames.
        if (scMfCaptureEvList == null) {
            Log2.e(logTag, "getMfCaptureEVList fail, use fallback list.");
            scMfCaptureEvList = new ArrayList<>();
        }
        // prepend a 0 EV entry for each normal image
        for (int i = 0; i < builders.size(); i++) {
            // builders still holds the original normal images here. Example: table [-2, 2]
            // with one normal image becomes [0, -2, 2].
            scMfCaptureEvList.add(0, 0f);
        }
        Log2.i(logTag, "mScMfCaptureEVList = " + scMfCaptureEvList.toString());
        if (autoEvSupported) {
            currentExposureCompensation = exposureCompensation.get();
            // Converts the compensation index to EV, e.g. index 2 at step 1/3 gives 0.667.
            currentEv = currentExposureCompensation * exposureCompensationStep;
            Log2.i(logTag, "mCurrentExposureCompensation = " + currentExposureCompensation + 
                ", mCurrentEV = " + currentEv);
            for (int index = 0; index < scMfCaptureEvList.size(); index++) {
                float evAdjustExtra = scMfCaptureEvList.get(index);
                // adjust mHdrCaptureEVList here for case: mCurrentExposureCompensation + ev_adjust_extra > MAX_EXPOSURE_COMPENSATION or
                // mCurrentExposureCompensation + ev_adjust_extra < MIN_EXPOSURE_COMPENSATION
                int exposureCompensationFinal = Math.round((currentEv + evAdjustExtra) / exposureCompensationStep);
                // An entry whose summed index lies above the maximum is overwritten so that, with
                // currentEv added, it gives the maximum index times the step.
                if (exposureCompensationFinal > maxExposureCompensation) {
                    Log2.w(logTag, "adjust mHdrCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + index 
                        + ", ev_adjust_extra = " + evAdjustExtra 
                        + ", mCurrentEV = " + currentEv 
                        + ", exposure_compensation_final = " + exposureCompensationFinal 
                        + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation 
                        + " }");
                    // Example: step 0.5, max index 4, currentEv 1.0 and entry 2 give round(3.0 /
                    // 0.5) = 6, so the entry becomes 4 * 0.5 - 1.0 = 1.0, which applyCaptureParams
                    // turns back into index 4.
                    scMfCaptureEvList.set(index, maxExposureCompensation * exposureCompensationStep - currentEv);
                } else if (exposureCompensationFinal < minExposureCompensation) {
                    Log2.w(logTag, "adjust mHdrCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + index 
                        + ", ev_adjust_extra = " + evAdjustExtra 
                        + ", mCurrentEV = " + currentEv 
                        + ", exposure_compensation_final = " + exposureCompensationFinal 
                        + ", MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation 
                        + " }");
                    // Same for the minimum: step 0.5, min index -4, currentEv 1.0 and entry -4
                    // give round(-3.0 / 0.5) = -6, so the entry becomes -2.0 - 1.0 = -3.0, giving
                    // index -4 at capture.
                    scMfCaptureEvList.set(index, minExposureCompensation * exposureCompensationStep - currentEv);
                }
            }
            Log2.i(logTag, "mScMfCaptureEVList after adjust = " + scMfCaptureEvList.toString());
        }
        // Both limits are fetched whichever EV path is active, but only the manual path passes
        // them to the helper.
        maxExposureTimeLimit = isIqTuningByLux ? TuningController2.getInstance().getLongValueByFloat(cameraId, deviceInfo.getSensorType(), currentLux) :  TuningController2.getInstance().getLongValue(cameraId, deviceInfo.getSensorType(), adjustedIso);
        Log2.i(logTag, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);
        maxPostRawSensitivityBoost = TuningController2.getInstance().getIntValue(cameraId, deviceInfo.getSensorType());
        Log2.i(logTag, "mMaxPostRawSensitivityBoost = " + maxPostRawSensitivityBoost);
        // Must follow the prepend loop, which reads the original builder count. builders
        // must not be empty, since get(0) is taken.
        CaptureRequestBuilder.ImageReceiver imageReceiver = builders.get(0);
        // Each entry gets its own request slot, all using the first receiver, so [0, -2, 2] gives
        // three requests and frame index i uses entry i.
        builders = new ArrayList<>();
        for (int i = 0; i < scMfCaptureEvList.size(); i++) {
            builders.add(imageReceiver);
        }
    }
}
