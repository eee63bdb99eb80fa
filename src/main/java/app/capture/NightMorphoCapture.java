/*
 * Runs a single-camera night burst in which each frame gets its own exposure offset. onConverged
 * reads the converged ISO, boost, exposure time, lux and faces, fetches a per-frame EV offset list
 * from MorphoTuningController, and resizes builders to one receiver per entry. onStart hands the
 * session parameters, including that list, to the ImageProcessor and loads the device ranges.
 * applyCaptureParams then sets each frame's exposure, and applyResetParams puts the converged
 * values back. captureEvList stays null until onConverged runs, so onStart, needResetEv and
 * applyCaptureParams all need that call first; the manual branch also needs the ranges from
 * onStart.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera.util.AlignmentUtil;
import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;
import logging.Log2;
import logging.Log2.LogTag;
import scene.SceneData;
import supplier.ValueSupplier;
import app.util.Provider;
import observable.Setting;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;

/**
 * Most state is not set in the constructor: onConverged fills the exposure values, caps and EV
 * list, and onStart fills the device ranges.
 */
@TargetApi(21)
class NightMorphoCapture extends ConvergedImageCapture {
    private final LogTag logger = new LogTag("NightMorphoImageCaptureCommand");

    /**
     * Only onStart reads its width and height, which go to the processor as plain values and as
     * the width aligned with the device Y stride.
     */
    private final ImageSize sensorInfo;
    private final String cameraId;
    /**
     * These suppliers are read once, in onConverged, and the snapshot drives both the tuning
     * lookups and the manual exposure values.
     */
    private final Setting<Integer> isoSupplier;
    private final Setting<Integer> boostSupplier;
    private final Setting<Long> expTimeSupplier;
    private final Setting<Face[]> facesSupplier;
    private final Setting<Float> luxSupplier;
    /**
     * Both are read in onStart, and zoom is read again for every frame in applyCaptureParams.
     */
    private final ValueSupplier<Rect> activeArrayRectSupplier;
    private final ValueSupplier<Float> zoomSupplier;

    /**
     * These stay null until onStart and are used only by the manual branch of applyCaptureParams.
     */
    private Range<Long> exposureTimeRange = null;
    private Range<Integer> isoRange = null;
    private Range<Integer> postRawBoostRange = null;

    /**
     * Converged values. postRawBoost is a percentage, so 100 means no boost, and boostedIso is iso
     * scaled by it.
     */
    private int iso = 0;
    private int postRawBoost = 100;
    private int boostedIso = 0;
    private long exposureTime = 0;
    /**
     * A non-null, non-empty array selects the face variant of every tuning lookup.
     */
    private Face[] faces = null;

    /**
     * Number of distinct EV offsets. onStart sets it and needResetEv reads it.
     */
    private int evCount = 0;
    /**
     * Per-scene caps from the tuning controller, -1 until onConverged runs, passed to EVInfoUtils
     * in manual mode.
     */
    private long maxExposureTime = -1;
    private int maxPostRawBoost = -1;
    /**
     * One EV offset per frame. In auto mode onConverged may overwrite entries so each frame stays
     * inside the compensation limits.
     */
    private List<Float> captureEvList;
    private float lux = 0f;
    private SceneData exposureInfo = SceneData.createDefault();
    /**
     * Fixed per instance; it chooses lux-keyed or boosted-ISO-keyed tuning for every lookup in
     * onConverged.
     */
    private final boolean iqTuningByLuxSupported;

    /**
     * Auto-EV state captured at convergence; each frame's offset is added to currentEv.
     */
    private int currentExposureCompensation = 0;
    private float currentEv = 0;

