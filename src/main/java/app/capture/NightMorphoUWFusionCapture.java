/*
 * Runs the night burst for a main/aux camera fusion pair, on top of UwFusionCaptureCommand.
 * onAeConverged snapshots ISO, boost, exposure time, lux and faces, then replaces the inherited
 * evCompensations list in place with tuning-controller offsets. In auto-EV mode it clamps those
 * offsets to the compensation limits, and it resizes burstTemplates to one entry per offset.
 * configureRequest sets each frame's exposure from those offsets, configureResetRequest restores
 * the converged manual values, and addCustomResultKeys adds the offset count and scene values to
 * the processor parameters. The EV list and sensor ranges come from the aux camera, while the
 * exposure-time cap is looked up with the main camera id.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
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
 * Unlike the single-camera capture, the sensor ranges are fixed at construction, while the EV list
 * and caps are set in onAeConverged.
 */
@TargetApi(21)
class NightMorphoUWFusionCapture extends UwFusionCaptureCommand {
    private final LogTag logger = new LogTag("NightMorphoUWFusionInAppImgCmd");
    /**
     * Read once per convergence in onAeConverged.
     */
    private final Setting<Integer> isoSupplier;
    private final Setting<Integer> boostSupplier;
    private final Setting<Long> expTimeSupplier;
    private final Setting<Float> luxSupplier;
    /**
     * Aux camera ranges, passed to EVInfoUtils for manual frames.
     */
    private final Range<Long> exposureTimeRange;
    private final Range<Integer> isoRange;
    private final Range<Integer> boostRange;

    private final boolean iqTuningByLuxSupported;

    /**
     * Converged values. postRawBoost is a percentage (100 means no boost), and boostedIso is iso
     * scaled by it.
     */
    private int iso = 0;
    private int postRawBoost = 100;
    private int boostedIso = 0;
    private long exposureTime = 0;
    private Face[] convergedFaces = null;


    /**
     * Tuning caps, -1 until onAeConverged sets them.
     */
    private long maxExposureTime = -1;
    private int maxPostRawBoost = -1;


    private float lux = 0f;
    private SceneData exposureInfo = SceneData.createDefault();

    /**
     * Auto-EV index read from exposureCompensator at convergence, with currentEv as its value in
     * EV.
     */
    private int exposureCompensation = 0;
    private float currentEv = 0;

    public NightMorphoUWFusionCapture(PipelineFactory main_pipeline_factory, PipelineFactory aux_pipeline_factory, ImageSize mMainSensorInfo, ImageSize mAuxSensorInfo, CaptureSession session, String main_camera_id, CameraConfig cd_main, String aux_camera_id, CameraConfig cd_aux, String mainPhysicalId, CameraConfig cd_server, ImageReceiver imageReceiver, int templateType, int outputTarget, List<ImageReceiver> burstTemplates, boolean needsAeConverge, boolean needsAfConverge, boolean crEnabled, Setting<Boolean> fakeThumbnailAlways, Setting<Integer> afStateSupplier, Setting<Integer> aeStateSupplier, Setting<Integer> isoSupplier, Setting<Integer> boostSupplier, Setting<Long> expTimeSupplier, Setting<Float> luxSupplier, Setting<Face[]> facesSupplier, Setting<Integer> maxExposureCompensation, Setting<Integer> exposureTimeSupplier, ValueSupplier<Rect> activeArrayRectSupplier, ValueSupplier<Float> zoomSupplier, Setting<Boolean> aeLockedSupplier, OneCameraCaptureSetting captureSetting, Provider<SessionState> sessionProvider) {
        super(main_pipeline_factory, aux_pipeline_factory, mMainSensorInfo, mAuxSensorInfo, session, main_camera_id, cd_main, aux_camera_id, cd_aux, mainPhysicalId, cd_server, imageReceiver, templateType, outputTarget, burstTemplates, needsAeConverge, needsAfConverge, crEnabled, fakeThumbnailAlways, afStateSupplier, aeStateSupplier, facesSupplier, maxExposureCompensation, exposureTimeSupplier, activeArrayRectSupplier, zoomSupplier, aeLockedSupplier, captureSetting, sessionProvider);
        this.isoSupplier = isoSupplier;
        this.boostSupplier = boostSupplier;
        this.expTimeSupplier = expTimeSupplier;
        this.luxSupplier = luxSupplier;
        // Read from the aux camera once, here in the constructor.
        exposureTimeRange = auxCameraInfo.getExposureTimeRangeNs();
        isoRange = auxCameraInfo.getSensitivityRange();
        boostRange = auxCameraInfo.getPostRawSensitivityBoostRange();

        iqTuningByLuxSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.i(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLuxSupported);
    }

    @Override
    protected boolean isFakeThumbnailAlways() {
        return false;
    }

