/*
 * Produces a portrait image from main and auxiliary camera frames through the native
 * ArcsoftDualCamMfPortrait engine, then hands the processor callback either that result or a
 * fallback frame, together with a map of short-keyed output tags. startInternal must run first: it
 * reads capture settings from the input tag map, works out per-camera crop sizes, tuning, face and
 * focus parameters, then creates and configures the engine, recording any failure in
 * engineInitFailed instead of throwing. inputImageInternal passes each NV21 frame to the engine
 * and keeps the first one, and processResultImageInternal runs the engine, gathers depth and extra
 * data and reports success through the tags. The abort flag makes input and result calls return
 * early, the release flag stops further input, and releaseInternal frees the engine and drops all
 * buffers and parameters. With the simulation flag on, setup and per-frame details are collected
 * as text and attached to the output.
 */
package app.portrait;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.SparseArray;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.CameraImageParam;
import com.arcsoft.common.CameraType;
import com.arcsoft.common.EffectParam;
import com.arcsoft.common.FaceInfo;
import com.arcsoft.common.FaceRect;
import com.arcsoft.common.MFParam;
import com.arcsoft.common.MetaData;
import com.arcsoft.common.RefocusParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.common.SpotType;
import com.arcsoft.dualcamportrait.ArcsoftDualCamMfPortrait;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceData;
import app.camera.focus.Camera2FocusRegionMapper;
import app.camera.focus.FocusRegionMapper;
import app.camera.process.YuvToProcess;
import com.google.common.primitives.Floats;
import camera.util.CameraId;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;
import app.camera3.FeatureFlags;
import logging.Log2;
import app.tuning.TuningController2;
import coef.DistortionCoef;

public class DualCamPortraitEngine extends ImageProcessor {

    /**
     * One static object shared by every instance; each result call places it in the output tag map
     * under a fixed key.
     */
    public static final Object LOCK = new Object();

    private final Log2.LogTag logger = new Log2.LogTag("MCMFBoInAppImgProc");
    /**
     * Read once from the feature flags; when true, startInternal asks the tuning controller for
     * multi-frame parameters keyed by a float input tag instead of by ISO alone.
     */
    private final boolean luxTuningSupported;
    /**
     * When true, setup values, per-frame details and calibration data are gathered and attached to
     * the output tags.
     */
    private final boolean simulationEnabled;
    private final boolean watermarkEnabled;

    private ArcsoftDualCamMfPortrait engine;
    /**
     * Set only by the catch block in startInternal; once true, input frames are skipped and
     * processing reports failure with the first input frame as the output image.
     */
    private boolean engineInitFailed;

    /**
     * Filled only in simulation mode so that processResultImageInternal can attach it to the
     * output tags.
     */
    private byte[] calibrationData = null;
    /**
     * Buffers sized from the first frame; the engine writes into them, and fallbackImage is what
     * is finally passed to the callback.
     */
    private byte[] resultImage = null;
    private byte[] fallbackImage = null;

    /**
     * Reference to the first input frame, used as the output image when processing fails; it is
     * cleared after every result call.
     */
    private byte[] inputImage = null;
    private EffectParam effectParam = null;
    private BeautyParam beautyParam = null;

    private MFParam mfParam = null;
    private MetaData metaData = null;
    private RefocusParam refocusParam = null;
    private SpotType spotType = SpotType.SPOT_TYPE_BLUR;

