/*
 * Runs a multi-frame single-camera portrait engine over a burst of YUV frames and reports one
 * result image with metadata. startInternal reads capture settings from a metadata map keyed by
 * short codes, builds beauty and multi-frame tuning parameters, converts face data and creates the
 * engine; any exception there sets engineFailed instead of propagating. inputImageInternal feeds
 * each frame to the engine and, on the first frame, allocates the working buffers and keeps that
 * frame as the fallback image. processResultImageInternal runs the engine once and hands its
 * output, or that first frame, to the callback. The released and aborted flags turn later calls
 * into no-ops.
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
import com.arcsoft.common.FaceInfo;
import com.arcsoft.common.FaceRect;
import com.arcsoft.common.MFParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.common.SpotType;
import com.arcsoft.singlecamportrait.ArcsoftSingleCamMfPortrait;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleCamMfPortraitProcessor extends ImageProcessor {
    private final Log2.LogTag logger = new Log2.LogTag("SCMFBokehImageProcessor");
    private ArcsoftSingleCamMfPortrait engine;
    private boolean engineFailed;
    /**
     * frameBuffer and outputBuffer are sized from the first frame's data only; originalData holds
     * a reference to that first frame, not a copy, and becomes the output when processing fails.
     */
    private byte[] frameBuffer = null;
    private byte[] outputBuffer = null;
    private byte[] originalData = null;
    private MFParam mfParam = null;
    private BeautyParam beautyParam = null;
    /**
     * Default spot type, restored by releaseInternal; startInternal replaces it from the metadata.
     */
    private SpotType spotType = SpotType.SPOT_TYPE_BLUR;
    /**
     * Per-frame simulation text keyed by capture index; SparseArray iterates keys in ascending
     * order, so the log lists frames by capture index whatever order they arrived in.
     */
    private SparseArray<String> simulationInfo = null;
    private StringBuilder simulationLog = null;
    /**
     * Shared static object put into every result map under key -4095.
     */
    public static final Object LOCK = new Object();
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Both flags are read once in the constructor and stay fixed for the processor's life.
     */
    private final boolean iqTuningByLux;
    private final boolean simulationEnabled;

    public SingleCamMfPortraitProcessor(ProcessorCallback callback, int index) {
        super(callback, index, false);
        // When supported, startInternal picks multi-frame tuning by the float value under key -500
        // in addition to ISO.
        iqTuningByLux = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);

        simulationEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");
    }

    @Override
    protected void abortInternal() {
        // Locks the flag object itself, the same monitor the input and process methods lock when
        // they check it.
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess frame, byte[] data) {
        // A dropped frame still returns true, just like a processed one.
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
        // Buffers are allocated before the engineFailed check, so the fallback image is kept even
        // when engine setup failed.
        if (frame.firstFrame) {
            frameBuffer = new byte[data.length];
            outputBuffer = new byte[data.length];
            originalData = data;
        }
        if (engineFailed) {
            Log2.error(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }
        // The row stride is passed for both stride arguments, and the capture index tags the frame
        // for the engine.
        engine.addInputImage(data, frame.width, frame.height, frame.rowStride, frame.rowStride, frame.captureIndex);
        // simulationInfo exists only after a successful startInternal, which the engineFailed
        // check guarantees here; a repeated capture index overwrites the earlier entry.
        if (simulationEnabled && !engineFailed) {
            final String simulationInfoFrameIndex = String.format("[InputFrameIndex:%d]", frame.captureIndex);
            final String simulationInfoEV = String.format("EV[%d]: %f", frame.captureIndex, frame.evValue);
            final String dimemsion = String.format("dimemsion: %dx%d", frame.width, frame.height);
            final String rowStride = String.format("img_row_stride: %d", frame.rowStride);
            final String rotation = String.format("rotation: %d", frame.rotation.getDegrees());
            final String crop = String.format("crop: %s", frame.cropRect.toString());
            final String exposureValue = String.format("EV[%d]: %f", frame.captureIndex, frame.evValue);
            final String iso = String.format("ISO: %d", frame.iso);
            // Converts nanoseconds to whole milliseconds, e.g. 33,000,000 ns becomes 33.
            final String shutter = String.format("shutter: %d", (int) (frame.exposureTimeNs / 1000000));
            final String simulationInfoInputImage = "\n" +
                    simulationInfoFrameIndex + "\n" +
                    simulationInfoEV + "\n" +
                    dimemsion + "\n" +
                    rowStride + "\n" +
                    rotation + "\n" +
                    crop + "\n" +
                    exposureValue + "\n" +
                    iso + "\n" +
                    shutter + "\n";
            simulationInfo.put(frame.captureIndex, simulationInfoInputImage);
        }
        return true;
    }

    @Override
    protected boolean processResultImageInternal() {
        // Only the abort flag is checked here, not the release flag.
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.warn(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }

        boolean bokehSuccess = true;
        if (engineFailed) {
            bokehSuccess = false;
            Log2.error(logger, "engine initial error, use fallback image");
        } else {
            // Uses the buffers allocated on the first frame together with the beauty and
            // multi-frame parameters built in startInternal.
            bokehSuccess = engine.process(frameBuffer, outputBuffer, beautyParam, mfParam);
            if (!bokehSuccess) {
                Log2.error(logger, "engine process error, use fallback image");
            }
        }

        // Keys -4095 and -4094 are set in every outcome; the remaining keys depend on success.
        final HashMap<Short, Object> metadata = new HashMap<>();
        metadata.put((short) -4095, LOCK);
        metadata.put((short) -4094, 1798);

        // On failure the result flag is false, the first input frame becomes the output so the
        // callback still receives an image, and no detail keys are added.
        if (!bokehSuccess) {
            metadata.put((short) -767, false);
            outputBuffer = originalData;
            frameBuffer = null;
        } else {
            // On success the width, height, thumbnail and HDR image entries are zero or empty
            // placeholders, while the tuning values used are echoed back.
            metadata.put((short) -767, true);
            int capturedWidth = 0;
            int capturedHeight = 0;
            byte[] capturedImgThumb = new byte[0];
            byte[] capturedHdrOutputImg = new byte[0];
            metadata.put((short) -765, capturedWidth);
            metadata.put((short) -764, capturedHeight);
            metadata.put((short) -763, capturedImgThumb);
            metadata.put((short) -762, capturedHdrOutputImg);
            metadata.put((short) -766, frameBuffer);
            metadata.put((short) -761, beautyParam.beautyLevel);
            metadata.put((short) -760, beautyParam.iBlurStrength);
            // Holds the UI blur level times ten, set in startInternal.
            metadata.put((short) -755, beautyParam.iOriginalBlurStrength);
            metadata.put((short) -759, spotType.getValue());
            metadata.put((short) -758, new Rect());
            metadata.put((short) -756, mfParam.i32SceneMode);
        }

        // Appends the per-frame blocks after the header written in startInternal, in ascending
        // capture-index order, and attaches the whole text as UTF-8 bytes.
        if (simulationEnabled && !engineFailed) {
            for (int i = 0; i < simulationInfo.size(); i++)
                simulationLog.append(simulationInfo.get(simulationInfo.keyAt(i)));
            final String simulationData = simulationLog.toString();
            Log2.debug(logger, "Simulation Data = \n" + simulationData);
            metadata.put((short) -757, simulationData.getBytes(Charset.forName("UTF-8")));
        }

        // outputBuffer is the engine buffer on success or originalData on failure.
        callback.onImageProcessed(outputBuffer, metadata);
        return true;
    }

    @Override
    protected void releaseInternal() {
        // The flag is set before the engine and buffers are cleared, so a later inputImageInternal
        // returns early instead of reaching a null engine.
        synchronized (released) {
            released.set(true);
        }

        // engine is null when setup failed, since the catch block in startInternal already
        // released it.
        if (engine != null) {
            engine.release();
            engine = null;
        }
        originalData = null;
        frameBuffer = null;
        outputBuffer = null;
        beautyParam = null;
        mfParam = null;
        spotType = SpotType.SPOT_TYPE_BLUR;
        // The simulation structures are only created when the flag is on.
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
        // Everything is inside one try: a missing or mistyped metadata entry throws (cast or
        // unboxing of null) and lands in the catch, which sets engineFailed; the method returns
        // true either way.
        try {
            boolean allGoodSoFar = true;
            final CameraConfig config = (CameraConfig) metadata.get((short) -508);
            final String productName = (String) metadata.get((short) -509);
            final String cameraId = config.getSensorType();
            spotType = SpotType.fromValue((Integer) metadata.get((short) -507));
            Log2.info(logger, "mSpotType = " + spotType.getString());
            // Beauty tuning is looked up by product name, sensor type and the value under key
            // -505; a null result falls back to a default BeautyParam.
            beautyParam = TuningController2.getInstance().getBeautyParam(productName, cameraId, (Integer) metadata.get((short) -505));
            if (beautyParam == null) {
                Log2.error(logger, "read BeautyParam fail, use default.");
                beautyParam = new BeautyParam();
            }
            beautyParam.imgOri = (int) metadata.get((short) -502);
            int blurStrength = (int) metadata.get((short) -506);
            Log2.info(logger, "blur_level = " + blurStrength);
            // The UI blur level is mapped through tuning for the current spot type, and the raw
            // level is kept times ten, e.g. level 5 stores 50.
            beautyParam.iBlurStrength = TuningController2.getInstance().getIntParam(productName, cameraId, spotType.getString(), blurStrength);
            beautyParam.iOriginalBlurStrength = blurStrength * 10;

            FaceInfo faceInfo = new FaceInfo();
            // If tuning has parameters for this product and sensor, the engine is told to detect
            // faces itself and gets an empty face list.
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
                // Converts the camera faces into rectangles for an image of the given width and
                // height, taking the crop region into account.
                final List<FaceData> detectedFaceInfo = new Camera2FaceConverter(config).convert(rawFaces, new ImageSize(width, height), modeConfigCropRegion);
                // At most 10 faces are passed; with 13 detected only the first 10 are used.
                faceInfo.i32FaceNum = Math.min(10, detectedFaceInfo.size());
                faceInfo.pFaceOrient = new int[faceInfo.i32FaceNum];
                faceInfo.pFaceRect = new FaceRect[faceInfo.i32FaceNum];
                for (int i = 0; i < Math.min(10, detectedFaceInfo.size()); i++) {
                    FaceData face = detectedFaceInfo.get(i);
                    // Every face gets the image orientation rather than a per-face value.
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
            int iso = (int) metadata.get((short) -504);
            final SceneType sceneType = (SceneType) metadata.get((short) -503);
            // With lux tuning the float under key -500 also selects the parameters; otherwise ISO
            // and scene type alone do.
            if (iqTuningByLux) {
                mfParam = TuningController2.getInstance().getMFParamByFloat(productName, cameraId, sceneType, iso, (Float) metadata.get((short) -500));
            } else {
                mfParam = TuningController2.getInstance().getMFParam(productName, cameraId, sceneType, iso);
            }
            // The default only carries the ISO; all other fields keep MFParam's defaults.
            if (mfParam == null) {
                Log2.error(logger, "read MFParam fail, use default.");
                mfParam = new MFParam();
                mfParam.i32IsoValue = iso;
            }
            // HDR flag and scene mode always come from the scene type, overriding whatever the
            // tuned parameters held.
            mfParam.bIsHDRScene = SceneType.SCENE_HDR.equals(sceneType);
            mfParam.i32SceneMode = sceneType.getValue();

            // The first argument is 1 for the front camera and 0 otherwise.
            engine = new ArcsoftSingleCamMfPortrait((config.getFacing() == CameraControl.CameraFacing.FRONT ? 1 : 0), 2);
            // A false return from setSpotType is turned into an exception so the catch block marks
            // the engine as failed.
            allGoodSoFar &= engine.setSpotType(spotType.getValue());

            if (!allGoodSoFar) {
                throw new RuntimeException("setSpotType fail");
            }

            // Writes the header once with the engine version and all chosen parameters; frame
            // blocks are added later in processResultImageInternal.
            if (simulationEnabled) {
                simulationLog = new StringBuilder();
                simulationLog.append("ArcSoft SingleCamSuperPortraitYUV MF Algorithm").append("\n");
                simulationLog.append("Version: ").append(engine.getVersion()).append("\n");
                simulationLog.append("spotType: ").append(spotType.getValue()).append("\n");
                simulationLog.append("imgOri: ").append(beautyParam.imgOri).append("\n");
                simulationLog.append("iBlurStrength: ").append(beautyParam.iBlurStrength).append("\n");
                simulationLog.append("mMFParam.i32ToneLength: ").append(mfParam.i32ToneLength).append("\n");
                simulationLog.append("mMFParam.i32Brightness: ").append(mfParam.i32Brightness).append("\n");
                simulationLog.append("mMFParam.i32Contrast: ").append(mfParam.i32Contrast).append("\n");
                simulationLog.append("mMFParam.i32Saturation: ").append(mfParam.i32Saturation).append("\n");
                simulationLog.append("mMFParam.i32Intensity: ").append(mfParam.i32Intensity).append("\n");
                simulationLog.append("mMFParam.i32LightIntensity: ").append(mfParam.i32LightIntensity).append("\n");
                simulationLog.append("mMFParam.i32SharpenIntensity: ").append(mfParam.i32SharpenIntensity).append("\n");
                simulationLog.append("mMFParam.i32YReprocIntensity: ").append(mfParam.i32YReprocIntensity).append("\n");
                simulationLog.append("mMFParam.i32UVReprocIntensity: ").append(mfParam.i32UVReprocIntensity).append("\n");
                simulationLog.append("mMFParam.i32SceneContrast: ").append(mfParam.i32SceneContrast).append("\n");
                simulationLog.append("mMFParam.i32IsoValue: ").append(mfParam.i32IsoValue).append("\n");
                simulationLog.append("mMFParam.bIsHDRScene: ").append(mfParam.bIsHDRScene).append("\n");
                simulationLog.append("mMFParam.i32SceneMode: ").append(mfParam.i32SceneMode).append("\n");
                simulationLog.append("mMFParam.i32IsoThres: ").append(mfParam.i32IsoThres).append("\n");
                simulationInfo = new SparseArray<>();
            }
        } catch (Exception e) {
            Log2.error(logger, "init Engine Error: " + e);
            engineFailed = true;
            // Releases a partly set up engine so later calls take the fallback path.
            if (engine != null) {
                engine.release();
                engine = null;
            }
        }
        return true;
    }
}
