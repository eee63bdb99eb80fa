/*
 * Runs a multi-frame night capture whose per-frame exposure comes from tuning tables. onConverged
 * snapshots the converged ISO, post-RAW boost, exposure time and EV. It then looks up a list of EV
 * offsets and limits in TuningController2, keyed by scene EV or by boosted ISO depending on a
 * feature flag, clamps the offsets when exposure compensation is in use, and rebuilds the receiver
 * list to hold one entry per offset. onStart gives the image processor the frame count, camera id,
 * device info, scaled ISO, EV and offsets, and caches the sensor ranges. applyCaptureParams sets
 * each frame either as a compensation index or as manual ISO, boost and exposure time, and
 * applyResetParams restores the manual snapshot.
 */
package app.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import logging.Log2;
import logging.Log2.LogTag;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import app.surface.PipelineFactory;
import app.tuning.TuningController2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NightArcsoftCapture extends ConvergedImageCapture {

    private final LogTag logTag = new LogTag("NightArcsoftImageCaptureCommand");

    private final ImageSize imageSize;
    private final Setting<Integer> isoSetting;
    private final Setting<Integer> postRawBoostSetting;
    private final Setting<Long> exposureTimeSetting;
    private final Setting<Float> evSetting;
    private final String cameraId;
    /**
     * Fixed per instance from the feature flag: when true, every tuning lookup in onConverged is
     * keyed by evBase, otherwise by scaledIso.
     */
    private final boolean isIqTuningByLux;

    /**
     * Sensor limits cached in onStart from deviceInfo and passed to EVInfoUtils for manual frames;
     * they stay null until onStart runs.
     */
    private Range<Long> exposureTimeRange = null;
    private Range<Integer> isoRange = null;
    private Range<Integer> postRawBoostRange = null;
    /**
     * Post-RAW boost limit from tuning, set in onConverged; -1 until then.
     */
    private int maxPostRawBoost = -1;

    /**
     * Converged values captured in onConverged; manual frames are derived from them, and
     * applyResetParams writes them back.
     */
    private int currentIso = 0;
    private int currentPostRawIsoBoost = 100;
    private int scaledIso = 0;
    private long currentExpTime = 0;
    /**
     * EV offsets relative to the converged exposure, one per frame; after onConverged the list
     * always holds at least one entry because of the fallbacks there.
     */
    private List<Float> evList;
    /**
     * Number of distinct values in evList, set in onStart and read by needResetEv.
     */
    private int numImgEv = 0;
    /**
     * Exposure-time bound from tuning, forwarded to EVInfoUtils; -1 until onConverged.
     */
    private long maxExposureTimeLimit = -1;
    private float evBase = 0;
    /**
     * Used only when autoEvSupported: the converged compensation index and its EV, which is the
     * index times exposureCompensationStep.
     */
    private int currentExposureCompensation = 0;
    private float currentEv = 0;

    public NightArcsoftCapture (
            PipelineFactory pipelineFactory, ImageSize imageSize, CaptureSession session, String cameraId,
            CameraConfig cameraConfig, OneCameraCaptureSetting cameraSetting, ImageReceiver thumbnailImageReceiver,
            int templateType, int captureTemplateType, List<ImageReceiver> builders,
            boolean waitAeConvergence, boolean waitAfConvergence, boolean screenFlashOn,
            Setting<Boolean> useFakeThumbnail, Setting<Integer> afState,
            Setting<Integer> aeState, Setting<Integer> isoSetting,
            Setting<Integer> postRawBoostSetting, Setting<Long> exposureTimeSetting, Setting<Float> evSetting,
            Setting<Boolean> lockFocusState, Provider<SessionState> sessionStateProvider) {
        super(cameraConfig, pipelineFactory, session, thumbnailImageReceiver, templateType, captureTemplateType,
                builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail,
                afState, aeState, lockFocusState,
                cameraSetting, sessionStateProvider);
        this.imageSize = imageSize;
        this.cameraId = cameraId;
        this.isoSetting = isoSetting;
        this.postRawBoostSetting = postRawBoostSetting;
        this.exposureTimeSetting = exposureTimeSetting;
        this.evSetting = evSetting;

        // Read once here, so all tuning lookups for this capture use the same keying even if the
        // flag changes later.
        isIqTuningByLux = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logTag, "IQ_TUNING_BY_LUX_SUPPORTED = " + isIqTuningByLux);
    }

     @Override
     protected boolean isZslCaptureEnabled() {
         // Always false for this command, so the base class never takes its ZSL path here.
         return false;
     }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder captureParamsSetting, int evIndex) {
        float evExtra = 0.0f;
        // An index past the end of the list is logged, and that frame gets a zero offset, which is
        // the converged exposure, instead of an exception.
        if (evIndex >= evList.size()) {
            Log2.error(logTag, "index overflow: " + evIndex + ", mNightCaptureEVList.size(): " + evList.size());
        }else {
            // get EV extra adjustment for the next capture
            evExtra = evList.get(evIndex);
        }

        // Compensation path: the offset is added to the converged EV and turned back into an
        // index; onConverged has already clamped the offsets, so the index falls within the
        // supported min and max.
        if (autoEvSupported) {
            float adjustedEV = currentEv + evExtra;
            // This rounds to the nearest step. With a step of 0.5, an EV of 0.9 gives 1.8 and
            // becomes 2.
            int adjustedExposureCompensation = Math.round(adjustedEV / exposureCompensationStep);
            Log2.info(logTag, "addExtraParamsForCapture { index = " + evIndex + ", mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv +
                    ", ev_adjust = " + evExtra + ", ev_adjust_final = " + adjustedEV + ", exposure_compensation_final = " + adjustedExposureCompensation + " }");
            captureParamsSetting.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, adjustedExposureCompensation);
        }  else {
            Log2.info(logTag, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost +
                    ", mCurrentExpTime = " + currentExpTime + ", index = " + evIndex + ", ev_adjust = " + evExtra + " }");
            // Manual path: EVInfoUtils derives ISO, boost and exposure time for the offset from
            // the converged triple, bounded by the sensor ranges from onStart and the tuning
            // limits from onConverged, so both must have run first.
            EVInfo adjustedInfo = EVInfoUtils.configureManualEVForCapture(evExtra, new EVInfo(currentIso, currentPostRawIsoBoost, currentExpTime),
                    isoRange, postRawBoostRange, maxPostRawBoost, exposureTimeRange, maxExposureTimeLimit);
            Log2.info(logTag, "capture "+evIndex +"th image with EVInfo { " + adjustedInfo.toString() + " }");
            // applyResetParams writes the same three mode values; keep the two methods in step
            // when changing either.
            captureParamsSetting.set(CaptureRequest.CONTROL_MODE, 3);
            captureParamsSetting.set(CaptureRequest.CONTROL_AE_MODE, 0);
            captureParamsSetting.set(CaptureRequest.FLASH_MODE, 0);
            captureParamsSetting.set(CaptureRequest.SENSOR_SENSITIVITY, adjustedInfo.iso);
            captureParamsSetting.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, adjustedInfo.postRawSensitivityBoost);
            captureParamsSetting.set(CaptureRequest.SENSOR_EXPOSURE_TIME, adjustedInfo.exposureTime);
        }

        captureParamsSetting.commit();
        captureParamsSetting.commit();
    }

    @Override
    protected void applyResetParams(CaptureRequestBuilder captureParamsSetting, int evIndex) {
        // Compensation frames never switch to manual values, so there is nothing to restore.
        if (autoEvSupported) {
            return;
        }

        // Writes back the snapshot from onConverged, undoing the offset of the last frame.
        captureParamsSetting.set(CaptureRequest.CONTROL_MODE, 3);
        captureParamsSetting.set(CaptureRequest.CONTROL_AE_MODE, 0);
        captureParamsSetting.set(CaptureRequest.FLASH_MODE, 0);
        captureParamsSetting.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
        captureParamsSetting.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, currentPostRawIsoBoost);
        captureParamsSetting.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExpTime);

        Log2.info(logTag, "addParamsForResetEV { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = " + currentPostRawIsoBoost +
                ", mCurrentExpTime = " + currentExpTime + ", index = " + evIndex + " }");
    }

    @Override
    protected boolean isUsingScreenFlash() {
        return true;
    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {
        // Counts distinct offsets, so [0, -2, -2, 0] gives 2. This reads evList, so onConverged
        // must have run before onStart.
        numImgEv = new HashSet<>(evList).size();
        Log2.info(logTag, "mNumImgEv = " + numImgEv);

        // Session parameters for the processor, keyed by negative short ids. builders.size()
        // equals the number of offsets only if onConverged has already rebuilt the list.
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -255, builders.size());
        map.put((short) -254, cameraId);
        map.put((short) -253, this.deviceInfo);
        map.put((short) -252, scaledIso);
        map.put((short) -250, evBase);
        map.put((short) -251, evList);

        imageProcessor.startSession(map);

        // Cached after startSession; only the manual path of applyCaptureParams uses them.
        exposureTimeRange = this.deviceInfo.getExposureTimeRangeNs();
        isoRange = this.deviceInfo.getSensitivityRange();
        postRawBoostRange = this.deviceInfo.getPostRawSensitivityBoostRange();
    }

    @Override
    protected boolean needResetEv() {

        // In compensation mode applyResetParams does nothing, so no reset is requested.
        if (autoEvSupported) {
            return false;
        }

        // reset when several distinct EVs are captured or the first EV is not 0
        return (numImgEv > 1) || (evList.get(0) != 0);
    }

    @Override
    protected void onConverged() {
        Log2.info(logTag, "onAEConverged");
        // A value of -1 means the metadata has not arrived, and the capture aborts with a
        // RuntimeException instead of tuning from it.
        currentIso = isoSetting.get();
        if (currentIso == -1) {
            throw new RuntimeException("Metadata not ready");
        }

        currentPostRawIsoBoost = postRawBoostSetting.get();
        // The boost is a percentage, so ISO 800 with boost 150 gives 800 * 150 / 100 = 1200. The
        // product is formed in int before the float division.
        scaledIso = (int) (currentIso * currentPostRawIsoBoost / 100f);
        currentExpTime = exposureTimeSetting.get();
        evBase = evSetting.get();

        // The raw table is looked up by evBase or scaledIso, and the per-frame offsets below are
        // then derived from it with the same key.
        List rawEVList = isIqTuningByLux
                ? TuningController2.getInstance().getTuningListByFloat(cameraId, deviceInfo.getSensorType(), evBase)
                : TuningController2.getInstance().getTuningListByInt(cameraId, deviceInfo.getSensorType(), scaledIso);
        Log2.info(logTag, "ev_table = " + rawEVList.toString());

        // calculate ev_extra list for each capture
        evList = isIqTuningByLux
                ? TuningController2.getInstance().getFloatListForFloat(cameraId, deviceInfo.getSensorType(), evBase, rawEVList, false)
                : TuningController2.getInstance().getFloatList(cameraId, deviceInfo.getSensorType(), scaledIso, rawEVList, false);
        // A null result from tuning becomes a single zero offset: one frame at the converged
        // exposure.
        if (evList == null) {
            Log2.error(logTag, "getCaptureEVList fail, use fallback list.");
            evList = new ArrayList<>();
            evList.add(0f);
        }
        Log2.info(logTag, "mNightCaptureEVList = " + evList.toString());

        // An empty list gets the same treatment, because needResetEv reads entry 0 and the
        // receiver rebuild needs one entry per frame.
        if (evList.size() == 0) {
            Log2.error(logTag, "CaptureEVList should not be empty, add fallback: 0f");
            evList.add(0f);
        }

        // in AE compensation mode, clamp each EV to the supported compensation range
        if (autoEvSupported) {
            // Offsets are relative to this compensation snapshot.
            currentExposureCompensation = exposureCompensation.get();
            currentEv = currentExposureCompensation * exposureCompensationStep;
            Log2.info(logTag, "mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv);

            // Example with step 0.5 and converged index 2: currentEv is 1.0. An offset of 3 gives
            // round(4.0 / 0.5) = 8. With a maximum of 6, the offset becomes 6 * 0.5 - 1.0 = 2.0,
            // so applyCaptureParams later lands exactly on 6.
            for (int i = 0; i < evList.size(); i++) {
                float eVAdjust = evList.get(i);
                float adjustedEV = currentEv + eVAdjust;
                int adjustedExposureCompensation = Math.round(adjustedEV / exposureCompensationStep);

                if (adjustedExposureCompensation > maxExposureCompensation) {
                    Log2.warn(logTag, "adjust mNightCaptureEVList: MAX_EXPOSURE_COMPENSATION reach"
                            + ", { index = " + i + ", ev_adjust_extra = " + eVAdjust + ", mCurrentEV = " + currentEv
                            + ", exposure_compensation_final = " + adjustedExposureCompensation
                            + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
                    adjustedExposureCompensation = maxExposureCompensation;
                    evList.set(i, adjustedExposureCompensation * exposureCompensationStep - currentEv);
                } else if (adjustedExposureCompensation < minExposureCompensation) {
                    Log2.warn(logTag, "adjust mNightCaptureEVList: MIN_EXPOSURE_COMPENSATION reach"
                            + ", { index = " + i + ", ev_adjust_extra = " + eVAdjust + ", mCurrentEV = " + currentEv
                            + ", exposure_compensation_final = " + adjustedExposureCompensation
                            + ", MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
                    adjustedExposureCompensation = minExposureCompensation;
                    evList.set(i, adjustedExposureCompensation * exposureCompensationStep - currentEv);
                }
            }
            Log2.info(logTag, "mNightCaptureEVList after adjust = " + evList.toString());
        }

        // Limits for the manual path, looked up by the same key as the EV table.
        maxExposureTimeLimit = isIqTuningByLux
                ? TuningController2.getInstance().getLongParamByFloat(cameraId, deviceInfo.getSensorType(), evBase)
                : TuningController2.getInstance().getLongParam(cameraId, deviceInfo.getSensorType(), scaledIso);
        Log2.info(logTag, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);

        // The boost limit depends only on camera and sensor type, not on the scene.
        maxPostRawBoost = TuningController2.getInstance().getIntValue(cameraId, deviceInfo.getSensorType());
        Log2.info(logTag, "mMaxPostRawSensitivityBoost = " + maxPostRawBoost);

        // repeat the first receiver once per EV entry
        ImageReceiver reference_builder_info = builders.get(0);
        // Assigns a new list rather than editing the old one, so the list given to the constructor
        // is left unchanged. builders.get(0) above requires that list to be non-empty.
        builders = new ArrayList<>();
        for (int i = 0; i < evList.size(); i++) {
            builders.add(reference_builder_info);
        }
    }
}
