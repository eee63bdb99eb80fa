/*
 * Runs a single-frame portrait engine on the most recent YUV frame and reports the result with
 * metadata. startInternal builds beauty and single-frame tuning parameters from a metadata map
 * keyed by short codes, picks a normal, HDR or night scene mode and creates the engine; any
 * exception there sets engineFailed. inputImageInternal only stores the latest frame and its data.
 * processResultImageInternal then runs the engine into a new array and passes the stored input
 * plus metadata to the callback. The released and aborted flags turn later calls into no-ops.
 */
package app.portrait;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.SparseArray;

import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceData;
import app.camera.process.YuvToProcess;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import logging.Log2;
import app.tuning.TuningController2;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.DenoiseType;
import com.arcsoft.common.FaceInfo;
import com.arcsoft.common.FaceRect;
import com.arcsoft.common.SFParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.common.SpotType;
import com.arcsoft.singlecamportrait.ArcsoftSingleCamPortrait;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleCamPortraitProcessor extends ImageProcessor {
    private final Log2.LogTag logger = new Log2.LogTag("SCBokehImageProcessor");
    private ArcsoftSingleCamPortrait engine;
    private boolean engineFailed;
    /**
     * Only the latest frame is kept; each inputImageInternal call replaces both fields.
     */
    private byte[] inputData = null;
    private YuvToProcess inputFrame = null;
    private BeautyParam beautyParam = null;
    private SFParam sfParam = null;
    private SpotType spotType = SpotType.SPOT_TYPE_BLUR;
    /**
     * Holds at most one entry, under key 0, for the single input frame.
     */
    private SparseArray<String> simulationInfo = null;
    private StringBuilder simulationLog = null;
    public static final Object LOCK = new Object();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    private final boolean iqTuningByLux;
    private final boolean simulationEnabled;

    public SingleCamPortraitProcessor(ProcessorCallback callback, int index) {
        super(callback, index, false);
        // Both flags are read once in the constructor and stay fixed for the processor's life.
        iqTuningByLux = FeatureFlags.getInstance().isSupported(
                "com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);

        simulationEnabled = FeatureFlags.getInstance().isEnabled(
                "com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");
    }

    @Override
    protected void abortInternal() {
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess frame, byte[] data) {
        // A dropped frame still returns true, just like a stored one.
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

        // Stores references, not copies; a later frame replaces this one, so only the last is
        // processed.
        inputData = data;
        inputFrame = frame;

        if (simulationEnabled && !engineFailed) {
            // The camera index is always written as 0, so each call overwrites the same
            // simulationInfo entry.
            final String frameIndex = String.format("[CAMERA_INDEX: %d]", 0);
            final String dimemsion = String.format("dimemsion: %dx%d", frame.width, frame.height);
            final String rowStride = String.format("img_row_stride: %d", frame.rowStride);
            final String rotation = String.format("rotation: %d", frame.rotation.getDegrees());
            final String crop = String.format("crop: %s", frame.cropRect.toString());

            final String simulationInfoInputImage = "\n" + frameIndex + "\n" + dimemsion + "\n" + rowStride + "\n" + rotation + "\n" + crop + "\n";
            simulationInfo.put(0, simulationInfoInputImage);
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

        // A fresh output array matching the input length is allocated on every call.
        final byte[] outputData = new byte[inputData.length];
        boolean bokehSuccess = true;
        if (engineFailed) {
            Log2.error(logger, "engine initial error, use fallback image");
            bokehSuccess = false;
        } else {
            // The frame's row stride is passed for both stride arguments.
            bokehSuccess = engine.process(inputFrame.width, inputFrame.height, inputFrame.rowStride, inputFrame.rowStride,
                    inputData, outputData, beautyParam, sfParam);
            if (!bokehSuccess) {
                Log2.error(logger, "engine process error");
            }
        }

        final HashMap<Short, Object> metadata = new HashMap<>();
        metadata.put((short) -4095, LOCK);
        metadata.put((short) -4094, 1797);
        // The success flag is recorded in both outcomes, while the detail keys below are added
        // only on success.
        metadata.put((short) -767, bokehSuccess);
        int capturedWidth = 0;
        int capturedHeight = 0;
        byte[] capturedImgThumb = new byte[0];
        byte[] capturedHdrOutputImg = new byte[0];
        // On success the width, height, thumbnail and HDR image entries are zero or empty
        // placeholders, and the engine output goes under key -766.
        if (bokehSuccess) {
            metadata.put((short) -765, capturedWidth);
            metadata.put((short) -764, capturedHeight);
            metadata.put((short) -763, capturedImgThumb);
            metadata.put((short) -762, capturedHdrOutputImg);
            metadata.put((short) -766, outputData);
            metadata.put((short) -761, beautyParam.beautyLevel);
            metadata.put((short) -760, beautyParam.iBlurStrength);
            metadata.put((short) -755, beautyParam.iOriginalBlurStrength);
            metadata.put((short) -759, spotType.getValue());
            metadata.put((short) -758, new Rect());
            metadata.put((short) -756, sfParam.i32SceneMode);
        }
        // Appends the single frame block after the header written in startInternal and attaches
        // the text as UTF-8 bytes.
        if (simulationEnabled && !engineFailed) {
            for (int i = 0; i < simulationInfo.size(); i++)
                simulationLog.append(simulationInfo.get(simulationInfo.keyAt(i)));
            final String simulationData = simulationLog.toString();
            Log2.debug(logger, "Simulation Data = \n" + simulationData);
            metadata.put((short) -757, simulationData.getBytes(Charset.forName("UTF-8")));
        }
        // The callback's image argument is the stored input data; the engine output travels only
        // in the metadata on success.
        callback.onImageProcessed(inputData, metadata);
        return true;
    }

    @Override
    protected void releaseInternal() {
        // The flag is set before resources are cleared, so a later inputImageInternal returns
        // early.
        synchronized (released) {
            released.set(true);
        }

        if (engine != null) {
            engine.release();
            engine = null;
        }
        inputData = null;
        beautyParam = null;
        sfParam = null;
        spotType = SpotType.SPOT_TYPE_BLUR;
        if (simulationEnabled) {
            simulationLog = null;
            if (simulationInfo != null) {
                simulationInfo.clear();
                simulationInfo = null;
            }
        }
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> metadata) {
        // Any exception, including a missing or mistyped metadata entry, sets engineFailed; the
        // method returns true either way.
        try {
            boolean allGoodSoFar = true;
            final CameraConfig config = (CameraConfig) metadata.get((short) -508);
            final String productName = (String) metadata.get((short) -509);
            final String cameraId = config.getSensorType();
            spotType = SpotType.fromValue((Integer) metadata.get((short) -507));
            Log2.info(logger, "mSpotType = " + spotType.getString());
            beautyParam = TuningController2.getInstance().getBeautyParam(productName, cameraId, (Integer) metadata.get((short) -505));
            if (beautyParam == null) {
                Log2.error(logger, "read BeautyParam fail, use default.");
                beautyParam = new BeautyParam();
            }
            beautyParam.imgOri = (int) metadata.get((short) -502);
            int blurStrength = (int) metadata.get((short) -506);
            Log2.info(logger, "blur_level = " + blurStrength);
            beautyParam.iBlurStrength = TuningController2.getInstance().getIntParam(productName, cameraId, spotType.getString(), blurStrength);
            // Keeps the raw UI blur level times ten, e.g. level 5 stores 50.
            beautyParam.iOriginalBlurStrength = blurStrength * 10;

            FaceInfo faceInfo = new FaceInfo();
            // If tuning has parameters for this product and sensor, the engine detects faces
            // itself and gets an empty face list.
            if (TuningController2.getInstance().hasParam(productName, cameraId)) {
                Log2.info(logger, "Use Lib Face Detection, ignore face data.");
                beautyParam.bForceLibFaceDetection = true;
                faceInfo.i32FaceNum = 0;
                faceInfo.pFaceOrient = new int[0];
                faceInfo.pFaceRect = new FaceRect[0];
            } else {

                final Face[] rawFaces = (Face[]) metadata.get((short) -511);
                Log2.info(logger, "Raw Faces: " + Arrays.toString(rawFaces));
                final int width = (int) metadata.get((short) -254);
                final int height = (int) metadata.get((short) -253);
                final Rect modeConfigCropRegion = (Rect) metadata.get((short) -510);
                final List<FaceData> detectedFaceInfo = new Camera2FaceConverter(config).convert(rawFaces, new ImageSize(width, height), modeConfigCropRegion);
                // At most 10 converted faces are passed, each with the image orientation.
                faceInfo.i32FaceNum = Math.min(10, detectedFaceInfo.size());
                faceInfo.pFaceOrient = new int[faceInfo.i32FaceNum];
                faceInfo.pFaceRect = new FaceRect[faceInfo.i32FaceNum];
                for (int i = 0; i < Math.min(10, detectedFaceInfo.size()); i++) {
                    FaceData face = detectedFaceInfo.get(i);
                    faceInfo.pFaceOrient[i] = beautyParam.imgOri;
                    final FaceRect faceRect = new FaceRect();
                    faceRect.left = face.bounds.left;
                    faceRect.top = face.bounds.top;
                    faceRect.right = face.bounds.right;
                    faceRect.bottom = face.bounds.bottom;
                    faceInfo.pFaceRect[i] = faceRect;
                }
            }
            beautyParam.pFaceInfo = faceInfo;
            // Lux tuning selects single-frame parameters by the float under key -501; otherwise by
            // the ISO under key -504.
            if (iqTuningByLux) {
                sfParam = TuningController2.getInstance().getSFParamByFloat(productName, cameraId, (Float) metadata.get((short) -501));
            } else {
                sfParam = TuningController2.getInstance().getSFParam(productName, cameraId, (Integer) metadata.get((short) -504));
            }
            if (sfParam == null) {
                Log2.error(logger, "read SFParam fail, use default.");
                sfParam = new SFParam();
            }
            // Denoise type, ISO and a normal scene mode are always set, overriding the tuned
            // values.
            sfParam.i32DenoiseType = DenoiseType.QUALITY_FIRST.getValue();
            sfParam.i32IsoValue = (int) metadata.get((short) -504);
            sfParam.i32SceneMode = SceneType.SCENE_NORMAL.getValue();
            // Unless the flag disables it, the scene mode is HDR when the boolean under key -503
            // is true; otherwise it is night when ISO reaches the tuned maximum (with a maximum of
            // 3200, ISO 3200 gives night and 3199 stays normal) or, with lux tuning, when the int
            // under key -500 is nonzero.
            if (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_SCENE")) {
                boolean isHdr = (boolean) metadata.get((short) -503);
                if (isHdr) {
                    sfParam.i32SceneMode = SceneType.SCENE_HDR.getValue();
                } else if (!iqTuningByLux) {
                    final int forceNightModeIso = TuningController2.getInstance().getMax(productName, cameraId);
                    Log2.info(logger, "force_night_mode_iso : " + forceNightModeIso + ", cuurent_iso = " + sfParam.i32IsoValue);
                    if (sfParam.i32IsoValue >= forceNightModeIso)
                        sfParam.i32SceneMode = SceneType.SCENE_NIGHT.getValue();
                } else {
                    final int nightState = (int) metadata.get((short) -500);
                    Log2.info(logger, "night_state : " + nightState);
                    if (nightState != 0)
                        sfParam.i32SceneMode = SceneType.SCENE_NIGHT.getValue();
                }
            }

            // The first argument is 1 for the front camera and 0 otherwise.
            engine = new ArcsoftSingleCamPortrait((config.getFacing() == CameraControl.CameraFacing.FRONT ? 1 : 0), 2);
            allGoodSoFar &= engine.setSpotType(spotType.getValue());

            // A false return from setSpotType becomes an exception so the catch block marks the
            // engine as failed.
            if (!allGoodSoFar) {
                throw new RuntimeException("setSpotType fail");
            }

            // Writes the header once with the engine version and the chosen parameters;
            // simulationInfo is created only here.
            if (simulationEnabled) {
                simulationLog = new StringBuilder();
                simulationLog.append("ArcSoft SingleCamSuperPortraitYUV Algorithm").append("\n");
                simulationLog.append("Version: ").append(engine.getVersion()).append("\n");
                simulationLog.append("spotType: ").append(spotType.getValue()).append("\n");
                simulationLog.append("imgOri: ").append(beautyParam.imgOri).append("\n");
                simulationLog.append("iBlurStrength: ").append(beautyParam.iBlurStrength).append("\n");
                simulationLog.append("i32DenoiseType: ").append(sfParam.i32DenoiseType).append("\n");
                simulationLog.append("i32IsoValue: ").append(sfParam.i32IsoValue).append("\n");
                simulationLog.append("\t");
                simulationLog.append("i32SceneMode: ").append(sfParam.i32SceneMode).append("\n");
                simulationInfo = new SparseArray<>();
            }
        } catch (Exception e) {
            Log2.error(logger, "init Engine Error: " + e);
            engineFailed = true;
            // Releases a partly set up engine so processing takes the fallback path.
            if (engine != null) {
                engine.release();
                engine = null;
            }
        }
        return true;
    }
}