    public NightMorphoCapture(PipelineFactory pipelineFactory, ImageSize sensorInfo, CaptureSession session,
                       String cameraId, CameraConfig deviceInfo,
                       OneCameraCaptureSetting captureSetting,
                       ImageReceiver imageReceiver, int templateType, int captureTemplateType,
                       List<ImageReceiver> builders, boolean waitAeConvergence, boolean waitAfConvergence,
                       boolean screenFlashOn, Setting<Boolean> useFakeThumbnail,
                       Setting<Integer> afState,
                       Setting<Integer> aeState,
                       Setting<Integer> isoSupplier, Setting<Integer> boostSupplier,
                       Setting<Long> expTimeSupplier,
                       Setting<Float> luxSupplier,
                       Setting<Face[]> facesSupplier,
                       ValueSupplier<Rect> activeArrayRectSupplier,
                       ValueSupplier<Float> zoomSupplier,
                       Setting<Boolean> lockFocusState,
                       Provider<SessionState> sessionProvider) {
        super(deviceInfo, pipelineFactory, session, imageReceiver, templateType, captureTemplateType,
                builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail,
                afState, aeState, lockFocusState,
                captureSetting, sessionProvider);

        this.sensorInfo = sensorInfo;

        this.cameraId = cameraId;
        this.isoSupplier = isoSupplier;
        this.boostSupplier = boostSupplier;
        this.expTimeSupplier = expTimeSupplier;
        this.luxSupplier = luxSupplier;
        this.facesSupplier = facesSupplier;
        this.activeArrayRectSupplier = activeArrayRectSupplier;
        this.zoomSupplier = zoomSupplier;

        iqTuningByLuxSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");

        Log2.i(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLuxSupported);
    }

    @Override
    protected boolean isZslCaptureEnabled() {
        return false;
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder builder, int capture_index) {
        // Applied to every frame from the zoom at that moment, before the exposure keys.
        HighResUtil.applySuperResolution(zoomSupplier.get(), deviceInfo, builder);

        // get ev adjustment from the night capture EV list
        float ev_adjust = 0;
        // An index past the list is logged and falls back to an offset of 0, so that frame uses
        // the base exposure.
        if (capture_index >= captureEvList.size()) {
            Log2.e(logger, "index overflow: " + capture_index + ", mNightCaptureEVList.size(): " + captureEvList.size());
        } else {
            ev_adjust = captureEvList.get(capture_index);
        }

        // In auto mode onConverged has already clamped the offsets, so adding currentEv back
        // brings the rounded index at most to the device limit.
        if (autoEvSupported) {
            float ev_adjust_final = ev_adjust + currentEv;
            // This rounds to the nearest step, halves upward. With a step of 1/3 EV, 0.5 EV gives
            // 1.5 and becomes 2, and -0.5 EV becomes -1.
            int exposure_compensation_final = Math.round(ev_adjust_final / exposureCompensationStep);
            Log2.i(logger, "addExtraParamsForCapture { index = " + capture_index + ", mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv + ", ev_adjust = " + ev_adjust + ", ev_adjust_final = " + ev_adjust_final + ", exposure_compensation_final = " + exposure_compensation_final + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            // add extra parameters into CaptureRequestBuilder
            Log2.i(logger, "addExtraParamsForCapture { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + ", index = " + capture_index + ", ev_adjust = " + ev_adjust + " }");

            // EVInfoUtils derives ISO, boost and exposure time from the offset and the converged
            // base, bounded by the device ranges and the tuning caps.
            final EVInfo adjust_ev_info = EVInfoUtils.configureManualEVForCapture(
                    ev_adjust, new EVInfo(iso, postRawBoost, exposureTime),
                    isoRange, postRawBoostRange, maxPostRawBoost,
                    exposureTimeRange, maxExposureTime
            );
            Log2.i(logger, "capture " + capture_index + "th image with EVInfo { " + adjust_ev_info.toString() + " }");

            // Full control off with state kept, AE off and flash off, so the manual sensor values
            // below take effect as given.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, adjust_ev_info.iso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, adjust_ev_info.postRawSensitivityBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, adjust_ev_info.exposureTime);
        }
        builder.commit();
        builder.commit();
    }

    @Override
    protected void applyResetParams(CaptureRequestBuilder builder, int capture_index) {
        // Manual mode only: writes back exactly the converged ISO, boost and exposure time. In
        // auto mode nothing is set.
        if (!autoEvSupported) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postRawBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            Log2.i(logger, "addParamsForResetEV { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + ", index = " + capture_index + " }");
        }
    }

