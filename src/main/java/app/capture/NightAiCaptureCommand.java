/*
 * Runs a night-mode burst whose per-frame exposures come from the SyroNixNsExpJni exposure
 * planner. When exposure converges, onConverged records ISO, post-RAW boost and exposure time. It
 * reads the planner's per-frame plan, rewriting it from those values if invalid, along with its
 * algorithm parameters. It then builds an integer EV list, clamps it when automatic EV is
 * supported, and sizes builders to one entry per frame. applyCaptureParams then sets each frame
 * either as an AE compensation index or as the planner's manual ISO, boost and exposure time, and
 * applyResetParams writes the recorded values back. onStart passes image size, faces, lux, EV,
 * camera id and the algorithm parameters to the image processor's session.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import com.syronix.android.lowlight.SyroNixNsExpJni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera.util.AlignmentUtil;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import logging.Log2;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import supplier.ValueSupplier;
import app.surface.PipelineFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NightAiCaptureCommand extends ConvergedImageCapture {
    private final Log2.LogTag mLogger = new Log2.LogTag("NAIImageCaptureCommand");
    /**
     * Used only for the size and aligned-width session parameters in onStart.
     */
    private final ImageSize mImageSize;
    private final String mCameraId;

    private int mCurrentISO = 0;
    private int mCurrentPostRawISOBoost = 100;
    private int mTargetISO = 0;
    private long mCurrentExpTime = 0;
    /**
     * Null until onConverged builds it with one entry per planned frame; onStart, needResetEv and
     * applyCaptureParams read it.
     */
    private List<Integer> mNightAICaptureEVList;
    /**
     * Planner output whose arrays EVs, sensititys, dGains and exposureTimes are indexed by frame
     * number; in manual mode applyCaptureParams reads them directly.
     */
    private SyroNixNsExpJni.SyroNixNsExpDst mExpDst;
    private SyroNixNsExpJni.SyroNixNsAlgoParam mAlgoParam;
    private SyroNixNsExpJni mSyroNixNsExpJni;
    /**
     * Count of distinct EVs, set in onStart and read by needResetEv.
     */
    private int mNumImgEv = 0;
    private final Setting<Integer> mISOSupplier;
    private final Setting<Integer> mPostRawISOBoostSupplier;
    private final Setting<Long> mExpTimeSupplier;
    private final Setting<android.hardware.camera2.params.Face[]> mFacesSupplier;
    private final ValueSupplier<Rect> mHighResFaceAreasSupplier;
    private final ValueSupplier<Float> mLuxSupplier;
    private final ValueSupplier<Integer> mEVSupplier;

    /**
     * Only set when autoEvSupported; mCurrentEV is the compensation index times
     * exposureCompensationStep.
     */
    private int mCurrentExposureCompensation = 0;
    private float mCurrentEV = 0.0f;

    public NightAiCaptureCommand(PipelineFactory pipelineFactory,
                                 ImageSize imageSize,
                                 CaptureSession session,
                                 String cameraId,
                                 CameraConfig deviceInfo,
                                 OneCameraCaptureSetting cameraCaptureSetting,
                                 ImageReceiver imageReceiver,
                                 int templateType,
                                 int captureTemplateType,
                                 List<ImageReceiver> builders,
                                 boolean waitAeConvergence,
                                 boolean waitAfConvergence,
                                 boolean screenFlashOn,
                                 Setting<Boolean> useFakeThumbnail,
                                 Setting<Integer> afState,
                                 Setting<Integer> aeState,
                                 Setting<Integer> isoSupplier,
                                 Setting<Integer> postRawISOBoostSupplier,
                                 Setting<Long> expTimeSupplier,
                                 Setting<android.hardware.camera2.params.Face[]> facesSupplier,
                                 ValueSupplier<Rect> highResFaceAreasSupplier,
                                 ValueSupplier<Float> luxSupplier,
                                 ValueSupplier<Integer> evSupplier,
                                 Setting<Boolean> lockFocusState,
                                 Provider<SessionState> sessionState) {
        super(deviceInfo, pipelineFactory, session, imageReceiver, templateType, captureTemplateType, builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail, afState, aeState, lockFocusState, cameraCaptureSetting, sessionState);
        mImageSize = imageSize;
        mCameraId = cameraId;
        mISOSupplier = isoSupplier;
        mPostRawISOBoostSupplier = postRawISOBoostSupplier;
        mExpTimeSupplier = expTimeSupplier;
        mFacesSupplier = facesSupplier;
        mHighResFaceAreasSupplier = highResFaceAreasSupplier;
        mLuxSupplier = luxSupplier;
        mEVSupplier = evSupplier;
    }

    /**
     * Always reports ZSL capture as disabled for this command.
     */
    @Override
    protected boolean isZslCaptureEnabled() {
        return false;
    }


    @Override
    protected void applyCaptureParams(CaptureRequestBuilder builder, int imageNumber) {
        // Super resolution uses the lux value read at this moment, not a value recorded in
        // onConverged.
        HighResUtil.applySuperResolution(mLuxSupplier.get(), deviceInfo, builder);

        float ev_adjust = 0.0f;
        // An index past the list end logs an error and leaves the offset at 0; the offset is used
        // only with automatic EV.
        if (imageNumber >= mNightAICaptureEVList.size()) {
            Log2.error(mLogger, "index overflow: " + imageNumber + ", mNightAICaptureEVList.size(): " + mNightAICaptureEVList.size());
        } else {
            // Update the exposure.
            ev_adjust = mNightAICaptureEVList.get(imageNumber);
        }

        if (autoEvSupported) {
            float ev_adjust_final = mCurrentEV + ev_adjust;
            // Example: step 0.5, current EV 1.0 and offset -2 give round(-1.0 / 0.5) = -2.
            int exposure_compensation_final = Math.round(ev_adjust_final / exposureCompensationStep);
            Log2.info(mLogger, "addExtraParamsForCapture { index = " + imageNumber + ", mCurrentExposureCompensation = " + mCurrentExposureCompensation + ", mCurrentEV = " + mCurrentEV + ", ev_adjust = " + ev_adjust + ", ev_adjust_final = " + ev_adjust_final + ", exposure_compensation_final = " + exposure_compensation_final + " }");
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation_final);
        } else {
            // Manual frames take the planner's values as they are, including frame 0, so frameNum
            // must cover every index passed in; ev_adjust is not used here.
            int ev = mExpDst.EVs[imageNumber];
            int iso = mExpDst.sensititys[imageNumber];
            int post_raw_iso_boost = mExpDst.dGains[imageNumber];
            long exp_time = mExpDst.exposureTimes[imageNumber];
            Log2.info(mLogger, "capture " + imageNumber + "th image with params { EV = " + ev + ", ISO = " + iso + ", ISO Boost = " + post_raw_iso_boost + ", ExpTime = " + exp_time + " }");

            // 3A and flash are switched off so the planner's ISO, boost and exposure time reach
            // the sensor unchanged.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF_KEEP_STATE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, post_raw_iso_boost);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exp_time);
        }

        builder.commit();
        builder.commit();
    }

    @Override
    protected void applyResetParams(CaptureRequestBuilder builder, int imageNumber) {
        // Acts only in manual mode, restoring the converged values with AE and flash still off;
        // with automatic EV nothing is set.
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
    protected void onStart(ImageProcessor imgFlow) {
        // Counts distinct EVs, for example [0, 0, -2] gives 2; needResetEv reads this count.
        mNumImgEv = new HashSet<Integer>(mNightAICaptureEVList).size();
        Log2.info(mLogger, "mNumImgEv = " + mNumImgEv);
        HashMap<Short, Object> extraParams = new HashMap<Short, Object>();
        // Frame count: after onConverged, builders holds one entry per EV.
        extraParams.put((short) -255, builders.size());
        extraParams.put((short) -254, mImageSize.getWidth());
        extraParams.put((short) -253, mImageSize.getHeight());
        // Width padded by AlignmentUtil.alignUp to the device's Y stride.
        extraParams.put((short) -252, AlignmentUtil.alignUp(mImageSize.getWidth(), deviceInfo.getYStride()));
        // Faces, face areas, EV and lux are read from their suppliers at session start rather than
        // from the values recorded in onConverged.
        extraParams.put((short) -251, mFacesSupplier.get());
        extraParams.put((short) -250, mHighResFaceAreasSupplier.get());
        extraParams.put((short) -249, deviceInfo);
        extraParams.put((short) -248, mEVSupplier.get());
        extraParams.put((short) -247, mCameraId);
        extraParams.put((short) -246, mLuxSupplier.get());
        // Passed even when isValid is false, since onConverged only logs that case.
        extraParams.put((short) -511, mAlgoParam);
        imgFlow.startSession(extraParams);
    }

    @Override
    protected boolean needResetEv(){
        // With automatic EV no reset is requested, matching applyResetParams, which sets nothing
        // in that mode.
        if (autoEvSupported) {
            return false;
        } else{
            // Manual mode resets when the bracket has more than one distinct EV or its EV is not 0.
            // The list must not be empty, because of get(0).
            return mNumImgEv > 1 || mNightAICaptureEVList.get(0) != 0;
        }
    }

    /**
     * Must run before onStart, needResetEv and applyCaptureParams, which read the planner output,
     * EV list and recorded values it sets.
     */
    @Override
    protected void onConverged() {
        Log2.info(mLogger, "onAEConverged");
        mCurrentISO = mISOSupplier.get();
        // -1 aborts before the planner is queried, leaving the earlier EV list and planner output
        // in place.
        if (mCurrentISO == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        mCurrentPostRawISOBoost = mPostRawISOBoostSupplier.get();
        mTargetISO = (int) (mCurrentISO * mCurrentPostRawISOBoost / 100.0f);
        mCurrentExpTime = mExpTimeSupplier.get();
        mSyroNixNsExpJni = SyroNixNsExpJni.getInstance();
        // cloneParam runs before the two getters below read from the same instance.
        mSyroNixNsExpJni.cloneParam();
        mExpDst = mSyroNixNsExpJni.getSyroNixNsExpDst();
        Log2.info(mLogger, "mExpDst: " + mExpDst.toString());
        // An invalid plan is rewritten in place: each of the frameNum frames gets EV 0 and the
        // converged ISO, boost and exposure time, so the burst repeats the current exposure.
        if (!mExpDst.isValid) {
            Log2.error(mLogger, "mExpDst is not valid, override by current exposure params.");
            for (int i = 0; i < mExpDst.frameNum; ++i) {
                mExpDst.EVs[i] = 0;
                mExpDst.exposureTimes[i] = mCurrentExpTime;
                mExpDst.sensititys[i] = mCurrentISO;
                mExpDst.dGains[i] = mCurrentPostRawISOBoost;
            }
            Log2.info(mLogger, "mExpDst override: " + mExpDst.toString());
        }
        mAlgoParam = mSyroNixNsExpJni.getSyroNixNsAlgoParam();
        Log2.info(mLogger, "mAlgoParam: " + mAlgoParam.toString());
        // Only logged; the parameters are still stored and later passed to the image processor.
        if (!mAlgoParam.isValid) {
            Log2.error(mLogger, "mAlgoParam is not valid.");
        }
        // Collect the EV of each frame.
        mNightAICaptureEVList = new ArrayList<Integer>();
        // One EV per planned frame, so the list size, and later the builders size, equal frameNum.
        for (int i = 0; i < mExpDst.frameNum; ++i) {
            mNightAICaptureEVList.add(mExpDst.EVs[i]);
        }
        Log2.info(mLogger, "mNightAICaptureEVList = " + mNightAICaptureEVList);
        if (autoEvSupported) {
            // Adjust the Night AI capture EV list in case EV is not 0.
            mCurrentExposureCompensation = exposureCompensation.get().intValue();
            mCurrentEV = mCurrentExposureCompensation * exposureCompensationStep;

            Log2.info(mLogger, "mCurrentExposureCompensation = " + mCurrentExposureCompensation + ", mCurrentEV = " + mCurrentEV);
            for (int i = 0; i < mNightAICaptureEVList.size(); ++i) {
                float ev_adjust = mNightAICaptureEVList.get(i) ;
                // Same test applyCaptureParams uses: the current EV plus the offset, in steps,
                // must lie within [min, max] compensation.
                int exposure_compensation_final = Math.round((mCurrentEV + ev_adjust) / exposureCompensationStep);
                if (exposure_compensation_final > maxExposureCompensation) {
                    Log2.warn(mLogger, "adjust mNightAICaptureEVList: MAX_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust  + ", mCurrentEV = " + mCurrentEV + ", exposure_compensation_final = " + exposure_compensation_final + ", MAX_EXPOSURE_COMPENSATION = " + maxExposureCompensation + " }");
                    // The bound in EV, less the current EV added at capture, is truncated to int:
                    // max 5 with step 0.5 and 0 EV current gives 2.5, stored as 2.
                    mNightAICaptureEVList.set(i, (int) (maxExposureCompensation * exposureCompensationStep - mCurrentEV));
                } else if (exposure_compensation_final < minExposureCompensation) {
                    Log2.warn(mLogger, "adjust mNightAICaptureEVList: MIN_EXPOSURE_COMPENSATION reach, { index = " + i + ", ev_adjust_extra = " + ev_adjust  + ", mCurrentEV = " + mCurrentEV + ", exposure_compensation_final = " + exposure_compensation_final + ", MIN_EXPOSURE_COMPENSATION = " + minExposureCompensation + " }");
                    // The cast truncates toward zero: min -5, step 0.5 and current EV 0 give -2.5,
                    // stored as -2, so the frame lands at -4 rather than at the bound.
                    mNightAICaptureEVList.set(i, (int) (minExposureCompensation * exposureCompensationStep - mCurrentEV));
                }
            }
            Log2.info(mLogger, "mNightAICaptureEVList after adjust = " + mNightAICaptureEVList.toString());
        }
        // One capture builder per EV.
        ImageReceiver imgRecv = builders.get(0);
        // The inherited list must hold at least one receiver; it becomes that same object repeated
        // once per EV.
        builders = new ArrayList<ImageReceiver>();
        for (int i = 0; i < mNightAICaptureEVList.size(); ++i) {
            builders.add(imgRecv);
        }
    }
}
