/*
 * Runs a two-camera portrait blur pipeline on NV21 frames through a native portrait engine.
 * startInternal reads capture settings from a short-keyed map, works out blur, denoise, scene,
 * face and focus parameters from tuning, and configures the engine with calibration data and
 * per-camera crop sizes. inputImageInternal then feeds the auxiliary and main frames to the
 * engine, and sizes the working and output buffers from the main frame, which it also keeps as a
 * fallback. processResultImageInternal runs the engine, collects depth and extra data into a
 * result map, and passes either the processed image or the saved main frame to the callback. The
 * aborted flag makes input and result calls return early, the released flag does so for input
 * calls, and engineError, set when start fails, sends each later call down the fallback path.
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
import com.arcsoft.common.DenoiseType;
import com.arcsoft.common.EffectParam;
import com.arcsoft.common.FaceInfo;
import com.arcsoft.common.FaceRect;
import com.arcsoft.common.MetaData;
import com.arcsoft.common.RefocusParam;
import com.arcsoft.common.SFParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.common.SpotType;
import com.arcsoft.dualcamportrait.ArcsoftDualCamPortrait;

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
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;
import app.camera3.FeatureFlags;
import logging.Log2;
import app.tuning.TuningController2;
import camera.util.CameraId;

/**
 * The implementation of {@link ImageProcessor} for portrait bokeh with dual cameras by ArcSoft.
 */
public class DualCamPortraitProcessor extends ImageProcessor {
    /**
     * Constructor
     *
     * @param callback The processed callback
     * @param cameraId The camera id
     */
    public DualCamPortraitProcessor(ImageProcessor.ProcessorCallback callback, int cameraId) {
        // Both feature flags are read once here, so switching a flag has no effect on an existing
        // processor; a new instance must be created.
        super(callback, cameraId, false);
        iqTuningByLux = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.i(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);
        simulationEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");
    }

    /**
     * A single object shared by every instance; each result map stores this same reference, so
     * every receiver gets the same object.
     */
    public static final Object LOCK = new Object();

    /**
     * Chooses the tuning source in startInternal: when true, SFParam is looked up by a float from
     * the data map, and night scene is decided by a night state value instead of an ISO threshold.
     */
    private final boolean iqTuningByLux;

    /**
     * Gates all simulation work: building the text log, filling simulationLog per camera, and
     * attaching the log and calibration data to results.
     */
    private final boolean simulationEnabled;

    private final Log2.LogTag logger = new Log2.LogTag("MCBokehImageProcessor");
    private ArcsoftDualCamPortrait portraitEngine;
    /**
     * imageBuffer and outputBuffer are reallocated to the main frame's length on each main input.
     * inputBackup holds the caller's own array, not a copy, and is cleared after every result.
     * calibrationData is kept only when simulation is enabled.
     */
    private byte[] imageBuffer = null, outputBuffer = null, inputBackup = null, calibrationData = null;
    private EffectParam effectParam = null;
    private BeautyParam beautyParam = null;
    private SFParam sfParam = null;
    private MetaData metaData = null;
    private RefocusParam refocusParam = null;
    /**
     * Starts as blur and is reset to blur on release; startInternal replaces it with the value
     * from the data map.
     */
    private SpotType spotType = SpotType.SPOT_TYPE_BLUR;
    /**
     * Set only in startInternal's catch block; releaseInternal does not clear it. Once it is true,
     * the engine is null, so every engine call must stay behind a check of this flag.
     */
    private boolean engineError;

    /**
     * Maps camera index (0 for the auxiliary frame, 1 for the main frame) to that frame's text
     * block; a second frame of the same role overwrites the first.
     */
    private SparseArray<String> simulationLog = null;
    private StringBuilder simulationBuilder = null;
    /**
     * Both flags are also used as monitors for their own checks; aborted is never reset, so an
     * aborted processor ignores all later input and result calls.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Centre-crops rect to targetRatio by shrinking only one axis. Example: 4000x3000 at 16/9 has
     * ratio 1.333, which is smaller, so height = (int)(4000/1.7778) = 2250, top = 1500-1125 = 375
     * and bottom = 2625. An equal ratio returns an unchanged copy.
     */
    private Rect cropToAspect(Rect rect, float targetRatio) {
        float sensorRatio = (float) rect.width() / rect.height();
        Rect result = new Rect(rect);
        if (sensorRatio < targetRatio) {
            int height = (int) (rect.width() / targetRatio);
            result.top = rect.centerY() - height / 2;
            result.bottom = rect.centerY() + height / 2;
        } else if (sensorRatio > targetRatio) {
            int width = (int) (rect.height() * targetRatio);
            result.left = rect.centerX() - width / 2;
            result.right = rect.centerX() + width / 2;
        }
        return result;
    }

