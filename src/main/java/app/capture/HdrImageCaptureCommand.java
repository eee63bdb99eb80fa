/*
 * Takes a multi-exposure HDR burst without ZSL. onConverged reads the metered ISO, the post-raw
 * boost, the exposure time and the EV, then edits the metering list with the scene's EVs to drop
 * and to add. It asks the tuning controller for the list of EV offsets, using lux or ISO as chosen
 * by a feature flag, clamps or trims that list, and resizes the builder list to one entry per
 * offset. onStart then counts the distinct offsets, hands everything to the image processor and
 * loads the sensor ranges. For each frame, applyCaptureParams either shifts auto exposure
 * compensation or, without auto EV, sets manual ISO, boost and exposure time; applyResetParams
 * restores the metered values. All these steps share captureEvList, so onConverged must run before
 * onStart and before the per-frame hooks.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.os.Build.VERSION_CODES;
import android.util.Range;

import app.util.Provider;
import observable.Setting;
import app.bokeh.ImageProcessor;
import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.HighResUtil;
import app.camera.util.AlignmentUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraControl.PhotoRequest.ExposureCompensation;
import app.camera2.CameraControl.SessionState;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import logging.Log2;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import scene.SceneData;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@TargetApi(VERSION_CODES.LOLLIPOP)
class HdrImageCaptureCommand extends ConvergedImageCapture {

    private final Log2.LogTag tag = new Log2.LogTag("HDRImageCaptureCommand");

    private final ImageSize imageSize;
    private final String tuningKey;

    private final Setting<Integer> isoSetting;
    private final Setting<Integer> isoPercentSetting;
    private final Setting<Long> exposureTimeSetting;
    private final Setting<Float> evSetting;
    private final Setting<Face[]> facesSetting;
    private final supplier.ValueSupplier<Rect> cropRegionSupplier;
    private final supplier.ValueSupplier<Float> zoomSupplier;

    // used by ImageProcessor setup
    private final Setting<SceneData> sceneDataSetting;
    private final Setting<PhotoRequest.CustomParam> customParamSetting;

    /**
     * Read once from a feature flag. When set, onConverged uses lux-based tuning lookups instead
     * of ISO-based ones.
     */
    private final boolean iqTuningByLuxSupported;

    // for low-end device
    private final boolean lowEndDeviceWa;

    private int numImgEv = 0; // the number of images with different EV value
    /**
     * Metered ISO from onConverged. It is the base for manual frames and the value
     * applyResetParams restores.
     */
    private int currentIso = 0;
    /**
     * Post-raw sensitivity boost from isoPercentSetting. It is also the percentage used to compute
     * targetExposureComp.
     */
    private int currentPostRawIsoBoost = 100; // default = 100
    /**
     * Metered ISO scaled by the boost percentage. It keys the ISO-based tuning lookups and is sent
     * to the processor.
     */
    private int targetExposureComp = 0;
    private long currentExpTime = 0;
    private Face[] faces = null;
    /**
     * Stays EMPTY unless onConverged gets a non-null SceneData.
     */
    private SceneData sceneSettings = SceneData.EMPTY;

    /**
     * Auto-EV only: the session's exposure compensation index. currentEv holds the same value in
     * EV units, the index times the step.
     */
    private int currentExposureComp = 0;
    private float currentEv = 0;

    /**
     * onConverged removes and appends scene EVs in this list in place before it is passed to
     * tuning.
     */
    private final List<PhotoRequest.ExposureCompensation> meteringList;
    /**
     * Passed to the processor unchanged in onStart.
     */
    private final int[] hdrParams;

    /**
     * One EV offset per frame, relative to the metered exposure. It is null until onConverged
     * runs, and onConverged always leaves at least one entry in it.
     */
    private List<Float> captureEvList;

    /**
     * Sensor limits loaded at the end of onStart; they are null before then. Only the
     * manual-exposure path in applyCaptureParams reads them.
     */
    private Range<Long> exposureTimeRange = null;
    private Range<Integer> isoRange = null;
    private Range<Integer> sensitivityRange = null;
    /**
     * Tuned caps filled in by onConverged; both are -1 until then.
     */
    private long maxExposureTimeLimit = -1;
    private int maxPostRawSensitivityBoost = -1;
    /**
     * EV reported at convergence. It is the input to lux-based tuning and is also sent to the
     * processor.
     */
    private float meteredEv = 0;

    public HdrImageCaptureCommand(PipelineFactory pipelineFactory,
                                  ImageSize imageSize,
                                  CaptureSession captureSession,
                                  String tuningKey,
                                  CameraConfig deviceInfo,
                                  OneCameraCaptureSetting captureSetting,
                                  ImageReceiver imageReceiver,
                                  int imageReaderTemplateType,
                                  int captureTemplateType,
                                  List<ImageReceiver> pictureCaptureBuilders,
                                  boolean waitAeConvergence,
                                  boolean waitAfConvergence,
                                  boolean screenFlashOn,
                                  Setting<Boolean> useFakeThumbnail,
                                  Setting<Integer> afState,
                                  Setting<Integer> aeState,
                                  Setting<Integer> isoSetting,
                                  Setting<Integer> isoPercentSetting,
                                  Setting<Long> exposureTimeSetting,
                                  Setting<Float> evSetting,
                                  Setting<Face[]> facesSetting,
                                  supplier.ValueSupplier<Rect> cropRegionSupplier,
                                  supplier.ValueSupplier<Float> zoomSupplier,
                                  Setting<Boolean> lockFocusState,
                                  Provider<SessionState> cameraState,
                                  Setting<Object> meteringListSupplier,
                                  Setting<Object> hdrParamsSupplier,
                                  Setting<SceneData> sceneDataSetting,
                                  Setting<PhotoRequest.CustomParam> customParamSetting) {
        super(deviceInfo,
                pipelineFactory,
                captureSession,
                imageReceiver,
                imageReaderTemplateType,
                captureTemplateType,
                pictureCaptureBuilders,
                waitAeConvergence,
                waitAfConvergence,
                screenFlashOn,
                useFakeThumbnail,
                afState,
                aeState,
                lockFocusState,
                captureSetting,
                cameraState
                );

        this.imageSize = imageSize;

        this.tuningKey = tuningKey;

        this.isoSetting = isoSetting;
        this.isoPercentSetting = isoPercentSetting;
        this.exposureTimeSetting = exposureTimeSetting;
        this.evSetting = evSetting;
        this.facesSetting = facesSetting;
        this.cropRegionSupplier = cropRegionSupplier;
        this.zoomSupplier = zoomSupplier;

        this.sceneDataSetting = sceneDataSetting;
        this.customParamSetting = customParamSetting;

        //noinspection unchecked
        meteringList = (List<PhotoRequest.ExposureCompensation>) meteringListSupplier.get();
        hdrParams = (int[]) hdrParamsSupplier.get();

        iqTuningByLuxSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(tag, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLuxSupported);

        lowEndDeviceWa = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_LOW_END_DEVICE_WA");
        Log2.info(tag, "ENABLE_LOW_END_DEVICE_WA = " + lowEndDeviceWa);
    }

    @Override
    protected boolean isZslCaptureEnabled() {
        // don't use zsl in HDR mode and always force to non-zsl capture.
        return false;
    }

    /**
     * Decides whether the metered exposure must be restored after the burst. Offsets [0.0] need no
     * reset, while [0.0, -2.0] or [1.0] do, unless auto EV is supported.
     */
    @Override
    protected boolean needResetEv() {
        if (autoEvSupported) {
            // not necessary to reset EV in autoEvSupported case.
            return false;
        }
        // A reset is needed when frames differ in EV or the first frame is not at 0 EV.
        // captureEvList must already be set by onConverged, and numImgEv by onStart.
        return numImgEv > 1 || captureEvList.get(0) != 0f;
    }

    /**
     * Configures frame number index from its entry in captureEvList. Every frame first gets
     * super-resolution settings for the current zoom.
     */
    @Override
    protected void applyCaptureParams(CaptureRequestBuilder captureBuilder, int index) {
        HighResUtil.applySuperResolution(zoomSupplier.get(), deviceInfo, captureBuilder);

        float ev_adjust = 0f;
        // An index past the end of the list is logged, and the frame is taken at a 0 offset
        // instead of throwing.
        if (index >= captureEvList.size()) {
            Log2.error(tag, "index overflow: " + index + ", mHdrCaptureEVList.size(): " + captureEvList.size());
        } else {
            ev_adjust = captureEvList.get(index);
        }

        // Auto-EV path: only the compensation index changes and the camera keeps metering.
        // onConverged has already pulled out-of-range offsets back to the supported limits.
        if (autoEvSupported){

            float current_ev_multiple = currentEv + ev_adjust;
            // Rounds to the nearest step, halves upward. With step 0.5 and currentEv 0.5, an adjust
            // of -2 gives -3; a total of 1.25 gives 3 and -1.25 gives -2.
            int exposure_compensation = Math.round(current_ev_multiple/exposureCompensationStep);

            Log2.info(tag, "addExtraParamsForCapture { index = " + index + ", " +
                    "mCurrentExposureCompensation = " + currentExposureComp + ", " +
                    "mCurrentEV = " + currentEv + ", " +
                    "ev_adjust = " + ev_adjust + ", " +
                    "ev_adjust_final = " + current_ev_multiple + ", " +
                    "exposure_compensation_final = " + exposure_compensation + " }");
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);

        } else {
            Log2.info(tag, "addExtraParamsForCapture { mCurrentISO = " + currentIso + ", " +
                    "mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", " +
                    "mCurrentExpTime = " + currentExpTime + ", " +
                    "index = " + index + ", " +
                    "ev_adjust = " + ev_adjust + " }");

            // use EVInfoUtils to get EV info
            EVInfo evInfo = EVInfoUtils.configureManualEVForCapture(
                    ev_adjust,
                    new EVInfo(currentIso, currentPostRawIsoBoost, currentExpTime),
                    isoRange,
                    sensitivityRange,
                    maxPostRawSensitivityBoost,
                    exposureTimeRange,
                    maxExposureTimeLimit);

            Log2.info(tag, "capture " + index + "th image with EVInfo { " + evInfo.toString() + " }");

            // apply EV settings to CaptureRequest
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, evInfo.iso);
            captureBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    evInfo.postRawSensitivityBoost);
            captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, evInfo.exposureTime);
        }

        captureBuilder.commit();
        captureBuilder.commit();
    }

    /**
     * On the manual path, puts the request back at the ISO, boost and exposure time metered in
     * onConverged, so it no longer carries the last frame's offset.
     */
    @Override
    protected void applyResetParams(CaptureRequestBuilder captureBuilder, int index) {
        if (autoEvSupported){

            // not necessary to reset EV in autoEvSupported case.

        } else {
            // apply settings to CaptureRequest
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentIso);
            captureBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, currentPostRawIsoBoost);
            captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExpTime);

            Log2.info(tag, "addParamsForResetEV { mCurrentISO = " + currentIso + ", " +
                    "mCurrentPostRawISOBoost = " + currentPostRawIsoBoost + ", " +
                    "mCurrentExpTime = " + currentExpTime + ", " +
                    "index = " + index + " }");
        }
    }

    /**
     * Must follow onConverged: it reads captureEvList, and a null list would make the HashSet
     * constructor throw. It also reads builders, which onConverged sized to that list.
     */
    @Override
    protected void onStart(ImageProcessor requestBuilder) {

        // number of images with different EV values
        numImgEv = (new HashSet<>(captureEvList)).size();
        Log2.info(tag, "mNumImgEv = " + numImgEv);

        // session parameters for the image processor, keyed by parameter id
        HashMap<Short, Object> paramMap = new HashMap<>();
        // The frame count equals the length of the EV list, because onConverged rebuilt builders
        // to match it.
        paramMap.put((short) -255, builders.size());
        paramMap.put((short) -254, imageSize.getWidth());
        paramMap.put((short) -253, imageSize.getHeight());
        paramMap.put((short) -252,
                AlignmentUtil.alignUp(imageSize.getWidth(), deviceInfo.getYStride()));
        paramMap.put((short) -251, ImageFormat.NV21);
        paramMap.put((short) -250, numImgEv);
        paramMap.put((short) -249, 0);
        paramMap.put((short) -248, 8);
        paramMap.put((short) -247, targetExposureComp);
        // Sends the EV measured at convergence, not an offset value.
        paramMap.put((short) -237, meteredEv);
        // Custom parameters are read from the injected setting at call time.
        paramMap.put((short) -246, customParamSetting.get().getValue());
        paramMap.put((short) -244, facesSetting.get());
        paramMap.put((short) -243, cropRegionSupplier.get());
        paramMap.put((short) -242, tuningKey);
        paramMap.put((short) -241, deviceInfo);
        // The list as left by the scene edits, clamping and trimming in onConverged.
        paramMap.put((short) -245, captureEvList);
        paramMap.put((short) -240, zoomSupplier.get());
        paramMap.put((short) -236, sceneSettings);
        paramMap.put((short) -235, hdrParams);

        // apply settings to the image processor
        requestBuilder.startSession(paramMap);

        // These ranges are not used by the processor; only the manual path of applyCaptureParams
        // passes them to EVInfoUtils.
        exposureTimeRange = deviceInfo.getExposureTimeRangeNs();
        isoRange = deviceInfo.getSensitivityRange();
        sensitivityRange = deviceInfo.getSensitivityRange();
    }

    @Override
    protected void onConverged() {
        Log2.info(tag, "onAEConverged");

        // parameters used on post-processing
        faces = facesSetting.get();
        currentIso = isoSetting.get();
        // -1 means the capture metadata is missing. PictureTakerImpl's runnable cancels the
        // session on this exact message.
        if(currentIso == -1) {
            throw new RuntimeException("Metadata not ready");
        }

        currentPostRawIsoBoost = isoPercentSetting.get();

        // ISO times boost is computed as an integer, then scaled by 1/100. ISO 200 with boost 100
        // gives 200; ISO 150 with boost 150 gives 225.
        targetExposureComp = (int)(currentIso * currentPostRawIsoBoost / 100.0f);

        currentExpTime = exposureTimeSetting.get();

        meteredEv = evSetting.get();

        Log2.info(tag, "mHdrMeteringList = " + meteringList.toString());

        // A null or empty face array counts as no face, which selects the no-face scene lists and
        // no-face tuning.
        boolean hasFace = faces != null && faces.length > 0;

        SceneData sceneData = sceneDataSetting.get();
        if (sceneData != null) {
            // Each entry is parsed to an ExposureCompensation. An entry that fails to parse is
            // logged and skipped, and remove drops only the first matching occurrence.
            String[] ignoreEVSceneList = hasFace ? sceneData.faceIgnoreEvs : sceneData.noFaceIgnoreEvs;
            if (ignoreEVSceneList != null) {
                Log2.info(tag, "ignore_ev_from_scene = " + Arrays.toString(ignoreEVSceneList) + ", hasFace = " + hasFace);
                for (int i = 0; i < ignoreEVSceneList.length; i++) {
                    try {
                        ExposureCompensation ignoreEV = ExposureCompensation.parse(ignoreEVSceneList[i]);
                        if (meteringList.contains(ignoreEV)) {
                            meteringList.remove(ignoreEV);
                            Log2.info(tag, "remove ev from metering list, ignoreEV = " + ignoreEV);
                        } else {
                            Log2.info(tag, "ignoreEV is not in metering list, ignoreEV = " + ignoreEV);
                        }
                    } catch (IllegalArgumentException illegalArgumentException) {
                        Log2.error(tag, "parsing EV enum fail, ev value = " + ignoreEVSceneList[i]);
                    }
                }
            }

            // Additions come after the removals, so an EV named in both lists is removed and then
            // added back at the end.
            String[] extraEVSceneList = hasFace ? sceneData.faceExtraEvs : sceneData.noFaceExtraEvs;
            if (extraEVSceneList != null) {
                Log2.info(tag, "extra_ev_from_scene = " + Arrays.toString(extraEVSceneList) + ", hasFace = " + hasFace);
                for (int i = 0; i < extraEVSceneList.length; i++) {
                    // Unlike in the ignore loop, an exception from parse here is not caught and
                    // ends onConverged.
                    meteringList.add(ExposureCompensation.parse(extraEVSceneList[i]));
                }
                Log2.info(tag, "mHdrMeteringList after append extra ev from scene = " + meteringList.toString());
            }

            sceneSettings = sceneData;
        }


        // consider the input from meteringList
        if (iqTuningByLuxSupported) {
            captureEvList = MorphoTuningController.getInstance().getFloatTuningByLux(tuningKey, deviceInfo.getSensorType(), meteredEv, hasFace, meteringList, true);
        } else {
            captureEvList = MorphoTuningController.getInstance().getFloatTuningByIso(tuningKey, deviceInfo.getSensorType(), targetExposureComp, hasFace, meteringList, true);
        }

        // A null or empty result falls back to a single 0 offset. Later code can then always read
        // index 0, and builders is never emptied.
        if (captureEvList == null) {
            Log2.error(tag, "getCaptureEVList fail, use fallback list.");
            captureEvList = new ArrayList<>();
            captureEvList.add(0.f);
        }

        if (captureEvList.size() == 0) {
            Log2.error(tag, "CaptureEVList should not be empty, add fallback: 0f");
            captureEvList.add(0f);
        }

        Log2.info(tag, "mHdrCaptureEVList = " + captureEvList.toString());

        // Converts each offset to a compensation index and pulls any index outside the device
        // limits back to the limit.
        if (autoEvSupported){
            currentExposureComp = exposureCompensation.get();
            currentEv = currentExposureComp * exposureCompensationStep;
            Log2.info(tag, "mCurrentExposureCompensation = " + currentExposureComp +
                    ", mCurrentEV = " + currentEv);

            // clamp each EV to the supported exposure compensation range
            for (int index_exposure = 0; index_exposure < captureEvList.size(); index_exposure++) {
                float ev_adjust_extra = captureEvList.get(index_exposure);
                float current_ev_multiple = currentEv + ev_adjust_extra;
                int exposure_compensation = Math.round(current_ev_multiple/exposureCompensationStep);
                if (exposure_compensation > maxExposureCompensation) {
                    Log2.warn(tag, "adjust mHdrCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, " +
                            "{ index = " + index_exposure + ", " +
                            "ev_adjust_extra = " + ev_adjust_extra + ", " +
                            "mCurrentEV = " + currentEv + ", " +
                            "exposure_compensation_final = " + exposure_compensation + ", " +
                            "MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
                    // Rewrites the offset so that currentEv plus the offset equals the limit. With
                    // step 0.5, max 4 and currentEv 1.0, an offset of 3.0 (index 8) becomes 4 *
                    // 0.5 - 1.0 = 1.0.
                    captureEvList.set(index_exposure, maxExposureCompensation * exposureCompensationStep - currentEv);
                } else if (exposure_compensation < minExposureCompensation) {
                    Log2.warn(tag, "adjust mHdrCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, " +
                            "{ index = " + index_exposure + ", " +
                            "ev_adjust_extra = " + ev_adjust_extra + ", " +
                            "mCurrentEV = " + currentEv + ", " +
                            "exposure_compensation_final = " + exposure_compensation + ", " +
                            "MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
                    // The same for the lower limit. With step 0.5, min -4 and currentEv -1.0, an
                    // offset of -3.0 (index -8) becomes -2.0 + 1.0 = -1.0.
                    captureEvList.set(index_exposure, minExposureCompensation * exposureCompensationStep - currentEv);
                }
            }
            Log2.info(tag, "mHdrCaptureEVList after adjust = " + captureEvList.toString());
        }

        if (lowEndDeviceWa) {
            // Keeps the first six offsets in order; for example, a list of eight loses its last
            // two. Lists of six or fewer are untouched.
            if (captureEvList.size() > 6) {
                List<Float> tmpList = new ArrayList<>();
                for (int index_exposure = 0; index_exposure < 6; index_exposure++) {
                    tmpList.add(captureEvList.get(index_exposure));
                }
                captureEvList.clear();
                captureEvList.addAll(tmpList);
                Log2.error(tag, "trim mHdrCaptureEVList on Low-End-Device  = " + captureEvList.toString());
            }
        }

        // Exposure time cap for manual frames, keyed the same way as the EV list lookup.
        if (iqTuningByLuxSupported) {
            maxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByLux(
                    tuningKey, deviceInfo.getSensorType(), meteredEv, hasFace);
        } else {
            maxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByIso(
                    tuningKey, deviceInfo.getSensorType(), targetExposureComp, hasFace);
        }
        Log2.info(tag, "mMaxExposureTimeLimit = " + maxExposureTimeLimit);

        // max post-raw sensitivity boost from tuning
        maxPostRawSensitivityBoost = MorphoTuningController.getInstance().getIntTuning(tuningKey, deviceInfo.getSensorType());
        Log2.info(tag, "mMaxPostRawSensitivityBoost = " + maxPostRawSensitivityBoost );

        // repeat the first capture builder once per entry of the capture EV list
        ImageReceiver captureBuilder = builders.get(0);
        builders = new ArrayList<>();
        for (int i = 0; i < captureEvList.size(); i++) {
            builders.add(captureBuilder);
        }
    }
}