    @Override
    protected void configureRequest(CaptureRequestBuilder requestBuilder, int capture_index) {
        // get ev adjustment from mMcMfCaptureEVList
        float ev_adjust = 0;
        // An index past the list is logged and gets offset 0.
        if (capture_index >= this.evCompensations.size()) {
            Log2.e(logger, "index overflow: " + capture_index + ", mMcMfCaptureEVList.size(): " + this.evCompensations.size());
        } else {
            ev_adjust = this.evCompensations.get(capture_index);
        }

        // The offsets were clamped in onAeConverged against this same currentEv, so the sum stays
        // within the limits once rounded.
        if (this.autoEvSupported) {
            float ev_adjust_final = ev_adjust + currentEv;
            // Rounds to the nearest step, halves upward. With a step of 1/3, 0.5 EV gives 1.5 and
            // becomes 2.
            int exposure_compensation_final = Math.round(ev_adjust_final / evStep);
            Log2.i(logger, "addExtraParamsForCapture { index = " + capture_index + ", mCurrentExposureCompensation = " + exposureCompensation + ", mCurrentEV = " + currentEv + ", ev_adjust = " + ev_adjust + ", ev_adjust_final = " + ev_adjust_final + ", exposure_compensation_final = " + exposure_compensation_final + " }");
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            // add extra parameters into CaptureRequestBuilder
            if (capture_index == 0) {
                Log2.i(logger, "addExtraParamsForCapture { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + ", index = " + capture_index + ", ev_adjust = " + ev_adjust + " }");
                Log2.i(logger, "capture " + capture_index + "th image with default params { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + " }");
            } else {
                Log2.i(logger, "addExtraParamsForCapture { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + ", index = " + capture_index + ", ev_adjust = " + ev_adjust + " }");
                EVInfo adjusted_ev_info = EVInfoUtils.configureManualEVForCapture(
                        ev_adjust,
                        new EVInfo(iso, postRawBoost, exposureTime),
                        isoRange, boostRange, maxPostRawBoost,
                        exposureTimeRange, maxExposureTime
                );
                Log2.i(logger, "capture " + capture_index + "th image with EVInfo { " + adjusted_ev_info.toString() + " }");
                // AE and flash are turned off so the computed ISO, boost and exposure time apply
                // unchanged.
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, adjusted_ev_info.iso);
                requestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, adjusted_ev_info.postRawSensitivityBoost);
                requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, adjusted_ev_info.exposureTime);
            }
        }
        requestBuilder.commit();
        requestBuilder.commit();
    }

    @Override
    protected void configureResetRequest(CaptureRequestBuilder requestBuilder, int capture_index) {
        // Manual mode only: writes back the ISO, boost and exposure time read at convergence. Auto
        // mode adds nothing.
        if (!autoEvSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            requestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postRawBoost);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            Log2.i(logger, "addParamsForResetEV { mCurrentISO = " + iso + ", mCurrentPostRawISOBoost = " + postRawBoost + ", mCurrentExpTime = " + exposureTime + ", index = " + capture_index + " }");
        }
    }

    @Override
    protected boolean delayExposureCallback() {
        return true;
    }

    @Override
    protected void addCustomResultKeys(HashMap<Short, Object> result) {
        // Counts every entry, duplicates included. needResetIso is true only for more than one
        // entry, so [1] gives false.
        aeConvergeCount = evCompensations.size();
        Log2.i(logger, "mNumImgEv = " + aeConvergeCount);
        boolean needResetIso = evCompensations.size() > 1;
        // extra session parameters, keyed by protocol id
        result.put((short) -506, needResetIso);
        result.put((short) -501, boostedIso);
        result.put((short) -493, lux);

        result.put((short) -492, exposureInfo);
        result.put((short) -500, exposureInfo.customParam.getValue());
        result.put((short) -496, aeConvergeCount);
    }

    @Override
    protected void onAeConverged() {
        Log2.i(logger, "onAEConverged");

        // faces is the inherited supplier. convergedFaces keeps the value read at convergence for the
        // tuning lookups.
        this.convergedFaces = faces.get();
        // -1 aborts with an exception after convergedFaces has been updated, leaving the other
        // fields as before.
        iso = isoSupplier.get();
        if (iso == -1) { // There was some issue getting the sensor values from the metadata
            throw new RuntimeException("Metadata not ready");
        }
        postRawBoost = boostSupplier.get();
        // The int product is scaled by a float and truncated, for example 800 at 150 gives 1200.
        boostedIso = (int) (iso * postRawBoost / 100f);
        exposureTime =  expTimeSupplier.get();
        lux = luxSupplier.get();

        // get ev table
        List<app.camera2.CameraControl.PhotoRequest.ExposureCompensation> ev_table;
        // Keyed by the aux camera. The ev_table feeds the list lookup below, which uses the same
        // key.
        if (iqTuningByLuxSupported) {
            ev_table = MorphoTuningController.getInstance().getDetailedSettingsByLux(auxCameraId, auxCameraInfo.getSensorType(),
                    lux,
                    convergedFaces != null && convergedFaces.length > 0);
        } else {
            ev_table = MorphoTuningController.getInstance().getDetailedSettingsByIso(auxCameraId, auxCameraInfo.getSensorType(),
                    boostedIso,
                    convergedFaces != null && convergedFaces.length > 0);
        }
        Log2.i(logger, "ev_table = " + ev_table.toString());

       // get getMcMfCaptureEVList
        List<Float> captureList;
        if (iqTuningByLuxSupported) {
            captureList = MorphoTuningController.getInstance().getFloatTuningByLux(auxCameraId, auxCameraInfo.getSensorType(),
                    lux,
                    convergedFaces != null && convergedFaces.length > 0,
                    ev_table, false);
        } else {
            captureList = MorphoTuningController.getInstance().getFloatTuningByIso(auxCameraId, auxCameraInfo.getSensorType(),
                    boostedIso,
                    convergedFaces != null && convergedFaces.length > 0,
                    ev_table, false);
        }
        // null becomes [0] and empty gets 0 appended, so at least one offset always remains.
        if (captureList == null) {
            Log2.e(logger, "getCaptureEVList fail, use fallback list.");
            captureList = new ArrayList<>();
            captureList.add(0f);
        }
        if (captureList.size() == 0) {
            Log2.e(logger, "CaptureEVList should not be empty, add fallback: 0f");
            captureList.add(0f);
        }
        // Cleared and refilled rather than replaced, so the superclass keeps the same list object.
        evCompensations.clear();
        evCompensations.addAll(captureList);
        Log2.i(logger, "mMcMfCaptureEVList = " + evCompensations.toString());

        // Out-of-range entries are overwritten with the offset from currentEv that reaches the
        // limit. For example, a step of 1/3 with a max of 12 and a currentEv of 0 stores 4.0.
        if (autoEvSupported) {
            exposureCompensation = exposureCompensator.get();
            currentEv = exposureCompensation * evStep;
            Log2.i(logger, "mCurrentExposureCompensation = " + exposureCompensation + ", mCurrentEV = " + currentEv);
            // adjust the EV list to the exposure compensation limits
            for (int index = 0; index < evCompensations.size(); ++index) {
                float ev_adjust_extra = evCompensations.get(index);
                // A low example: step 1/3, minimum -12, currentEv 0 and entry -5 give index -15,
                // below -12, so the entry becomes -4.0.
                int exposure_compensation_final = Math.round((currentEv + ev_adjust_extra) / evStep);
                if (exposure_compensation_final > maxEv) {
                    Log2.w(logger, "adjust mMcMfCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + index + ", ev_adjust_extra = " + ev_adjust_extra + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxEv + " }");
                    evCompensations.set(index, maxEv * evStep - currentEv);
                } else if (exposure_compensation_final < minEv) {
                    Log2.w(logger, "adjust mMcMfCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + index + ", ev_adjust_extra = " + ev_adjust_extra + ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " + exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minEv + " }");
                    evCompensations.set(index, minEv * evStep - currentEv);
                }
            }
            Log2.i(logger, "mMcMfCaptureEVList after adjust = " + evCompensations.toString());
        }

        if (iqTuningByLuxSupported) {
            // This cap is looked up with the main camera id and sensor type; the other lookups
            // here use the aux camera.
            maxExposureTime = MorphoTuningController.getInstance().getLongTuningByLux(mainCameraId, cameraInfo.getSensorType(), lux,
                    convergedFaces != null && convergedFaces.length > 0);
        } else {
            maxExposureTime = MorphoTuningController.getInstance().getLongTuningByIso(mainCameraId, cameraInfo.getSensorType(), boostedIso,
                    convergedFaces != null && convergedFaces.length > 0);
        }
        Log2.i(logger, "mMaxExposureTimeLimit = " + maxExposureTime);

        // The boost cap depends only on the aux camera and its sensor type.
        maxPostRawBoost = MorphoTuningController.getInstance().getIntTuning(auxCameraId, auxCameraInfo.getSensorType());
        Log2.i(logger, "mMaxPostRawSensitivityBoost = " + maxPostRawBoost);

        // Requires burstTemplates to be non-empty. Its first template is repeated once per offset
        // in a new list, so the burst length equals evCompensations.size().
        ImageReceiver receiver = burstTemplates.get(0);
        burstTemplates = new ArrayList<>();
        for (int index = 0; index < evCompensations.size(); ++index) {
            burstTemplates.add(receiver);
        }
    }
}