    @Override
    protected void abortInternal() {
        // Only raises the flag; the engine and buffers stay in place until releaseInternal.
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuv, byte[] nv21) {
        // Returning true here reports the frame as handled, so the caller does not treat a late
        // frame after release as a failure.
        synchronized (released) {
            if (released.get()) {
                Log2.e(logger, "already released, ignore inputImageInternal.");
                return true;
            }
        }

        synchronized (aborted) {
            if (aborted.get()) {
                Log2.w(logger, "already aborted, ignore inputImageInternal.");
                return true;
            }
        }

        // The auxiliary frame goes to the engine with role value 0 and the main frame with 1; the
        // simulation log uses the same 0/1 split as its camera index.
        boolean isMonoCam = (yuv.captureStage == CameraControl.CameraRole.AUX);
        if (!isMonoCam) {
            // Only the main frame, whose size the saved photo takes (BokehProcessor's current
            // frame), sizes the engine's working and output buffers and is kept as the fallback
            // image. This runs before the engineError check, so a fallback frame is
            // captured even when the engine failed to start.
            imageBuffer = new byte[nv21.length];
            outputBuffer = new byte[nv21.length];
            inputBackup = nv21;
        }
        if (engineError) {
            Log2.e(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }
        // The engine's success flag becomes this method's result, unlike the early exits above,
        // which always return true.
        boolean r = portraitEngine.addInputImage(nv21, yuv.width, yuv.height, yuv.rowStride, 0, isMonoCam ? 0 : 1);

        if (simulationEnabled) {
            int camIndex = (yuv.captureStage == CameraControl.CameraRole.AUX) ? 0 : 1;
            String title = String.format("[CAMERA_INDEX: %d]", camIndex);
            String dim = String.format("dimemsion: %dx%d", yuv.width, yuv.height);
            String stride = String.format("img_row_stride: %d", yuv.rowStride);
            String rotation = String.format("rotation: %d", yuv.rotation.getDegrees());
            String crop = String.format("crop: %s", yuv.cropRect.toString());
            // Each block starts and ends with a newline, so the blocks joined in
            // processResultImageInternal stay separated.
            simulationLog.put(camIndex, "\n" + title + "\n" + dim + "\n" + stride + "\n" + rotation + "\n" + crop + '\n');
        }

        return r;
    }

    @Override
    protected boolean processResultImageInternal() {
        // When aborted, no callback fires for this capture at all, not even with the fallback
        // frame.
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.w(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }

        boolean r = true;
        HashMap<Short, Object> showOverlayData = new HashMap<>();
        // These two entries are added before any engine work, so every result map carries them,
        // whether or not processing succeeds.
        showOverlayData.put((short) -4095, LOCK);
        showOverlayData.put((short) -4094, 1795);
        if (engineError) {
            Log2.e(logger, "engine initial error, use fallback image");
            r = false;
        } else {
            // process reads the frames added since start and fills imageBuffer and outputBuffer,
            // which were both sized from the main frame.
            r = portraitEngine.process(imageBuffer, outputBuffer, metaData, refocusParam, beautyParam, sfParam);
            if (!r) {
                Log2.e(logger, "engine process error, use fallback image");
            }
        }
        // && binds tighter than ||, so this runs when processing succeeded, or after a failed
        // process with simulation on and a started engine. In the second case r is already false,
        // so the depth calls still run but no depth entries are added.
        if (r || simulationEnabled && !engineError) {
            int w = portraitEngine.getDepthDataWidth();
            int h = portraitEngine.getDepthDataHeight();
            // A zero dimension counts as failure, which sends the capture down the fallback path
            // below.
            if (w == 0 || h == 0) {
                Log2.e(logger, "getDepthData error: depthDataWidth = " + w + ", depthDataHeight = " + h);
                r &= false;
            } else {
                // One byte per depth sample; for example a 320x240 map needs 76800 bytes.
                int dataSize = w * h;
                Log2.i(logger, "depthDataLength = " + dataSize);
                byte[] depthData = new byte[dataSize];
                r &= portraitEngine.getDepthData(depthData);
                if (!r) {
                    Log2.e(logger, "getDepthData error.");
                } else {
                    showOverlayData.put((short) -765, w);
                    showOverlayData.put((short) -764, h);
                    showOverlayData.put((short) -763, depthData);
                }
            }
        }
        // Extra info is read only after processing and the depth read both succeeded, and is
        // stored only when the engine reports a positive length.
        if (r) { // use extra data only if r is true
            int extraInfoLength = portraitEngine.getExtraInfoLength();
            Log2.i(logger, "extraInfoLength = " + extraInfoLength);
            if (extraInfoLength > 0) {
                byte[] info = new byte[extraInfoLength];
                if (!portraitEngine.getExtraInfo(info)) {
                    Log2.e(logger, "getExtraInfo error.");
                }
                showOverlayData.put((short) -762, info);
            }
        }
        // When processing or any later read failed, the unprocessed main input frame is sent in
        // place of the engine output, and the -767 flag tells the receiver which one it got.
        // imageBuffer is dropped so no partial engine result is passed on.
        if (!r) {
            showOverlayData.put((short) -767, false);
            outputBuffer = inputBackup;
            imageBuffer = null;
        } else {
            showOverlayData.put((short) -767, true);
            // The processed working buffer goes into the map, while outputBuffer reaches the
            // receiver through the callback argument.
            showOverlayData.put((short) -766, imageBuffer);
            // The beauty, spot, focus and scene settings used for this capture are stored with the
            // result, so the receiver can read how it was produced.
            showOverlayData.put((short) -761, beautyParam.beautyLevel);
            showOverlayData.put((short) -760, beautyParam.iBlurStrength);
            showOverlayData.put((short) -755, beautyParam.iOriginalBlurStrength);
            showOverlayData.put((short) -759, spotType.getValue());
            showOverlayData.put((short) -758, metaData.rtFocus);
            showOverlayData.put((short) -756, sfParam.i32SceneMode);
        }
        // Skipped when the engine failed to start, because simulationBuilder and simulationLog are
        // then never created.
        if (simulationEnabled && !engineError) {
            // SparseArray iterates keys in ascending order, so the auxiliary block (0) is appended
            // before the main block (1).
            for (int i = 0; i < simulationLog.size(); i++) {
                String one = simulationLog.get(simulationLog.keyAt(i));
                simulationBuilder.append(one);
            }
            String log = simulationBuilder.toString();
            Log2.d(logger, "Simulation Data = \n" + log);
            // The log is stored as UTF-8 bytes rather than a String.
            showOverlayData.put((short) -757, log.getBytes(Charset.forName("UTF-8")));
            if (calibrationData != null) {
                showOverlayData.put((short) -754, calibrationData);
            }
        }
        // The input frame is dropped after every result so it is not kept across captures. The
        // next main frame sets it again.
        inputBackup = null;

        // Always returns true, whether or not processing succeeded; the receiver learns about
        // failure only from the flag in the map.
        callback.onImageProcessed(outputBuffer, showOverlayData);
        return true;
    }

    @Override
    protected void releaseInternal() {
        // The flag is set before the engine is released, so a later inputImageInternal returns
        // early instead of calling a null engine.
        synchronized (released) {
            released.set(true);
        }

        if (portraitEngine != null) {
            portraitEngine.release();
            portraitEngine = null;
        }
        inputBackup = null;
        imageBuffer = null;
        outputBuffer = null;
        // Parameters are reset so that nothing from this session can reach a later startInternal;
        // each is rebuilt there.
        spotType = SpotType.SPOT_TYPE_BLUR;
        effectParam = null;
        beautyParam = null;
        sfParam = null;
        metaData = null;
        refocusParam = null;
        calibrationData = null;
        // The simulation objects are only created when the flag is on, so they are only cleared
        // then.
        if (simulationEnabled ) {
            simulationBuilder = null;
            if (simulationLog != null) {
                simulationLog.clear();
                simulationLog = null;
            }
        }
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> data) {
        // Any failure below is caught at the end: engineError is set, the engine is released, and
        // the method still returns true. Input and result calls then skip the engine and send the
        // main frame.
        try {
            boolean r = true;

            // Every read from data is cast or unboxed; a missing key or wrong type throws, the
            // outer catch handles it, and the processor ends up in the engineError state.
            CameraConfig config = (CameraConfig)data.get((short) -508);
            String scene = (String)data.get((short) -509);
            String deviceName = config.getSensorType();

            byte[] caliData = config.getCalibrationData();
            // A null or empty calibration blob aborts the start through the outer catch, because
            // setCameraParam below needs it.
            if (caliData == null || caliData.length == 0) {
                final String msg = "read Calibration Data fail, need HAL to implement this feature.";
                Log2.e(logger, msg);
                throw new RuntimeException(msg);
            } else {
                Log2.i(logger, "caliData.length : " + caliData.length);
            }
            if (simulationEnabled) {
                // Kept only to attach to simulation results; the engine receives caliData
                // directly.
                calibrationData = caliData;
            }

            ImageSize imageSize = (ImageSize) data.get((short) -501);
            Log2.i(logger, "mainImageSize = " + imageSize.toString());

            ImageSize auxImageSize = (ImageSize)data.get((short) -500);
            Log2.i(logger, "auxImageSize = " + auxImageSize.toString());

            List<String> physicalCameraIds = config.getPhysicalCameraIds();
            if (physicalCameraIds == null) {
                final String msg = "physicalCameraIds not available.";
                Log2.e(logger, msg);
                throw new RuntimeException(msg);
            }
            Log2.i(logger, "physicalCameraIds = " + physicalCameraIds);
            // At least two physical cameras are needed, because the default main and auxiliary
            // positions are 0 and 1 in this list.
            if (physicalCameraIds.size() < 2) {
                final String msg = "physicalCameraIds.size is less than 2.";
                Log2.e(logger, msg);
                throw new RuntimeException(msg);
            }
            // Defaults to positions 0 and 1. When the depth feature lists two ids, they are turned
            // into strings and looked up by position in physicalCameraIds, for example depth ids
            // {2, 3} in list ["0","2","3"] give main 1 and auxiliary 2.
            int main_cam_index = 0;
            int aux_cam_index = 1;
            int[] depthCameraIds = config.getPhysicalCameraIdsForFeature(CameraControl.DepthMode.BACK_REFOCUS);
            if (depthCameraIds != null && depthCameraIds.length >= 2) {
                final String main_sensorid = String.valueOf(depthCameraIds[0]);
                final String aux_sensorid = String.valueOf(depthCameraIds[1]);
                main_cam_index = physicalCameraIds.indexOf(main_sensorid);
                aux_cam_index = physicalCameraIds.indexOf(aux_sensorid);
            }
            Log2.i(logger, "main_cam_index = " + main_cam_index + ", aux_cam_index = " + aux_cam_index);

            CameraImageParam cameraImageParam = new CameraImageParam();
            try {
                CameraInfo mCameraSysInfo = CameraProvider.getInstance();
                // Only the main and auxiliary positions are used; the crop sizes of the two
                // cameras are what the engine needs for its images.
                for (int i = 0; i < physicalCameraIds.size(); i++) {
                    if (i != main_cam_index && i != aux_cam_index) {
                        Log2.i(logger, "skip non-used index = " + i);
                        continue;
                    }
                    CameraId camId = CameraId.fromString(physicalCameraIds.get(i));
                    CameraConfig cameraConfig = mCameraSysInfo.getCameraConfig(camId);

                    Rect sensorInfoActiveArraySize = cameraConfig.getActiveArraySize();
                    ImageSize sensorActiveArraySize = cameraConfig.getLogicalCropSize();
                    // When a logical crop size exists, it replaces the active array as the rect to
                    // crop, anchored at the origin.
                    if (sensorActiveArraySize != null) {
                        Log2.i(logger, "logicalCameraCropSize = " + sensorActiveArraySize.toString());
                        sensorInfoActiveArraySize = new Rect(0, 0, sensorActiveArraySize.getRawWidth(), sensorActiveArraySize.getRawHeight());
                        Log2.i(logger, "remap sensorInfoActiveArraySize = " + sensorInfoActiveArraySize.toString());
                    }

                    Rect cropRect;
                    if (i == main_cam_index) {
                        // Each camera is cropped to the aspect ratio of its own output image, and
                        // the engine receives only the crop's width and height.
                        cropRect = cropToAspect(sensorInfoActiveArraySize, imageSize.aspectRatio());
                        cameraImageParam.i32MainWidth_CropNoScale = cropRect.width();
                        cameraImageParam.i32MainHeight_CropNoScale = cropRect.height();
                    } else if (i == aux_cam_index) {
                        cropRect = cropToAspect(sensorInfoActiveArraySize, auxImageSize.aspectRatio());
                        cameraImageParam.i32AuxWidth_CropNoScale = cropRect.width();
                        cameraImageParam.i32AuxHeight_CropNoScale = cropRect.height();
                    } else {
                        continue;
                    }
                    Log2.i(logger, "pyshicalCameraId = " + camId + ", sensorInfoActiveArraySize = " + sensorInfoActiveArraySize.toString() + ", cropRect = " + cropRect.toString());
                }
            } catch (Exception e) {
                Log2.e(logger, "Exception: " + Log.getStackTraceString(e));
                throw e;
            }
            Rect sensorCropRegion = (Rect)data.get((short) -510);
            cameraImageParam.i32ImageDegree = config.getSensorOrientation();

            // The spot type chosen here is used for the blur-strength lookup, the engine's
            // setSpotType and the result map.
            spotType = SpotType.fromValue((Integer)data.get((short) -507));
            Log2.i(logger, "mSpotType = " + spotType.getString());

            // init beauty param
            TuningController2 tc = TuningController2.getInstance();
            // Tuning is keyed by scene, sensor type and an integer from the data map; a missing
            // entry falls back to a default BeautyParam and the start continues.
            beautyParam = tc.getBeautyParam(scene, deviceName, (Integer)data.get((short) -505));
            if (beautyParam == null) {
                Log2.e(logger, "read BeautyParam fail, use default.");
                beautyParam = new BeautyParam();
            }
            beautyParam.imgOri = (Integer)data.get((short) -502);
            final int blur_level = (Integer)data.get((short) -506);
            Log2.i(logger, "blur_level = " + blur_level);
            // The blur level is mapped through tuning for the chosen spot type, and the raw level
            // is kept scaled by 10, so level 5 gives an original strength of 50.
            beautyParam.iBlurStrength = tc.getIntParam(scene, deviceName, spotType.getString(), blur_level);
            beautyParam.iOriginalBlurStrength = blur_level * 10;
            FaceInfo faceInfo = new FaceInfo();
            // When tuning has parameters for this scene and sensor, the engine finds faces itself,
            // and FaceInfo gets zero faces with empty arrays rather than nulls.
            if (tc.hasParam(scene, deviceName)) {
                Log2.i(logger, "Use Lib Face Detection, ignore face data.");
                beautyParam.bForceLibFaceDetection = true;
                faceInfo.i32FaceNum = 0;
                faceInfo.pFaceOrient = new int[0];
                faceInfo.pFaceRect = new FaceRect[0];
            } else {
                Face[] faces = (Face[])data.get((short) -511);
                Log2.i(logger, "Raw Faces: " + Arrays.toString(faces));

                Camera2FaceConverter convert = new Camera2FaceConverter(config);
                List<FaceData> allFaceDataArrayList = convert.convert(faces, imageSize, sensorCropRegion);
                // At most 10 faces are passed on, each tagged with the same orientation as the
                // image, imgOri.
                faceInfo.i32FaceNum = Math.min(10, allFaceDataArrayList.size());
                faceInfo.pFaceOrient = new int[faceInfo.i32FaceNum];
                faceInfo.pFaceRect = new FaceRect[faceInfo.i32FaceNum];
                for (int j = 0; j < Math.min(10, allFaceDataArrayList.size()); ++j) {
                    final FaceData faceData = allFaceDataArrayList.get(j);
                    faceInfo.pFaceOrient[j] = beautyParam.imgOri;
                    FaceRect faceRect = new FaceRect();
                    Rect rect = faceData.bounds;
                    faceRect.left = rect.left;
                    faceRect.top = rect.top;
                    faceRect.right = rect.right;
                    faceRect.bottom = rect.bottom;
                    faceInfo.pFaceRect[j] = faceRect;
                }
            }
            beautyParam.pFaceInfo = faceInfo;

            // init sf_param
            sfParam = iqTuningByLux ? tc.getSFParamByFloat(scene, deviceName, (Float)data.get((short) -497))
                    : tc.getSFParam(scene, deviceName, (Integer)data.get((short) -504));
            if (sfParam == null) {
                Log2.e(logger, "read SFParam fail, use default.");
                sfParam = new SFParam();
            }
            // These three fields are set after the lookup, so whatever tuning returned for them is
            // replaced.
            sfParam.i32DenoiseType = DenoiseType.QUALITY_FIRST.getValue();
            sfParam.i32IsoValue = (Integer)data.get((short) -504);
            sfParam.i32SceneMode = SceneType.SCENE_NORMAL.getValue();
            // Unless the flag disables it, the HDR flag from the data map wins. Otherwise night
            // scene comes from ISO at or above the tuned maximum (ISO 1600 with a maximum of 1600
            // gives night), or in lux mode from a nonzero night state.
            if (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_SCENE")) {
                if ((Boolean)data.get((short) -503)) {
                    sfParam.i32SceneMode = SceneType.SCENE_HDR.getValue();
                } else if (!iqTuningByLux) {
                    int force_night_mode_iso = tc.getMax(scene, deviceName);
                    Log2.i(logger, "force_night_mode_iso : " + force_night_mode_iso + ", cuurent_iso = " + sfParam.i32IsoValue);
                    if (sfParam.i32IsoValue >= force_night_mode_iso) {
                        sfParam.i32SceneMode = SceneType.SCENE_NIGHT.getValue();
                    }
                } else {
                    int night_state = (Integer)data.get((short) -496);
                    Log2.i(logger, "night_state : " + night_state);
                    if (night_state != 0) {
                        sfParam.i32SceneMode = SceneType.SCENE_NIGHT.getValue();
                    }
                }
            }

            // init EffectParam
            effectParam = new EffectParam();
            effectParam.i32MaskDegree = (Integer)data.get((short) -502);
            effectParam.i32BlurIntensity = beautyParam.iBlurStrength;
            effectParam.i32Contrast = beautyParam.i32Contrast;
            effectParam.i32Saturation = beautyParam.i32Saturation;
            effectParam.i32Sharpness = beautyParam.i32Sharpness;

            // init Refocus param
            refocusParam = new RefocusParam();
            // Refocus blur uses the same tuned strength as beauty and effect.
            refocusParam.i32BlurIntensity = beautyParam.iBlurStrength;

            // init MetaData
            metaData = new MetaData();
            // metaData shares the same FaceInfo object as beautyParam, not a copy.
            metaData.stFaceParam = beautyParam.pFaceInfo;
            metaData.i32CurrentISO = sfParam.i32IsoValue;
            metaData.i32SceneMode = sfParam.i32SceneMode;
            CameraControl.CameraFacing facing = config.getFacing();
            CameraType cameraType = facing == CameraControl.CameraFacing.FRONT ? CameraType.CAMERA_FRONT : CameraType.CAMERA_REAR;
            metaData.i32CameraType = cameraType.getValue();

            // The focus point is chosen in order: the first region under -499, then the first
            // region under -498 but only when faces were passed on, then the image centre. Every
            // branch leaves bFocusRectValid false and rtFocus empty.
            FocusRegionMapper focusRegionMapper = new Camera2FocusRegionMapper(config);
            boolean bFocusPoint = false;
            MeteringRectangle[] aeRegions = (MeteringRectangle[])data.get((short) -499);
            if (aeRegions != null && aeRegions.length > 0) {
                Rect focus = focusRegionMapper.convert(aeRegions[0].getRect(), imageSize, sensorCropRegion);
                // A mapped region with zero width or height is rejected, and the next source is
                // tried.
                if (focus.width() > 0 && focus.height() > 0) {
                    metaData.ptFocus.x = focus.centerX();
                    metaData.ptFocus.y = focus.centerY();
                    metaData.bFocusRectValid = false;
                    metaData.rtFocus = new Rect();
                    Log2.i(logger, "ptFocus by AF_REGIONS_FROM_APP  = " + metaData.ptFocus.toString());
                    bFocusPoint = true;
                }
            }
            if (!bFocusPoint && metaData.stFaceParam.i32FaceNum > 0) {
                MeteringRectangle[] afRegions = (MeteringRectangle[])data.get((short) -498);
                if (afRegions != null && afRegions.length > 0) {
                    Rect focus = focusRegionMapper.convert(afRegions[0].getRect(), imageSize, sensorCropRegion);
                    if (focus.width() > 0 && focus.height() > 0) {
                        metaData.ptFocus.x = focus.centerX();
                        metaData.ptFocus.y = focus.centerY();
                        metaData.bFocusRectValid = false;
                        metaData.rtFocus = new Rect();
                        Log2.i(logger, "ptFocus by AF_REGIONS_STATE  = " + metaData.ptFocus.toString());
                        bFocusPoint = true;
                    }
                }
            }
            if (!bFocusPoint) {
                // Image Center
                metaData.ptFocus.x = imageSize.getWidth() / 2;
                metaData.ptFocus.y = imageSize.getHeight() / 2;
                metaData.bFocusRectValid = false;
                metaData.rtFocus = new Rect();
                Log2.i(logger, "ptFocus by Image center  = " + metaData.ptFocus.toString());
            }

            // init Engine
            portraitEngine = new ArcsoftDualCamPortrait(metaData.i32CameraType, 1);
            // Each setup step throws on failure, so the catch below releases the partly set up
            // engine instead of leaving it half configured.
            r &= portraitEngine.setSpotType(spotType.getValue(), effectParam);
            if (!r) {
                throw new RuntimeException("setSpotType fail");
            }
            r &= portraitEngine.setCameraParam(caliData, cameraImageParam);
            if (!r) {
                throw new RuntimeException("setCameraParam fail");
            }
            
            // simulationLog is created only here, after the engine is fully set up, which is why
            // input and result calls check engineError before touching it.
            if (simulationEnabled) {
                simulationBuilder = new StringBuilder();
                simulationBuilder.append("ArcSoft DualCamSuperPortraitYUV Algorithm").append('\n');
                simulationBuilder.append("Version: ").append(portraitEngine.getVersion()).append('\n');
                simulationBuilder.append("physicalCameraIds: ").append(physicalCameraIds.toString()).append('\n');
                simulationBuilder.append("mainImageSize: ").append(imageSize.toString()).append('\n');
                simulationBuilder.append("auxImageSize: ").append(auxImageSize.toString()).append('\n');
                simulationBuilder.append("i32Main_CropNoScale: ").append(String.format("%dx%d", cameraImageParam.i32MainWidth_CropNoScale, cameraImageParam.i32MainHeight_CropNoScale)).append('\n');
                simulationBuilder.append("i32Aux_CropNoScale: ").append(String.format("%dx%d", cameraImageParam.i32AuxWidth_CropNoScale, cameraImageParam.i32AuxHeight_CropNoScale)).append('\n');
                simulationBuilder.append("spotType: ").append(spotType.getValue()).append('\n');
                simulationBuilder.append("imgOri: ").append(beautyParam.imgOri).append('\n');
                simulationBuilder.append("iBlurStrength: ").append(beautyParam.iBlurStrength).append('\n');
                simulationBuilder.append("i32DenoiseType: ").append(sfParam.i32DenoiseType).append('\n');
                simulationBuilder.append("i32IsoValue: ").append(sfParam.i32IsoValue).append('\n');
                simulationBuilder.append("i32SceneMode: ").append(sfParam.i32SceneMode).append('\n');
                simulationBuilder.append("i32MaskDegree: ").append(effectParam.i32MaskDegree).append('\n');
                simulationBuilder.append("i32Contrast: ").append(effectParam.i32Contrast).append('\n');
                simulationBuilder.append("i32Saturation: ").append(effectParam.i32Saturation).append('\n');
                simulationBuilder.append("i32Sharpness: ").append(effectParam.i32Sharpness).append('\n');
                simulationBuilder.append("i32CameraType: ").append(metaData.i32CameraType).append('\n');
                simulationBuilder.append("bFocusRectValid: ").append(metaData.bFocusRectValid).append('\n');
                simulationBuilder.append(String.format("ptFocus: [%d,%d]", metaData.ptFocus.x, metaData.ptFocus.y)).append('\n');
                simulationBuilder.append("rtFocus: ").append(metaData.rtFocus.toShortString()).append('\n');
                simulationBuilder.append("stFaceParam: ").append(Arrays.asList(metaData.stFaceParam.pFaceRect)).append('\n');
                simulationLog = new SparseArray<>();
            }
        } catch (Exception e) {
            // A failed start still returns true; later calls then skip the engine and pass on the
            // main frame as the fallback image.
            Log2.e(logger, "init Engine Error: " + e);
            engineError = true;
            if (portraitEngine != null) {
                portraitEngine.release();
                portraitEngine = null;
            }
        }
        return true;
    }
}