    @Override
    protected boolean isUsingScreenFlash() {
        return true;
    }

    @Override
    protected void onStart(ImageProcessor processor) {
        // Counts distinct offsets, for example [0, 1, 1] gives 2; duplicates are still captured as
        // separate frames.
        evCount = new HashSet<>(captureEvList).size();
        Log2.i(logger, "mNumImgEv = " + evCount);

        // session parameters for the processor, keyed by protocol id
        HashMap<Short, Object> config = new HashMap<>();
        // builders.size() here already equals the EV list length, because onConverged rebuilt
        // builders.
        config.put((short) -255, builders.size());
        config.put((short) -254, sensorInfo.getWidth());
        config.put((short) -253, sensorInfo.getHeight());
        config.put((short) -252, AlignmentUtil.alignUp(sensorInfo.getWidth(), deviceInfo.getYStride()));
        config.put((short) -251, 17);

        config.put((short) -250, evCount);
        config.put((short) -249, 0);
        config.put((short) -248, 8);
        config.put((short) -247, boostedIso);
        config.put((short) -237, lux);
        config.put((short) -246, exposureInfo.customParam.getValue());
        // Faces and the active array are read fresh here, not from the faces snapshot taken at
        // convergence.
        config.put((short) -244, facesSupplier.get());
        config.put((short) -243, activeArrayRectSupplier.get());

        config.put((short) -242, cameraId);
        config.put((short) -241, deviceInfo);

        config.put((short) -245, captureEvList);
        config.put((short) -240, zoomSupplier.get());
        config.put((short) -236, exposureInfo);

        // The session starts before the ranges load; the ranges are needed only later, in
        // applyCaptureParams.
        processor.startSession(config);

        // Reloaded from deviceInfo on every start.
        exposureTimeRange = deviceInfo.getExposureTimeRangeNs();
        isoRange = deviceInfo.getSensitivityRange();
        postRawBoostRange = deviceInfo.getPostRawSensitivityBoostRange();
    }

    /**
     * Only in manual mode. A reset is needed when the list holds more than one distinct EV, or
     * when its first entry is not 0. [1, 1] and [1, -1] reset; [0] does not. This relies on
     * evCount from onStart and on onConverged never leaving the list empty.
     */
    @Override
    protected boolean needResetEv() {
        if (autoEvSupported) {
            return false;
        }
        return evCount > 1 || captureEvList.get(0) != 0f;
    }