    /**
     * Per-frame simulation text keyed by camera id times 100 plus capture index; it exists only
     * after a successful startInternal in simulation mode.
     */
    private SparseArray<String> simulationLog = null;
    private StringBuilder simulationBuilder = null;
    /**
     * Checked under their own monitors by inputImageInternal (both flags) and
     * processResultImageInternal (abort only) so that late calls become no-ops.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    public DualCamPortraitEngine(ProcessorCallback callback, int inputImageCount) {
        super(callback, inputImageCount, false);

        // The feature flags are read once here, so changing them later has no effect on this
        // instance.
        this.luxTuningSupported = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(this.logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + this.luxTuningSupported);
        this.simulationEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");
        this.watermarkEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK");

    }

    @Override
    protected void abortInternal() {
        // Only sets the flag; a running engine call is not interrupted, and checks already past
        // the flag continue.
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuvToProcess, byte[] nv21Bytes) {
        // Returning true after release or abort lets the caller carry on while the frame is
        // dropped, so the engine is never used after it was freed.
        synchronized (released) {
            if (released.get()) {
                Log2.error(logger, "already released, ignore inputImageInternal.");
                return true;
            }
        }
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.warn(logger, "already aborted, ignore inputImageInternal.");
                return true;
            }
        }
        // Buffers are allocated and the first frame is kept before the init-failure check, so
        // processResultImageInternal still has a frame to fall back to even if the engine never
        // started.
        if (yuvToProcess.firstFrame) {
            resultImage = new byte[nv21Bytes.length];
            fallbackImage = new byte[nv21Bytes.length];
            inputImage = nv21Bytes;
        }
        if (engineInitFailed) {
            Log2.error(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }
        // The role argument is 0 for the main camera and 1 for any other stage, and captureIndex
        // tells the engine where the frame sits in the burst.
        engine.addInputImage(nv21Bytes, yuvToProcess.width, yuvToProcess.height, yuvToProcess.rowStride,
                yuvToProcess.format, (yuvToProcess.captureStage == CameraControl.CameraRole.MAIN) ? 0 : 1, yuvToProcess.captureIndex);
        if (simulationEnabled) {
            String captureStageLog = String.format("[CAMERA: %d, INDEX: %d]",
                    yuvToProcess.captureStage.getId(), yuvToProcess.captureIndex);
            String imageInfoLog = String.format("dimemsion: %dx%d",
                    yuvToProcess.width, yuvToProcess.height);
            String stride = String.format("img_row_stride: %d", yuvToProcess.rowStride);
            String degree = String.format("rotation: %d", yuvToProcess.rotation.getDegrees());
            String cropStr = String.format("crop: %s", yuvToProcess.cropRect.toString());
            String exposure = String.format("EV[%d]: %f", yuvToProcess.captureIndex, yuvToProcess.evValue);
            String iso = String.format("ISO: %d", yuvToProcess.iso);
            // Exposure is reported in whole milliseconds by integer division, e.g. 33,333,333 ns
            // gives 33.
            String duration = String.format("shutter: %d",
                    (int) (yuvToProcess.exposureTimeNs / 1000000L));
            // Example: camera id 1 and capture index 3 give key 103; SparseArray iterates keys in
            // ascending order, so the final log lists frames grouped by camera, then by index.
            int numKey = yuvToProcess.captureStage.getId().byteValue() * 100 + yuvToProcess.captureIndex;
            simulationLog.put(numKey, "\n" + captureStageLog + "\n" + imageInfoLog
                    + "\n" + stride + "\n" + degree + "\n" + cropStr + "\n" + exposure +
                    "\n" + iso + "\n" + duration + "\n");
        }
        return true;
    }

    @Override
    protected boolean processResultImageInternal() {
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.warn(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }
        // Each path below ends in one callback call and returns true; success or failure is
        // carried only through the output tags.
        boolean processSuccess = true;
        HashMap<Short, Object> outTags = new HashMap<>();
        outTags.put((short) -4095, LOCK);
        outTags.put((short) -4094, 1796);
        if (engineInitFailed) {
            Log2.error(logger, "engine initial error, use fallback image");
            processSuccess = false;
        } else {
            // The engine writes into both pre-allocated buffers; on success fallbackImage holds
            // the image that is sent to the callback.
            processSuccess = engine.process(resultImage, fallbackImage, metaData, refocusParam, beautyParam, mfParam);
            if (!processSuccess) {
                Log2.error(logger, "engine process error, use fallback image");
            }
        }
        // Depth is fetched on success and also, in simulation mode, after a failed process call,
        // as long as the engine was created.
        if (processSuccess || (simulationEnabled && !engineInitFailed)) {
            int depthWidth = engine.getDepthDataWidth();
            int depthHeight = engine.getDepthDataHeight();
            if (depthWidth != 0 && depthHeight != 0) {
                int depthDataLength = depthWidth * depthHeight;
                Log2.info(logger, "depthDataLength = " + depthDataLength);
                byte[] depthData = new byte[depthDataLength];
                // Non-short-circuit & makes sure getDepthData still runs when processing already
                // failed in simulation mode, while the flag stays false.
                processSuccess = processSuccess & engine.getDepthData(depthData);
                if (!processSuccess) {
                    Log2.error(logger, "getDepthData error.");
                } else {
                    outTags.put((short) -765, depthWidth);
                    outTags.put((short) -764, depthHeight);
                    outTags.put((short) -763, depthData);
                }
            } else {
                Log2.error(logger, "getDepthData error: depthDataWidth = " + depthWidth + ", depthDataHeight = " + depthHeight);
                // Missing depth dimensions turn an otherwise successful run into a failure.
                processSuccess = processSuccess & false;
            }
        }
        if (processSuccess) {
            // Extra info is only requested after success; its buffer is put in the tags even if
            // getExtraInfo reports an error.
            int extraInfoLength = engine.getExtraInfoLength();
            Log2.info(logger, "extraInfoLength = " + extraInfoLength);
            if (extraInfoLength > 0) {
                byte[] extraInfo = new byte[extraInfoLength];
                boolean processExtraInfoSuccess = engine.getExtraInfo(extraInfo);
                if (!processExtraInfoSuccess) {
                    Log2.error(logger, "getExtraInfo error.");
                }
                outTags.put((short) -762, extraInfo);
            }
        }
        // On failure the first input frame takes the place of the output and the result buffer is
        // dropped; on success the tags carry the result buffer plus the blur, spot and scene
        // settings used.
        if (!processSuccess) {
            outTags.put((short) -767, Boolean.FALSE);
            fallbackImage = inputImage;
            resultImage = null;
        } else {
            outTags.put((short) -767, Boolean.TRUE);
            outTags.put((short) -766, resultImage);
            outTags.put((short) -761, beautyParam.beautyLevel);
            outTags.put((short) -760, beautyParam.iBlurStrength);
            outTags.put((short) -755, beautyParam.iOriginalBlurStrength);
            outTags.put((short) -759, spotType.getValue());
            outTags.put((short) -758, metaData.rtFocus);
            outTags.put((short) -756, metaData.i32SceneMode);
        }
        // Per-frame entries are appended after the setup header built in startInternal and sent as
        // UTF-8 bytes; calibration data is added only if startInternal stored it.
        if (simulationEnabled && !engineInitFailed) {
            for (int i = 0; i < simulationLog.size(); i++) {
                String log = simulationLog.get(simulationLog.keyAt(i));
                simulationBuilder.append(log);
            }
            String simulationStr = simulationBuilder.toString();
            Log2.debug(logger, "Simulation Data = \n" + simulationStr);
            outTags.put((short) -757, simulationStr.getBytes(Charset.forName("UTF-8")));
            if (calibrationData != null) {
                outTags.put((short) -754, calibrationData);
            }
        }
        // The first frame is cleared before the callback, so a later result call without new input
        // would fall back to null.
        inputImage = null;
        callback.onImageProcessed(fallbackImage, outTags);
        return true;
    }

    @Override
    protected void releaseInternal() {
        // The flag is set before the engine is freed, so an input call that checks it afterwards
        // skips the engine.
        synchronized (released) {
            released.set(true);
        }
        if (engine != null) {
            engine.release();
            this.engine = null;
        }
        inputImage = null;
        resultImage = null;
        fallbackImage = null;
        // The spot type returns to its field default, blur, so a later start begins from the same
        // state as a new instance.
        spotType = SpotType.SPOT_TYPE_BLUR;
        effectParam = null;
        beautyParam = null;
        mfParam = null;
        metaData = null;
        refocusParam = null;
        calibrationData = null;
        // Simulation buffers exist only when the flag is on, and simulationLog may still be null
        // if start failed early.
        if (simulationEnabled) {
            simulationBuilder = null;
            if (simulationLog != null) {
                simulationLog.clear();
                simulationLog = null;
            }
        }
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> inputTags) {
        // Every failure in this block, whether thrown here or by a helper, ends in the catch
        // below, which marks init as failed; the method itself returns true in every case.
        try {
            CameraConfig atModuleCfg = (CameraConfig) inputTags.get((short) -508);
            String deviceModel = (String) inputTags.get((short) -509);
            String sensorId = atModuleCfg.getSensorType();
            byte[] calibrationData = atModuleCfg.getCalibrationData();



            // The engine cannot be configured without calibration data, so a null or empty array
            // stops the setup.
            if (calibrationData == null || calibrationData.length == 0) {
                Log2.error(logger, "read Calibration Data fail, need HAL to implement this feature.");
                throw new RuntimeException("read Calibration Data fail, need HAL to implement this feature.");
            }
            Log2.info(logger, "caliData.length : " + calibrationData.length);
            if (simulationEnabled) {
                this.calibrationData = calibrationData;
            }
            ImageSize mainImageSize = (ImageSize) inputTags.get((short) -501);
            Log2.info(logger, "mainImageSize = " + mainImageSize.toString());
            ImageSize auxImageSize = (ImageSize) inputTags.get((short) -500);
            Log2.info(logger, "auxImageSize = " + auxImageSize.toString());
            List<String> physicalCameraIds = atModuleCfg.getPhysicalCameraIds();
            if (physicalCameraIds == null) {
                Log2.error(logger, "physicalCameraIds not available.");
                throw new RuntimeException("physicalCameraIds not available.");
            }
            Log2.info(logger, "physicalCameraIds = " + physicalCameraIds);
            // The dual-camera setup needs at least two physical cameras; defaults of 0 and 1 are
            // used unless the BACK_REFOCUS mapping names them.
            if (physicalCameraIds.size() < 2) {
                Log2.error(logger, "physicalCameraIds.size is less than 2.");
                throw new RuntimeException("physicalCameraIds.size is less than 2.");
            }
            int[] dualCam = atModuleCfg.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_REFOCUS);
            int main_cam_index = 0;
            int aux_cam_index = 1;
            if (dualCam != null && dualCam.length >= 2) {
                // indexOf gives -1 for an id that is not in the list; that matches no loop index,
                // so the crop fields for that role keep their defaults.
                main_cam_index = physicalCameraIds.indexOf(String.valueOf(dualCam[0]));
                aux_cam_index = physicalCameraIds.indexOf(String.valueOf(dualCam[1]));
            }
            Log2.info(logger, "main_cam_index = " + main_cam_index + ", aux_cam_index = " + aux_cam_index);
            CameraImageParam imageParam = new CameraImageParam();
            try {
                CameraInfo cameraInfo = CameraProvider.getInstance();

                // Only the main and auxiliary indices are visited; each one's active array, or its
                // logical crop size when present, is cropped to its image's aspect ratio and the
                // crop size is stored in imageParam.
                for (int i = 0; i < physicalCameraIds.size(); i++) {
                    if (i != main_cam_index && i != aux_cam_index) {
                        Log2.info(logger, "skip non-used index = " + i);
                    } else {
                        String pyshicalCameraIdStr = physicalCameraIds.get(i);
                        CameraId pyshicalCameraId = CameraId.fromString(pyshicalCameraIdStr);
                        CameraConfig physicalCameraCfg = cameraInfo.getCameraConfig(pyshicalCameraId);
                        Rect sensorInfoActiveArraySize = physicalCameraCfg.getActiveArraySize();
                        ImageSize logicalCameraCropSize = physicalCameraCfg.getLogicalCropSize();
                        if (logicalCameraCropSize != null) {
                            Log2.info(logger, "logicalCameraCropSize = " + logicalCameraCropSize.toString());
                            // When a logical crop size exists, it replaces the sensor active array
                            // as a rect anchored at the origin with the long side as width and the
                            // short side as height.
                            sensorInfoActiveArraySize = new Rect(0, 0, logicalCameraCropSize.getLongSide(), logicalCameraCropSize.getShortSide());
                            Log2.info(logger, "remap sensorInfoActiveArraySize = " + sensorInfoActiveArraySize.toString());
                        }
                        Rect cropRect = null;
                        if (i == main_cam_index) {
                            cropRect = cropToAspect(sensorInfoActiveArraySize, mainImageSize.aspectRatio());
                            imageParam.i32MainWidth_CropNoScale = cropRect.width();
                            imageParam.i32MainHeight_CropNoScale = cropRect.height();
                        }  else if (i == aux_cam_index) {
                            cropRect = cropToAspect(sensorInfoActiveArraySize, auxImageSize.aspectRatio());
                            imageParam.i32AuxWidth_CropNoScale = cropRect.width();
                            imageParam.i32AuxHeight_CropNoScale = cropRect.height();
                        }  else  {
                            continue;
                        }
                        Log2.info(logger, "pyshicalCameraId = " + pyshicalCameraId + ", sensorInfoActiveArraySize = " + sensorInfoActiveArraySize.toString() +
                                ", cropRect = " + cropRect.toString());
                    }

                }
            } catch (Exception e) {
                Log2.error(logger, "Exception: " + Log.getStackTraceString(e));
                throw e;
            }
            Rect sensorCropRect = (Rect) inputTags.get((short) -510);
            imageParam.i32ImageDegree = atModuleCfg.getSensorOrientation();
            spotType = SpotType.fromValue((Integer) inputTags.get((short) -507));
            Log2.info(logger, "mSpotType = " + spotType.getString());
            // Tuned beauty settings come from device model, sensor and an input tag; a null result
            // is replaced with a default BeautyParam so later field writes work.
            beautyParam = TuningController2.getInstance().getBeautyParam(deviceModel, sensorId, (Integer) inputTags.get((short) -505));
            if (beautyParam == null) {
                Log2.error(logger, "read BeautyParam fail, use default.");
                this.beautyParam = new BeautyParam();
            }
            beautyParam.imgOri = (Integer) inputTags.get((short) -502);
            int blur_level = (Integer) inputTags.get((short) -506);
            Log2.info(logger, "blur_level = " + blur_level);
            // The engine strength comes from tuning for this spot type and level, while the
            // original strength is the level times ten, e.g. level 7 gives 70.
            beautyParam.iBlurStrength = TuningController2.getInstance().getIntParam(deviceModel, sensorId, spotType.getString(), blur_level);
            beautyParam.iOriginalBlurStrength = (blur_level * 10);

            FaceInfo faceInfo = new FaceInfo();
            // With tuning data present, the engine detects faces itself and the face list stays
            // empty; as a result the focus fallback that needs faces is skipped.
            if (TuningController2.getInstance().hasParam(deviceModel, sensorId)) {
                Log2.info(logger, "Use Lib Face Detection, ignore face data.");
                // Use Lib FD.
                beautyParam.bForceLibFaceDetection = true;
                faceInfo.i32FaceNum = 0;
                faceInfo.pFaceOrient = new int[]{};
                faceInfo.pFaceRect = new FaceRect[]{};
            } else {

                Face[] faces = (Face[]) inputTags.get((short) -511);
                Log2.info(logger, "Raw Faces: " + Arrays.toString(faces));

                Camera2FaceConverter converter = new Camera2FaceConverter(atModuleCfg);
                // Camera faces are mapped into main-image coordinates using the sensor crop rect;
                // at most ten are passed on, each oriented the same way as the image.
                List<FaceData> validFaces = converter.convert(faces, mainImageSize, sensorCropRect);
                faceInfo.i32FaceNum = Math.min(10, validFaces.size());
                faceInfo.pFaceOrient = new int[faceInfo.i32FaceNum];
                faceInfo.pFaceRect = new FaceRect[faceInfo.i32FaceNum];

                final int MAX_FACE_COUNT = 10;

                for (int index = 0; index < Math.min(MAX_FACE_COUNT, validFaces.size()); index++) {
                    FaceData faceData = validFaces.get(index);
                    faceInfo.pFaceOrient[index] = beautyParam.imgOri;

                    FaceRect faceRect = new FaceRect();

                    faceRect.left = faceData.bounds.left;
                    faceRect.top = faceData.bounds.top;
                    faceRect.right = faceData.bounds.right;
                    faceRect.bottom = faceData.bounds.bottom;

                    faceInfo.pFaceRect[index] = faceRect;
                }
            }

            beautyParam.pFaceInfo = faceInfo;

            int iso = (Integer) inputTags.get((short) -504);
            SceneType sceneType = (SceneType) inputTags.get((short) -503);
            // Either lookup may return null; the default created below gets the capture ISO so
            // that metaData.i32CurrentISO still holds a real value.
            this.mfParam = luxTuningSupported ?
                    TuningController2.getInstance().getMFParamByFloat(deviceModel, sensorId, sceneType, iso, (Float) inputTags.get((short) -496)) :
                    TuningController2.getInstance().getMFParam(deviceModel, sensorId, sceneType, iso);
            if (mfParam == null) {
                Log2.error(logger, "read MFParam fail, use default.");
                mfParam = new MFParam();
                mfParam.i32IsoValue = iso;
            }
            // The HDR flag and scene mode are written after the null check, so they apply to both
            // tuned and default parameters.
            mfParam.bIsHDRScene = SceneType.SCENE_HDR.equals(sceneType);
            mfParam.i32SceneMode = sceneType.getValue();

            // Effect and refocus strengths reuse the blur strength picked from tuning above, so
            // the engine and the output tags report the same value.
            effectParam = new EffectParam();
            effectParam.i32MaskDegree = (Integer) inputTags.get((short) -502);
            effectParam.i32BlurIntensity = beautyParam.iBlurStrength;
            effectParam.i32Contrast = beautyParam.i32Contrast;
            effectParam.i32Saturation = beautyParam.i32Saturation;
            effectParam.i32Sharpness = beautyParam.i32Sharpness;

            this.refocusParam = new RefocusParam();
            refocusParam.i32BlurIntensity = beautyParam.iBlurStrength;

            metaData = new MetaData();
            metaData.stFaceParam = beautyParam.pFaceInfo;
            metaData.i32CurrentISO = mfParam.i32IsoValue;
            metaData.i32SceneMode = mfParam.i32SceneMode;
            // The camera type chosen from facing is also passed to the engine constructor below.
            metaData.i32CameraType = (atModuleCfg.getFacing() == CameraControl.CameraFacing.FRONT) ? CameraType.CAMERA_FRONT.getValue() : CameraType.CAMERA_REAR.getValue();
            FocusRegionMapper cameraMapper = new Camera2FocusRegionMapper(atModuleCfg);
            boolean focusSpecified = false;

            // The focus point is chosen in order: the first app-supplied AF region, then the first
            // reported AF region when faces are known, then the image center; each candidate must
            // map to a rect with positive size.
            Rect focusPointRect = null;
            MeteringRectangle[] focusArea = (MeteringRectangle[]) inputTags.get((short) -499);
            if (focusArea != null && focusArea.length > 0) {

                focusPointRect = cameraMapper.convert(focusArea[0].getRect(), mainImageSize, sensorCropRect);
                if (focusPointRect.width() > 0 && focusPointRect.height() > 0) {
                    metaData.ptFocus.x = focusPointRect.centerX();
                    metaData.ptFocus.y = focusPointRect.centerY();
                    // In every branch the focus rect is marked invalid and set to an empty Rect,
                    // so only the point is used and rtFocus in the output tags is empty.
                    metaData.bFocusRectValid = false;
                    metaData.rtFocus = new Rect();
                    focusSpecified = true;
                    Log2.info(logger, "ptFocus by AF_REGIONS_FROM_APP  = " + metaData.ptFocus.toString());
                }
            }
            if (!focusSpecified && metaData.stFaceParam.i32FaceNum > 0) {
                focusArea = (MeteringRectangle[]) inputTags.get((short) -498);
                if (focusArea != null && focusArea.length > 0) {
                    focusPointRect = cameraMapper.convert(focusArea[0].getRect(), mainImageSize, sensorCropRect);
                    if (focusPointRect.width() > 0 && focusPointRect.height() > 0) {
                        metaData.ptFocus.x = focusPointRect.centerX();
                        metaData.ptFocus.y = focusPointRect.centerY();
                        metaData.bFocusRectValid = false;
                        metaData.rtFocus = new Rect();
                        focusSpecified = true;
                        Log2.info(logger, "ptFocus by AF_REGIONS_STATE  = " + metaData.ptFocus.toString());
                    }
                }
            }
            if (!focusSpecified) {
                // Integer division gives the center, e.g. 4000x3000 yields (2000, 1500).
                metaData.ptFocus.x = mainImageSize.getWidth() / 2;
                metaData.ptFocus.y = mainImageSize.getHeight() / 2;
                metaData.bFocusRectValid = false;
                metaData.rtFocus = new Rect();
                Log2.info(logger, "ptFocus by Image center  = " + metaData.ptFocus.toString());
            }

            engine = new ArcsoftDualCamMfPortrait(metaData.i32CameraType, 1);

            boolean initSuccess = true;
            // Each configuration step throws as soon as it fails, so later steps run only after
            // earlier ones succeeded, and the catch releases the partly set-up engine.
            initSuccess = initSuccess & engine.setSpotType(spotType.getValue(), effectParam);
            if (!initSuccess) {
                throw new RuntimeException("setSpotType fail");
            }
            initSuccess = initSuccess & engine.setCameraParam(calibrationData, imageParam);
            if (!initSuccess) {
                throw new RuntimeException("setCameraParam fail");
            }
            // Distortion tables are optional; they are converted to primitive float arrays and
            // passed only when the tuning entry is marked available.
            DistortionCoef coef = TuningController2.getInstance().getPairParam(deviceModel, sensorId);
            if (coef != null && coef.available) {
                initSuccess = initSuccess & engine.setDistortionCoef(Floats.toArray(Arrays.asList(coef.mainTable)), Floats.toArray(Arrays.asList(coef.auxTable)));
                if (!initSuccess) {
                    throw new RuntimeException("setDistortionCoef fail");
                }
            }
            // The header is built after the engine exists so it can include the engine version,
            // and simulationLog is created only here, which is why input frames are logged only
            // after a successful start.
            if (simulationEnabled) {
                simulationBuilder = new StringBuilder();
                simulationBuilder.append("ArcSoft DualCamSuperPortraitYUV MF Algorithm").append("\n");
                simulationBuilder.append("Version: ").append(engine.getVersion()).append("\n");

                simulationBuilder.append("physicalCameraIds: ").append(physicalCameraIds.toString()).append("\n");
                simulationBuilder.append("mainImageSize: ").append(mainImageSize.toString()).append("\n");
                simulationBuilder.append("auxImageSize: ").append(auxImageSize.toString()).append("\n");

                simulationBuilder.append("i32Main_CropNoScale: ").append(String.format("%dx%d", imageParam.i32MainWidth_CropNoScale, imageParam.i32MainHeight_CropNoScale)).append("\n");
                simulationBuilder.append("i32Aux_CropNoScale: ").append(String.format("%dx%d", imageParam.i32AuxWidth_CropNoScale, imageParam.i32AuxHeight_CropNoScale)).append("\n");

                simulationBuilder.append("spotType: ").append(spotType.getValue()).append("\n");
                simulationBuilder.append("imgOri: ").append(beautyParam.imgOri).append("\n");
                simulationBuilder.append("iBlurStrength: ").append(beautyParam.iBlurStrength).append("\n");
                simulationBuilder.append("mMFParam.i32ToneLength: ").append(mfParam.i32ToneLength).append("\n");
                simulationBuilder.append("mMFParam.i32Brightness: ").append(mfParam.i32Brightness).append("\n");
                simulationBuilder.append("mMFParam.i32Contrast: ").append(mfParam.i32Contrast).append("\n");
                simulationBuilder.append("mMFParam.i32Saturation: ").append(mfParam.i32Saturation).append("\n");
                simulationBuilder.append("mMFParam.i32Intensity: ").append(mfParam.i32Intensity).append("\n");
                simulationBuilder.append("mMFParam.i32LightIntensity: ").append(mfParam.i32LightIntensity).append("\n");
                simulationBuilder.append("mMFParam.i32SharpenIntensity: ").append(mfParam.i32SharpenIntensity).append("\n");
                simulationBuilder.append("mMFParam.i32YReprocIntensity: ").append(mfParam.i32YReprocIntensity).append("\n");
                simulationBuilder.append("mMFParam.i32UVReprocIntensity: ").append(mfParam.i32UVReprocIntensity).append("\n");
                simulationBuilder.append("mMFParam.i32SceneContrast: ").append(mfParam.i32SceneContrast).append("\n");
                simulationBuilder.append("mMFParam.i32IsoValue: ").append(mfParam.i32IsoValue).append("\n");
                simulationBuilder.append("mMFParam.bIsHDRScene: ").append(mfParam.bIsHDRScene).append("\n");
                simulationBuilder.append("mMFParam.i32SceneMode: ").append(mfParam.i32SceneMode).append("\n");
                simulationBuilder.append("mMFParam.i32IsoThres: ").append(mfParam.i32IsoThres).append("\n");

                simulationBuilder.append("mEffectParam.i32MaskDegree: ").append(effectParam.i32MaskDegree).append("\n");
                simulationBuilder.append("mEffectParam.i32Contrast: ").append(effectParam.i32Contrast).append("\n");
                simulationBuilder.append("mEffectParam.i32Saturation: ").append(effectParam.i32Saturation).append("\n");
                simulationBuilder.append("mEffectParam.i32Sharpness: ").append(effectParam.i32Sharpness).append("\n");

                simulationBuilder.append("i32CameraType: ").append(metaData.i32CameraType).append("\n");
                simulationBuilder.append("bFocusRectValid: ").append(metaData.bFocusRectValid).append("\n");
                simulationBuilder.append(String.format("ptFocus: [%d,%d]", metaData.ptFocus.x, metaData.ptFocus.y)).append("\n");
                simulationBuilder.append("rtFocus: ").append(metaData.rtFocus.toShortString()).append("\n");
                simulationBuilder.append("stFaceParam: ").append(Arrays.asList(metaData.stFaceParam.pFaceRect)).append("\n");
                simulationLog = new SparseArray<String>();
            }
        } catch (Exception e) {
            // The failure is recorded rather than rethrown; later calls read engineInitFailed and
            // send the first input frame back without processing.
            Log2.error(logger, "init Engine Error: " + e);
            engineInitFailed = true;
            if (engine != null) {
                engine.release();
                engine = null;
            }
        }
        return true;
    }


    /**
     * Centers a crop of the given aspect ratio inside the rect and trims only one axis. Example:
     * 4000x3000 with ratio 1.778 gives height 4000/1.778 = 2250, so top = 1500 - 1125 = 375 and
     * bottom = 2625. With ratio 1.0 it gives width 3000, so left = 500 and right = 3500. An odd
     * target loses one pixel to integer halving. Equal ratios return an unchanged copy.
     */
    private Rect cropToAspect(Rect activeArraySize, float aspectRatio) {
        float rectRatio = (float) activeArraySize.width() / activeArraySize.height();
        Rect cropRect = new Rect(activeArraySize);
        if (rectRatio < aspectRatio) {
            int targetHeight = (int) (activeArraySize.width() / aspectRatio);
            cropRect.top = activeArraySize.centerY() - targetHeight / 2;
            cropRect.bottom = activeArraySize.centerY() + targetHeight / 2;
        } else if (rectRatio > aspectRatio) {
            int targetWidth = (int) (activeArraySize.height() * aspectRatio);
            cropRect.left = activeArraySize.centerX() - targetWidth / 2;
            cropRect.right = activeArraySize.centerX() + targetWidth / 2;
        }
        return cropRect;
    }
}
