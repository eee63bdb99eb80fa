/*
 * Plans and configures a multi-frame capture bracket whose exposure offsets come from tuning
 * tables. When exposure converges, onAeConverged records ISO, post-RAW boost, exposure time, lux,
 * faces and scene data. It looks up an EV table by lux or by effective ISO, appends the scene's
 * extra EVs, and stores the resulting float offsets in the inherited evCompensations, clamping
 * them when automatic EV is supported. It also sizes burstTemplates to one entry per offset.
 * configureRequest then applies offset N to frame N, either as an AE compensation index or as
 * manual ISO, boost and exposure time, and configureResetRequest writes the recorded values back.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.camera.util.EVInfo;
import app.camera.util.EVInfoUtils;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import logging.Log2;
import scene.SceneData;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import supplier.ValueSupplier;
import app.surface.PipelineFactory;
import app.tuning.MorphoTuningController;

/**
 * Exposure ranges, EV tables and the post-RAW boost limit come from the auxiliary camera
 * (auxCameraId, auxCameraInfo); only the exposure-time limit is looked up with the main camera's
 * id and sensor type.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MfnrCaptureCommand extends UwFusionCaptureCommand {
    private final Log2.LogTag mLogger = new Log2.LogTag("MFNRUWFusionInAppImgCmd");

    /**
     * Read once from auxCameraInfo in the constructor and passed unchanged to
     * EVInfoUtils.configureManualEVForCapture for each manual frame after the first; mEVRange
     * holds the post-RAW sensitivity boost range, not an EV range.
     */
    private final Range<Long> mExposureTimeRange;
    private final Range<Integer> mISORange;
    private final Range<Integer> mEVRange;
    /**
     * Fixed at construction; when true every tuning lookup in onAeConverged is keyed by
     * mCurrentLuxIndex, otherwise by mTargetISO.
     */
    private final boolean mIQTuningByLuxSupported;

    /**
     * Record of the converged exposure, written by onAeConverged; the boost is a percentage, so
     * 100 means no boost, and configureResetRequest writes these values back.
     */
    private int mCurrentISO = 0;
    private int mCurrentPostRawISOBoost = 100;
    private int mTargetISO = 0;
    private long mCurrentExpTime = 0;
    private android.hardware.camera2.params.Face[] mFacesInfo = null;
    /**
     * Tuning limits, -1 until onAeConverged fills them; configureRequest passes whatever value
     * they hold.
     */
    private long mMaxExposureTimeLimit = -1;
    private int mMaxPostRawSensitivityBoost = -1;

    private float mCurrentLuxIndex = 0.0f;
    private SceneData mSceneData = SceneData.EMPTY;

    private final Setting<Integer> mISOSupplier;
    private final Setting<Integer> mPostRawISOBoostSupplier;
    private final Setting<Long> mExpTimeSupplier;
    private final Setting<Float> mLuxSupplier;
    private final Setting<SceneData> mSceneSupplier;
    private final Setting<PhotoRequest.CustomParam> mVendorTuningSupplier;

    /**
     * Only set when autoEvSupported; mCurrentEV is the compensation index times evStep, for
     * example 2 × 0.5 = 1.0 EV.
     */
    private int mCurrentExposureCompensation = 0;
    private float mCurrentEV = 0.0f;

    public MfnrCaptureCommand(
            PipelineFactory pipelineFactory,
            PipelineFactory pipelineFactoryAux,
            ImageSize hrImageSize,
            ImageSize imageSize,
            CaptureSession session,
            String cameraId,
            CameraConfig deviceInfo,
            String cameraIdAux,
            CameraConfig deviceInfoAux,
            String cameraIdAuxSPatial,
            CameraConfig deviceInfoAuxSpatial,
            ImageReceiver imageReceiver,
            int numImages,
            int maxImageCount,
            List<ImageReceiver> captureBuilders,
            boolean useZSL,
            boolean useHdrPlus,
            boolean useRaw,
            Setting<Boolean> flashRequired,
            Setting<Integer> minExpCompSetting,
            Setting<Integer> maxExpCompSetting,
            Setting<Integer> isoSupplier,
            Setting<Integer> postRawISOBoostSupplier,
            Setting<Long> expTimeSupplier,
            Setting<Float> luxSupplier,
            Setting<android.hardware.camera2.params.Face[]> facesSupplier,
            Setting<Integer> aeStateSupplier,
            Setting<Integer> afStateSupplier,
            ValueSupplier<Rect> cropRegionSupplier,
            ValueSupplier<Float> cropFactorSupplier,
            Setting<Boolean> aeLockSupplier,
            OneCameraCaptureSetting cameraCaptureSetting,
            Provider<SessionState> sessionStateProvider,
            Setting<SceneData> sceneSupplier,
            Setting<PhotoRequest.CustomParam> vendorTuningSupplier) {
        super(
                pipelineFactory,
                pipelineFactoryAux,
                hrImageSize,
                imageSize,
                session,
                cameraId,
                deviceInfo,
                cameraIdAux,
                deviceInfoAux,
                cameraIdAuxSPatial,
                deviceInfoAuxSpatial,
                imageReceiver,
                numImages,
                maxImageCount,
                captureBuilders,
                useZSL,
                useHdrPlus,
                useRaw,
                flashRequired,
                minExpCompSetting,
                maxExpCompSetting,
                facesSupplier,
                aeStateSupplier,
                afStateSupplier,
                cropRegionSupplier,
                cropFactorSupplier,
                aeLockSupplier,
                cameraCaptureSetting,
                sessionStateProvider);
        mISOSupplier = isoSupplier;
        mPostRawISOBoostSupplier = postRawISOBoostSupplier;
        mExpTimeSupplier = expTimeSupplier;
        mLuxSupplier = luxSupplier;
        mSceneSupplier = sceneSupplier;
        mVendorTuningSupplier = vendorTuningSupplier;

        // These reads rely on auxCameraInfo having been set by the super constructor, so they must
        // stay after the super call.
        mExposureTimeRange = auxCameraInfo.getExposureTimeRangeNs();
        mISORange = auxCameraInfo.getSensitivityRange();
        mEVRange = auxCameraInfo.getPostRawSensitivityBoostRange();

        // Read once here, so changing the flag later does not affect an existing command.
        mIQTuningByLuxSupported =
                FeatureFlags.getInstance()
                        .isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(mLogger, "IQ_TUNING_BY_LUX_SUPPORTED = "+ mIQTuningByLuxSupported);
    }

    /**
     * Called per frame with its index into evCompensations, which onAeConverged must have filled;
     * an index past the end logs an error and uses an offset of 0.
     */
    @Override
    protected void configureRequest(CaptureRequestBuilder builder, int imageNumber) {
        float ev_adjust = 0.0f;
        if (imageNumber >= evCompensations.size()) {
            Log2.error(mLogger, "index overflow: " + imageNumber + ", mMcMfCaptureEVList.size(): "  + evCompensations.size());
        } else {
            // Update the exposure.
            ev_adjust = evCompensations.get(imageNumber);
        }

        // With automatic EV the offset is added to the current EV and sent as a compensation
        // index; onAeConverged has already clamped each offset so that this sum stays within
        // [minEv, maxEv].
        if (autoEvSupported) {
            // Worked example with step 0.5, current compensation 2 (1.0 EV) and ev_adjust -2.25:
            // -1.25 / 0.5 = -2.5, rounded to the nearest step (halves upward), giving -2.
            float ev_adjust_final = mCurrentEV + ev_adjust;
            int exposure_compensation_final = Math.round(ev_adjust_final / evStep);
            Log2.info(mLogger, "addExtraParamsForCapture { index = " + imageNumber + ", mCurrentExposureCompensation = " + mCurrentExposureCompensation + ", mCurrentEV = " + mCurrentEV + ", ev_adjust = " + ev_adjust + ", ev_adjust_final = " + ev_adjust_final + ", exposure_compensation_final = " + exposure_compensation_final + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            // In manual mode frame 0 gets no exposure keys, so it is taken with the request's own
            // settings; only later frames switch to manual values.
            if (imageNumber == 0) {
                Log2.info(mLogger, "addExtraParamsForCapture { mCurrentISO = " + mCurrentISO + ", mCurrentPostRawISOBoost = " + mCurrentPostRawISOBoost + ", mCurrentExpTime = " + mCurrentExpTime + ", index = " + imageNumber + ", ev_adjust = " + ev_adjust + " }");
                Log2.info(mLogger, "capture " + imageNumber + "th image with default params { mCurrentISO = " + mCurrentISO + ", mCurrentPostRawISOBoost = " + mCurrentPostRawISOBoost + ", mCurrentExpTime = " + mCurrentExpTime + " }");
            } else {
                Log2.info(mLogger, "addExtraParamsForCapture { mCurrentISO = " + mCurrentISO + ", mCurrentPostRawISOBoost = " + mCurrentPostRawISOBoost + ", mCurrentExpTime = " + mCurrentExpTime + ", index = " + imageNumber + ", ev_adjust = " + ev_adjust + " }");
                // Derives ISO, boost and exposure time for this offset from the converged values,
                // the aux camera ranges and the tuning limits.
                EVInfo evInfo = EVInfoUtils.configureManualEVForCapture(ev_adjust, new EVInfo(mCurrentISO, mCurrentPostRawISOBoost, mCurrentExpTime), mISORange, mEVRange, mMaxPostRawSensitivityBoost, mExposureTimeRange, mMaxExposureTimeLimit);

                Log2.info(mLogger, "capture " + imageNumber + "th image with EVInfo { " + evInfo.toString() + " }");

                // 3A and flash are switched off so the sensor uses exactly the three values below;
                // OFF_KEEP_STATE keeps the 3A state instead of resetting it.
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                builder.set(CaptureRequest.SENSOR_SENSITIVITY, evInfo.iso);
                builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, evInfo.postRawSensitivityBoost);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, evInfo.exposureTime);
            }
        }

        // The commit writes the keys set above into the request.
        builder.commit();
        builder.commit();
    }

    /**
     * Acts only in manual mode, restoring the converged values with AE and flash still off; with
     * automatic EV nothing is set here.
     */
    @Override
    protected void configureResetRequest(CaptureRequestBuilder builder, int imageNumber) {
        if (!autoEvSupported) {
            // Reset ISO, exposure time since they are not set automatically.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, mCurrentISO);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, mCurrentPostRawISOBoost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mCurrentExpTime);
            Log2.info(mLogger, "addParamsForResetEV { mCurrentISO = " + mCurrentISO + ", mCurrentPostRawISOBoost = " + mCurrentPostRawISOBoost + ", mCurrentExpTime = " + mCurrentExpTime + ", index = " + imageNumber + " }");
        }
    }

    @Override
    protected void addCustomResultKeys(HashMap<Short, Object> extraParams) {
        // Values come from the latest onAeConverged; before it, ISO and lux are 0 and scene data
        // is SceneData.EMPTY. The count reported is the EV list size, including duplicates.
        aeConvergeCount = evCompensations.size();
        Log2.info(mLogger, "mNumImgEv = " + aeConvergeCount);
        // True only when the bracket holds more than one offset; the single fallback offset 0
        // gives false.
        extraParams.put((short) -506, evCompensations.size() > 1);
        extraParams.put((short) -501, mTargetISO);
        extraParams.put((short) -493, mCurrentLuxIndex);
        extraParams.put((short) -492, mSceneData);
        // Read from the setting at call time rather than from onAeConverged, and get() must return
        // non-null.
        extraParams.put((short) -500, mVendorTuningSupplier.get().getValue());
        extraParams.put((short) -496, aeConvergeCount);
    }

    /**
     * Must run before configureRequest, configureResetRequest and addCustomResultKeys, since it
     * builds evCompensations and burstTemplates and sets every recorded field they read.
     */
    @Override
    protected void onAeConverged() {
        Log2.info(mLogger, "onAEConverged");

        // Faces decide between the face and no-face tables and scene extras below.
        mFacesInfo = faces.get();
        mCurrentISO = mISOSupplier.get();
        // Checked before the other values are read; when it throws, only mFacesInfo has changed.
        if (mCurrentISO == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        mCurrentPostRawISOBoost = mPostRawISOBoostSupplier.get();
        // Effective ISO after the boost: ISO 400 with boost 150 gives 400 × 150 / 100 = 600,
        // truncated to int; boost 100 leaves the ISO unchanged.
        mTargetISO = (int) (mCurrentISO * mCurrentPostRawISOBoost / 100.0f);
        mCurrentExpTime = mExpTimeSupplier.get();
        mCurrentLuxIndex = mLuxSupplier.get();
        boolean has_face = (mFacesInfo != null && mFacesInfo.length > 0);
        List ev_table;
        if (mIQTuningByLuxSupported) {
            // The returned table is appended to below, so it must accept add.
            ev_table = MorphoTuningController.getInstance().getSettingsByLux(auxCameraId, auxCameraInfo.getSensorType(), mCurrentLuxIndex, has_face);
        } else {
            ev_table = MorphoTuningController.getInstance().getSettingsByIso(auxCameraId, auxCameraInfo.getSensorType(), mTargetISO, has_face);
        }
        Log2.info(mLogger, "ev_table = " + ev_table.toString());

        SceneData scene = mSceneSupplier.get();
        // A null scene adds no extras and leaves mSceneData at its previous value.
        if (scene != null) {
            String[] sceneEV = null;
            if (has_face) {
                sceneEV = scene.faceExtraEvs;
            } else {
                sceneEV = scene.noFaceExtraEvs;
            }
            if (sceneEV != null) {
                Log2.info(mLogger, "extra_ev_from_scene = " + Arrays.toString(sceneEV) + ", hasFace = " + has_face);
                for (int i = 0; i < sceneEV.length; ++i) {
                    // Each extra is parsed from its string form and appended after the tuning
                    // entries, so scene extras extend the table rather than replace it.
                    ev_table.add(PhotoRequest.ExposureCompensation.parse(sceneEV[i]));
                }
                Log2.info(mLogger, "ev_table after append extra ev from scene = " + ev_table.toString());
            }
            mSceneData = scene;
        }

        List<Float> capture_ev_list = null;
        if (mIQTuningByLuxSupported) {
            // Produces the float offset list from the EV table, keyed the same way as the table
            // lookup above.
            capture_ev_list = MorphoTuningController.getInstance().getFloatTuningByLux(auxCameraId, auxCameraInfo.getSensorType(), mCurrentLuxIndex, has_face, ev_table, false);
        } else {
            capture_ev_list = MorphoTuningController.getInstance().getFloatTuningByIso(auxCameraId, auxCameraInfo.getSensorType(), mTargetISO, has_face, ev_table, false);
        }
        // A null or empty result falls back to a single 0 offset, so the bracket still has one
        // frame at the converged exposure.
        if (capture_ev_list == null) {
            Log2.error(mLogger, "getCaptureEVList fail, use fallback list.");
            capture_ev_list = new ArrayList<Float>();
            capture_ev_list.add(0.0f);
        }
        if (capture_ev_list.size() == 0) {
            Log2.error(mLogger, "CaptureEVList should not be empty, add fallback: 0f");
            capture_ev_list.add(0.0f);
        }
        // Replaces, not extends, the bracket from any earlier convergence.
        evCompensations.clear();
        evCompensations.addAll(capture_ev_list);

        Log2.info(mLogger, "mMcMfCaptureEVList = " + evCompensations.toString());

        // Each entry whose total compensation index leaves [min, max] is replaced by the offset
        // that reaches that bound. Entries inside the range are kept as EV offsets.
        if (autoEvSupported) {
            // Adjust the MC_MF capture EV list in case EV is not 0.
            mCurrentExposureCompensation = exposureCompensator.get().intValue();
            mCurrentEV = mCurrentExposureCompensation * evStep;

            Log2.info(mLogger, "mCurrentExposureCompensation = " + mCurrentExposureCompensation + ", mCurrentEV = " + mCurrentEV);
            for (int i = 0; i < evCompensations.size(); ++i) {
                float ev_adjust = evCompensations.get(i);
                int exposure_compensation_final = Math.round((mCurrentEV + ev_adjust) / evStep);
                // Example: evStep 0.5, mCurrentEV 1.0, maxEv 4 and offset 2.0 give round(3.0 /
                // 0.5) = 6 > 4, so the offset becomes 4 × 0.5 - 1.0 = 1.0, and configureRequest
                // then sends round(2.0 / 0.5) = 4.
                if (exposure_compensation_final > maxEv) {
                    Log2.warn(mLogger, "adjust mMcMfCaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust + ", mCurrentEV = " + mCurrentEV + ", exposure_compensation_final = " + exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxEv + " }");
                    evCompensations.set(i, maxEv * evStep - mCurrentEV);
                } else if (exposure_compensation_final < minEv) {
                    Log2.warn(mLogger, "adjust mMcMfCaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust + ", mCurrentEV = " + mCurrentEV + ", exposure_compensation_final = " + exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minEv + " }");
                    evCompensations.set(i, minEv * evStep - mCurrentEV);
                }
            }
            Log2.info(mLogger, "mMcMfCaptureEVList after adjust = " + evCompensations.toString());
        }

        if (mIQTuningByLuxSupported) {
            // Passed to EVInfoUtils as the exposure-time cap for manual frames.
            mMaxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByLux(mainCameraId, cameraInfo.getSensorType(), mCurrentLuxIndex, has_face);
        } else {
            mMaxExposureTimeLimit = MorphoTuningController.getInstance().getLongTuningByIso(mainCameraId, cameraInfo.getSensorType(), mTargetISO, has_face);
        }
        Log2.info(mLogger, "mMaxExposureTimeLimit = " + mMaxExposureTimeLimit);

        // Also passed to EVInfoUtils for manual frames; it depends only on the aux camera, not on
        // lux, ISO or faces.
        mMaxPostRawSensitivityBoost = MorphoTuningController.getInstance().getIntTuning(auxCameraId, auxCameraInfo.getSensorType());
        Log2.info(mLogger, "mMaxPostRawSensitivityBoost = " + mMaxPostRawSensitivityBoost);

        // One capture builder per EV.
        ImageReceiver imgRecv = burstTemplates.get(0);
        // The inherited list must hold at least one template; it is replaced by a new list
        // repeating that same object once per offset, so the burst size equals
        // evCompensations.size().
        burstTemplates = new ArrayList<ImageReceiver>();
        for (int i = 0; i < evCompensations.size(); ++i) {
            burstTemplates.add(imgRecv);
        }
    }
}