    @Override
    protected void onConverged() {
        Log2.i(logger, "onAEConverged");

        // get current ExposureInfo
        faces = facesSupplier.get();
        // -1 aborts with an exception; faces has already been updated by then, but the other
        // fields keep their earlier values.
        iso = isoSupplier.get();
        if (iso == -1) {
            // There was some issue getting the sensor values from the metadata
            throw new RuntimeException("Metadata not ready");
        }
        postRawBoost = boostSupplier.get();
        // The int product is scaled by a float and truncated, for example 333 at 110 gives 366.3,
        // stored as 366.
        boostedIso = (int) (iso * postRawBoost / 100f);
        exposureTime = expTimeSupplier.get();
        lux = luxSupplier.get();

        // get ev table
        List<app.camera2.CameraControl.PhotoRequest.ExposureCompensation> ev_table;
        // The ev_table chosen here is passed back into the list lookup below, so both must use the
        // same key, lux or ISO.
        if (iqTuningByLuxSupported) {
            ev_table = MorphoTuningController.getInstance().getDetailedSettingsByLux(cameraId, deviceInfo.getSensorType(),
                    lux,
                    faces != null && faces.length > 0);
        } else {
            ev_table = MorphoTuningController.getInstance().getDetailedSettingsByIso(cameraId, deviceInfo.getSensorType(),
                    boostedIso,
                    faces != null && faces.length > 0);
        }
        Log2.i(logger, "ev_table = " + ev_table.toString());

        // get getCaptureEVList
        if (iqTuningByLuxSupported) {
            captureEvList = MorphoTuningController.getInstance().getFloatTuningByLux(cameraId, deviceInfo.getSensorType(),
                    lux,
                    faces != null && faces.length > 0,
                    ev_table, false);
        } else {
            captureEvList = MorphoTuningController.getInstance().getFloatTuningByIso(cameraId, deviceInfo.getSensorType(),
                    boostedIso,
                    faces != null && faces.length > 0,
                    ev_table, false);
        }
        // A null result becomes [0] and an empty one gets 0 appended, so the list always holds at
        // least one entry afterwards. needResetEv and the builder resizing rely on that.
        if (captureEvList == null) {
            Log2.e(logger, "getCaptureEVList fail, use fallback list.");
            captureEvList = new ArrayList<>();
            captureEvList.add(0f);
        }
        if (captureEvList.size() == 0) {
            Log2.e(logger, "CaptureEVList should not be empty, add fallback: 0f");
            captureEvList.add(0f);
        }
        Log2.i(logger, "mNightCaptureEVList = " + captureEvList.toString());

        // Entries whose total compensation index falls outside [min, max] are overwritten in place
        // with the EV adjustment that reaches the limit from currentEv. For example, a step of 1/3,
        // a max of 12 and a currentEv of 1.0 store 3.0.
        if (autoEvSupported) {
            currentExposureCompensation = exposureCompensation.get();
            // Converts the current index to EV, for example index 3 at a step of 1/3 is 1.0.
            currentEv = currentExposureCompensation* exposureCompensationStep;
            Log2.i(logger, "mCurrentExposureCompensation = " + currentExposureCompensation + ", mCurrentEV = " + currentEv);
            // adjust captureEvList
            for (int index = 0; index < captureEvList.size(); ++index) {
                float ev_adjust_extra = captureEvList.get(index);
                // A low example: step 1/3, minimum -12, currentEv 0 and entry -5 give index -15,
                // below -12, so the entry becomes -4.0.
                int exposure_compensation_final = Math.round((currentEv + ev_adjust_extra) / exposureCompensationStep);
                if (exposure_compensation_final > maxExposureCompensation) {
                    Log2.w(logger, "adjust mNightCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + index + ", ev_adjust_extra = " + ev_adjust_extra + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
                    captureEvList.set(index, maxExposureCompensation * exposureCompensationStep - currentEv);
                } else if (exposure_compensation_final < minExposureCompensation) {
                    Log2.w(logger, "adjust mNightCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + index + ", ev_adjust_extra = " + ev_adjust_extra + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
                    captureEvList.set(index, minExposureCompensation * exposureCompensationStep - currentEv);
                }
            }
            Log2.i(logger, "mNightCaptureEVList after adjust = " + captureEvList.toString());
        }

        if (iqTuningByLuxSupported) {
            // Caps the exposure time that the manual branch may use, looked up with the same key
            // and face flag as the EV list.
            maxExposureTime = MorphoTuningController.getInstance().getLongTuningByLux(cameraId, deviceInfo.getSensorType(), lux,
                    faces != null && faces.length > 0);
        } else {
            maxExposureTime = MorphoTuningController.getInstance().getLongTuningByIso(cameraId, deviceInfo.getSensorType(), boostedIso,
                    faces != null && faces.length > 0);
        }
        Log2.i(logger, "mMaxExposureTimeLimit = " + maxExposureTime);

        // The boost cap depends only on the camera and sensor type, not on lux or ISO.
        maxPostRawBoost = MorphoTuningController.getInstance().getIntTuning(cameraId, deviceInfo.getSensorType());
        Log2.i(logger, "mMaxPostRawSensitivityBoost = " + maxPostRawBoost);

        // set captureBuilders
        ImageReceiver receiver = builders.get(0);
        builders = new ArrayList<>();
        for (int index = 0; index < captureEvList.size(); ++index) {
            builders.add(receiver);
        }
    }
}
