/*
 * Drives a main-plus-aux fusion burst whose per-frame exposures come from tuning tables. When
 * auto-exposure converges, onAeConverged snapshots ISO, post-raw boost, exposure time, scene EV
 * and faces. It edits the HDR metering EV list with scene-specific exclusions and additions, then
 * asks MorphoTuningController for the per-frame EV offsets and the exposure-time and boost limits.
 * configureRequest turns each offset into either an AE compensation step or a manual
 * ISO/boost/exposure triple, and configureResetRequest restores the metered triple.
 * addCustomResultKeys publishes the metering state. All three read fields that onAeConverged
 * fills, so before it runs they see the initial values.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.os.Build.VERSION_CODES;
import android.util.Range;

import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import supplier.ValueSupplier;
import logging.Log2;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import scene.SceneData;
import app.util.Provider;
import observable.Setting;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(VERSION_CODES.LOLLIPOP)
class HdrUwFusionCapture extends UwFusionCaptureCommand {
    private final Log2.LogTag hdrLogger = new Log2.LogTag("HDRUWFusionInAppImgCmd");
    private final Setting<SceneData> sceneConfigSupplier;
    private final Setting<CameraControl.PhotoRequest.CustomParam> tuningSupplier;
    private final Range<Long> exposureTimeRange;
    private final Range<Integer> postRawIsoBoostRange;
    private final Range<Integer> isoRange;
    private final Setting<Integer>  isoSupplier;
    private final Setting<Integer> postRawIsoBoostSupplier;
    private final Setting<Long> exposureTimeSupplier;
    private final Setting<Float> evSupplier;
    /**
     * Cast from the constructor argument rather than copied, so the removals and additions in
     * onAeConverged change the caller's list and build up over repeated convergences.
     */
    private final List<CameraControl.PhotoRequest.ExposureCompensation> meteringEvList;
    private final int[] priorityIds;
    /**
     * currentIso, postRawIsoBoost, currentExposureTime and sceneEv hold the values read at AE
     * convergence and form the base exposure that every manual frame is derived from.
     */
    private int currentIso = 0;
    private int postRawIsoBoost = 100;
    /**
     * currentIso scaled by postRawIsoBoost as a percentage; this drives the ISO-based tuning
     * lookups.
     */
    private int meteringIso = 0;
    private long currentExposureTime = 0L;
    private Face[] detectedFaces = null;
    /**
     * Stays -1 until onAeConverged fetches the limits, and is then passed to EVInfoUtils to cap
     * manual frames.
     */
    private long maxExposureTimeLimit = -1L;
    private int maxPostRawSensitivityBoost = -1;
    private float sceneEv = 0f;
    /**
     * Replaced only when the scene setting yields a non-null SceneData, so a null read keeps the
     * previous value.
     */
    private SceneData sceneConfig = SceneData.EMPTY;
    /**
     * Read once at construction; it picks lux-based (sceneEv) instead of ISO-based (meteringIso)
     * tuning lookups for both the EV list and the exposure-time limit.
     */
    private final boolean luxTuningSupported;
    /**
     * These two fields are set only when autoEvSupported, and they give the base EV that every
     * per-frame offset is added to.
     */
    private int currentExposureCompensation = 0;
    private float currentEv = 0f;

    public HdrUwFusionCapture(PipelineFactory mainCameraPipelineFactory,
                              PipelineFactory auxCameraPipelineFactory,
                              ImageSize mainCameraImageSize,
                              ImageSize auxImageSize,
                              CaptureSession session,
                              String mainCameraId,
                              CameraConfig mainCameraConfig,
                              String auxCameraId,
                              CameraConfig auxCameraConfig,
                              String mainPhysicalCameraId,
                              CameraConfig mainPhysicalCameraConfig,
                              CaptureRequestBuilder.ImageReceiver imageReceiver,
                              int templateType,
                              int outputTarget,
                              List<CaptureRequestBuilder.ImageReceiver> additionalReceivers,
                              boolean needsAeConverge,
                              boolean needsAfConverge,
                              boolean crEnabled,
                              Setting<Boolean> fakeThumbnailAlways,
                              Setting<Integer> afStateSupplier,
                              Setting<Integer>  aeStateSupplier,
                              Setting<Integer> isoSetting,
                              Setting<Integer> postrawIsoBoostSetting,
                              Setting<Long> exTimeSetting,
                              Setting<Float> evSetting,
                              Setting<Face[]> facesSettting,
                              Setting<Integer> maxExposureTimeMsSetting,
                              Setting<Integer> maxPostRawSensitivitySetting,
                              ValueSupplier<Rect> cropRegion,
                              ValueSupplier<Float> digitaZoom,
                              Setting<Boolean> aeLockSetting,
                              OneCameraCaptureSetting captureSetting,
                              Provider<CameraControl.SessionState> sessionState,
                              Object hdrMeteringList,
                              Object priorityId,
                              Setting<SceneData> sceneData,
                              Setting<CameraControl.PhotoRequest.CustomParam> mCustomParamsSettig
                              ) {
        super(mainCameraPipelineFactory, auxCameraPipelineFactory, mainCameraImageSize, auxImageSize, session, mainCameraId, mainCameraConfig,
                auxCameraId, auxCameraConfig, mainPhysicalCameraId, mainPhysicalCameraConfig,
                imageReceiver, templateType, outputTarget, additionalReceivers, needsAeConverge,
                needsAfConverge, crEnabled,
                fakeThumbnailAlways, afStateSupplier, aeStateSupplier, facesSettting,
                maxExposureTimeMsSetting, maxPostRawSensitivitySetting, cropRegion, digitaZoom,
                aeLockSetting, captureSetting,sessionState);
        this.isoSupplier = isoSetting;
        this.postRawIsoBoostSupplier = postrawIsoBoostSetting;
        this.exposureTimeSupplier = exTimeSetting;
        this.evSupplier = evSetting;
        // Unchecked casts: a hdrMeteringList that is not a List, or a priorityId that is not an
        // int[], fails here with ClassCastException.
        this.meteringEvList = (List<CameraControl.PhotoRequest.ExposureCompensation>) hdrMeteringList;
        this.priorityIds = (int[]) priorityId;
        this.sceneConfigSupplier = sceneData;
        this.tuningSupplier = mCustomParamsSettig;

        // Sensor ranges come from the aux camera and bound the manual values that configureRequest
        // computes.
        this.exposureTimeRange = auxCameraInfo.getExposureTimeRangeNs();
        this.isoRange = auxCameraInfo.getSensitivityRange();
        this.postRawIsoBoostRange = auxCameraInfo.getPostRawSensitivityBoostRange();
        //CHECKSTYLE:OFF
        luxTuningSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(hdrLogger, "IQ_TUNING_BY_LUX_SUPPORTED = " + luxTuningSupported);
    }

    /**
     * Applies the offset for frame index from evCompensations; the list is refilled in
     * onAeConverged, so the offset is the tuned and clamped value.
     */
    @Override
    protected void configureRequest(CaptureRequestBuilder builder, int index) {
        float ev_adjust = 0f;
        // An index past the list end is logged, and the frame falls back to a 0 offset, meaning
        // base exposure.
        if(index >= evCompensations.size()) {
            Log2.error(hdrLogger, "index overflow: " + index +
                    ", mMcMfCaptureEVList.size(): " + evCompensations.size());
        } else {
            ev_adjust = evCompensations.get(index);
        }
        // In auto-EV mode, AE keeps running and only its compensation target moves; the entries
        // were clamped in onAeConverged, so the rounded step stays within minEv..maxEv.
        if(autoEvSupported) {
            float ev_adjust_final = currentEv + ev_adjust;
            // This converts EV to compensation steps and rounds to the nearest step. For example,
            // currentEv 0.0, adjust -1.0, evStep 1/3 gives -1.0, which becomes -3.
            int exposure_compensation_final = Math.round(ev_adjust_final / evStep);
            Log2.info(hdrLogger, "addExtraParamsForCapture { index = " + index +
                    ", mCurrentExposureCompensation = " + currentExposureCompensation +
                    ", mCurrentEV = " + currentEv + ", ev_adjust = " + ev_adjust +
                    ", ev_adjust_final = " + ev_adjust_final +
                    ", exposure_compensation_final = " + exposure_compensation_final + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            // Frame 0 in manual mode sets nothing, so it is captured with whatever the builder
            // already holds.
            if (index == 0) {
                Log2.info(hdrLogger, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = "
                        +postRawIsoBoost + ", mCurrentExpTime = " + currentExposureTime
                        + ", index = " + index + ", ev_adjust = " + ev_adjust + " }");
                Log2.info(hdrLogger, "capture " + index + "th image with default params { mCurrentISO = "
                        + currentIso + ", mCurrentPostRawISOBoost = " + postRawIsoBoost + ", mCurrentExpTime = " + currentExposureTime + " }");
            } else {
                //CHECKSTYLE:ON
                Log2.info(hdrLogger, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = "
                        +postRawIsoBoost + ", mCurrentExpTime = " + currentExposureTime
                        + ", index = " + index + ", ev_adjust = " + ev_adjust + " }");
                // Starts from the metered triple and lets EVInfoUtils spread ev_adjust across ISO,
                // boost and exposure time within the sensor ranges and the tuned limits.
                EVInfo final_expInfo = new EVInfo(currentIso, postRawIsoBoost, currentExposureTime);
                EVInfo result_expInfo = EVInfoUtils.configureManualEVForCapture(ev_adjust, final_expInfo,
                        isoRange, postRawIsoBoostRange, maxPostRawSensitivityBoost,
                        exposureTimeRange, maxExposureTimeLimit);
                Log2.info(hdrLogger, "capture " + index + "th image with EVInfo { " + result_expInfo.toString() + " }");
                // AE is turned off, keeping its state, and flash is disabled so the explicit
                // sensor values below are used as given.
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.FLASH_MODE, 0);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, result_expInfo.iso);
                builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, result_expInfo.postRawSensitivityBoost);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, result_expInfo.exposureTime);
            }
        }
        builder.commit();
        builder.commit();
    }

    /**
     * Only in manual mode, this re-applies the metered triple unchanged so that frames after a
     * shifted one go back to base exposure; in auto-EV mode it changes nothing.
     */
    @Override
    protected void configureResetRequest(CaptureRequestBuilder builder, int index) {
        if(!autoEvSupported) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, 0);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postRawIsoBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
            Log2.info(hdrLogger, "addParamsForResetEV { mCurrentISO = " + currentIso + ", mCurrentPostRawISOBoost = "
                    + postRawIsoBoost + ", mCurrentExpTime = " + currentExposureTime + ", index = " + index + " }");
        }
    }

    @Override
    protected void addCustomResultKeys(HashMap<Short, Object> map) {
        // aeConvergeCount is overwritten with the number of EV entries, which is also the burst's
        // frame count after onAeConverged.
        aeConvergeCount = evCompensations.size();
        Log2.info(hdrLogger, "mNumImgEv = " + aeConvergeCount);
        // The flag is true only when more than one EV entry is planned, for example two for [-1.0,
        // 0.0] and false for the fallback [0.0].
        map.put((short) -506, evCompensations.size() > 1);
        map.put((short) -501, meteringIso);
        map.put((short) -493, sceneEv);
        map.put((short) -492, sceneConfig);
        // tuningSupplier.get() must return non-null here, or building the map throws.
        map.put((short) -500, tuningSupplier.get().getValue());
        map.put((short) -496, aeConvergeCount);
        map.put((short) -491, priorityIds);
    }

    /**
     * Runs the setup for the whole burst; each step depends on values read earlier in it, so the
     * order matters.
     */
    @Override
    protected void onAeConverged() {
        Log2.info(hdrLogger, "onAEConverged");
        detectedFaces = faces.get();
        currentIso = isoSupplier.get();
        // A -1 ISO aborts with RuntimeException after only detectedFaces and currentIso have
        // changed, leaving the other snapshot fields at their previous values.
        if(currentIso == -1)
        {
            throw new RuntimeException("Metadata not ready");
        }
        postRawIsoBoost = postRawIsoBoostSupplier.get();
        // ISO 400 with boost 200 gives 400 * 200 / 100 = 800.
        meteringIso = (int)(currentIso * postRawIsoBoost / 100.0f);
        currentExposureTime = exposureTimeSupplier.get();
        sceneEv = (float) evSupplier.get();
        Log2.info(hdrLogger, "mHdrMeteringList = " + meteringEvList.toString());
        // Face presence picks between the face and no-face variants of both the exclusion and the
        // extra EV lists.
        boolean isFace = false;
        if(detectedFaces != null && detectedFaces.length > 0) {
            isFace = true;
        }
        SceneData config = sceneConfigSupplier.get();
        if(config != null) {
            //get exclude_evs by face detection
            final String[] exclude_evs;
            if (isFace) {
                exclude_evs = config.faceIgnoreEvs;
            } else {
                exclude_evs = config.noFaceIgnoreEvs;
            }

            // Each entry is parsed and removed from the metering list once if present (List.remove
            // drops the first match), and an entry that fails to parse is logged and skipped.
            if (exclude_evs != null) {  //if not null, check and remove evs in metering evs
                Log2.info(hdrLogger, "ignore_ev_from_scene = " + Arrays.toString(exclude_evs) +
                        ", hasFace = " + isFace);
                for (int i = 0; i < exclude_evs.length; i++) {
                    try {
                        CameraControl.PhotoRequest.ExposureCompensation ignoreEV = CameraControl.PhotoRequest.ExposureCompensation.parse(exclude_evs[i]);
                        if (meteringEvList.contains(ignoreEV)) {
                            meteringEvList.remove(ignoreEV);
                            Log2.info(hdrLogger, "remove ev from metering list, ignoreEV = " + ignoreEV);
                        } else {
                            Log2.info(hdrLogger, "ignoreEV is not in metering list, ignoreEV = " + ignoreEV);
                        }
                    } catch (IllegalArgumentException ie) {
                        Log2.error(hdrLogger, "parsing EV enum fail, ev value = " + exclude_evs[i]);
                    }
                }

            }

            //get include_evs by face detection
            final String[] include_evs;
            if (isFace) {
                include_evs = config.faceExtraEvs;
            } else {
                include_evs = config.noFaceExtraEvs;
            }

            // Unlike the exclusion loop, parse failures here are not caught, and extras are
            // appended without checking for duplicates.
            if (include_evs != null) {
                Log2.info(hdrLogger, "extra_ev_from_scene = " + Arrays.toString(include_evs) +
                        ", hasFace = " + isFace);
                for (int i = 0; i < include_evs.length; i++) {
                    CameraControl.PhotoRequest.ExposureCompensation extraEV = CameraControl.PhotoRequest.ExposureCompensation.parse(include_evs[i]);
                    meteringEvList.add(extraEV);
                }
                Log2.info(hdrLogger, "mHdrMeteringList after append extra ev from scene = "
                        + meteringEvList.toString());
            }
            sceneConfig = config;
        }

        List<Float> mcmfCaptureList;
        // Both branches pass the edited metering list; a face flag and either sceneEv or
        // meteringIso select the tuned EV offsets.
        if(luxTuningSupported) {
            mcmfCaptureList = MorphoTuningController.getInstance().getFloatTuningByLux(auxCameraId,
                    auxCameraInfo.getSensorType(), sceneEv, isFace, meteringEvList, true);
        } else {
            mcmfCaptureList = MorphoTuningController.getInstance().getFloatTuningByIso(auxCameraId,
                    auxCameraInfo.getSensorType(), meteringIso, isFace, meteringEvList, true);
        }
        // A null or empty result falls back to [0.0], so the burst still takes one frame at base
        // exposure.
        if(mcmfCaptureList == null) {
            Log2.error(hdrLogger, "getCaptureEVList fail, use fallback list.");
            mcmfCaptureList = new ArrayList<>();
            mcmfCaptureList.add(0.0f);
        }
        if(mcmfCaptureList.size() == 0) {
            Log2.error(hdrLogger, "CaptureEVList should not be empty, add fallback: 0f");
            mcmfCaptureList.add(0.0f);
        }
        // Replaces the list contents rather than the list itself.
        evCompensations.clear();
        evCompensations.addAll(mcmfCaptureList);
        Log2.info(hdrLogger, "mMcMfCaptureEVList = " + evCompensations.toString());
        if(autoEvSupported) {
            currentExposureCompensation = exposureCompensator.get();
            // A compensation of 3 with evStep 1/3 gives currentEv 1.0.
            currentEv = currentExposureCompensation * evStep;
            Log2.info(hdrLogger, "mCurrentExposureCompensation = " + currentExposureCompensation +
                    ", mCurrentEV = " + currentEv);
            // Example: currentEv 1.0, offset +2.0, evStep 1/3 gives round(9.0) = 9; if maxEv is 6,
            // the entry becomes 6 * 1/3 - 1.0 = 1.0.
            for(int i = 0; i < evCompensations.size(); i++) {
                float ev_adjust_extra = evCompensations.get(i);
                float ev_adjust_final = currentEv + ev_adjust_extra;
                int exposure_compensation_final = Math.round(ev_adjust_final / evStep);
                // An entry that would exceed the compensation limits is replaced so that, with
                // currentEv added, it lands on the limit, maxEv * evStep or minEv * evStep.
                if(exposure_compensation_final > maxEv) {
                    Log2.warn(hdrLogger, "adjust mMcMfCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, " +
                            "{ index = " + i + ", ev_adjust_extra = " + ev_adjust_extra +
                            ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " +
                            exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxEv + " }");
                    evCompensations.set(i, maxEv * evStep - currentEv);
                } else if(exposure_compensation_final < minEv) {
                    Log2.warn(hdrLogger, "adjust mMcMfCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, " +
                            "{ index = " + i + ", ev_adjust_extra = " + ev_adjust_extra +
                            ", mCurrentEV = " + currentEv + ", exposure_compensation_final = " +
                            exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minEv + " }");
                    evCompensations.set(i, minEv * evStep - currentEv);
                }
            }
            Log2.info(hdrLogger, "mMcMfCaptureEVList after adjust = " + evCompensations.toString());
        }

        // The exposure-time limit is looked up with the main camera's id and sensor type, while
        // the EV list and boost limit use the aux camera's.
        maxExposureTimeLimit = luxTuningSupported ? MorphoTuningController.getInstance().getLongTuningByLux(mainCameraId,
                cameraInfo.getSensorType(), sceneEv, isFace)
                : MorphoTuningController.getInstance().getLongTuningByIso(mainCameraId,
                cameraInfo.getSensorType(), meteringIso, isFace);
        Log2.info(hdrLogger, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);
        maxPostRawSensitivityBoost = MorphoTuningController.getInstance().getIntTuning(auxCameraId,
                auxCameraInfo.getSensorType());
        Log2.info(hdrLogger, "mMaxPostRawSensitivityBoost = " + maxPostRawSensitivityBoost);
        // The first receiver is repeated once per EV entry so receiver count matches frame count;
        // any other receivers are dropped. burstTemplates must not be empty here.
        CaptureRequestBuilder.ImageReceiver imageReceiver = burstTemplates.get(0);
        // A fresh list is built instead of editing the old one; the frame count now equals the EV
        // entry count.
        burstTemplates = new ArrayList<CaptureRequestBuilder.ImageReceiver>();
        // one receiver per capture EV
        for(int i = 0; i < evCompensations.size(); i++)
        {
            burstTemplates.add(imageReceiver);
        }

    }
}
