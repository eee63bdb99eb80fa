/*
 * Builds a higher-resolution NV21 image from a burst of frames with a MorphoSuperResolution
 * engine, or runs the engine at scale 1 with the requested zoom when the zoom is 2.0 or more.
 * startInternal keeps the start map, chooses the scale and zoom, and builds the engine through
 * createEngine. inputImageInternal calls createEngine again whenever a frame's row stride differs
 * from the stored one. processResultImageInternal runs the engine and passes the output, or the
 * last input frame, to the callback with its size and stride. Abort and release flags keep frames
 * away from the engine after those calls.
 */
package app.portrait;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Size;

import com.jalravik.superresolution.MorphoSuperResolution;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.process.YuvToProcess;
import app.camera2.CameraConfig;
import app.camera3.FeatureFlags;
import app.tuning.MorphoTuningController;
import logging.Log2;

/**
 * Multi-frame super resolution processor backed by MorphoSuperResolution.
 */
public class SuperResolutionProcessor extends StridedFrameProcessor {

    private final Log2.LogTag logger = new Log2.LogTag(
            "SRImageProcessor");

    public final static Object sLock = new Object();
    private MorphoSuperResolution engine;
    private HashMap<Short, Object> initParams;
    private float zoomFactor;
    private int mScale;
    private byte[] resultImage;
    private byte[] inputImage;
    private Size outputSize;
    private boolean engineFailed;
    private int rowStride;
    private final AtomicBoolean releasedFlag;
    private final AtomicBoolean abortedFlag;
    private boolean mZoomEnabled;

    private final boolean simulationEnabled;
    private final boolean watermarkEnabled;

    public SuperResolutionProcessor(ImageProcessor.ProcessorCallback callback, CameraActivity2 cameraActivity) {
        super(callback, cameraActivity);
        resultImage = null;
        inputImage = null;
        rowStride = 0;
        releasedFlag = new AtomicBoolean(false);
        abortedFlag = new AtomicBoolean(false);

        FeatureFlags flags = FeatureFlags.getInstance();
        simulationEnabled =
                flags.getBoolean("com.hmdglobal.camera.ENABLE_MAIA_SIMULATION");
        watermarkEnabled =
                flags.getBoolean("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK");
    }

    /**
     * Returns false with no engine if startInternal has not stored the map. Width comes from key
     * -255, height from -254 and the default stride from -253; a given frame's own stride
     * overrides that default. Any RuntimeException sets engineFailed, which makes every later
     * inputImageInternal return false.
     */
    private boolean createEngine(YuvToProcess yuvInfo) {
        if (initParams == null) {
            return false;
        }
        try {
            int width = (Integer) initParams.get((short) -255);
            int height = (Integer) initParams.get((short) -254);
            rowStride = (yuvInfo == null) ? (Integer) initParams.get(
                    (short) -253)
                    : yuvInfo.rowStride;
            engine = new MorphoSuperResolution(width, height, rowStride,
                    mScale, zoomFactor, ImageFormat.NV21, 8);

            CameraConfig cameraInfo = (CameraConfig) initParams
                    .get((short) -510);
            HashMap<String, Object> tuningParams = MorphoTuningController
                    .getInstance()
                    .getSRTuningParams(
                            (String) initParams
                                    .get((short) -252),
                            cameraInfo.getSensorType(), mZoomEnabled);
            engine.setTuningParams(tuningParams);
            engine.start();

        } catch (RuntimeException e) {
            Log2.e(logger, "init Engine Error: " + e);
            engineFailed = true;
            if (engine != null) {
                engine.release();
                engine = null;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when the activity's parameters are PhotoCaptureParameters with super resolution
     * enabled.
     */
    public static boolean supportsSuperResolution(CameraActivity2 cameraActivity) {
        if (!(cameraActivity.getParameters() instanceof PhotoCaptureParameters))
            return false;

        return ((PhotoCaptureParameters) cameraActivity.getParameters()).isSuperResolutionEnabled();
    }

    /**
     * Returns the source unchanged for null, for zoom at or below 1, and for NaN, since the
     * negated comparison is true in those cases. Otherwise it crops a centred window of size
     * divided by zoom. For example, 4000x3000 at zoom 2.5 gives a 1600x1200 window at (1200, 900).
     */
    public static Bitmap cropToZoom(float _zoomValue, Bitmap _srcCrop)
    {
        if (_srcCrop == null || !(_zoomValue > 1F))
        {
            return _srcCrop;
        }
        if (_zoomValue < 0F)
        {
            _zoomValue = 1F;
        }

        final float _srcCropWidth  = (float) _srcCrop.getWidth();
        final float _srcCropHeight = (float) _srcCrop.getHeight();
        final float _cropW = _srcCropWidth  / _zoomValue;
        final float _cropH = _srcCropHeight / _zoomValue;
        final float _cropX = (_srcCropWidth  - _cropW) / 2F;
        final float _cropY = (_srcCropHeight - _cropH) / 2F;

        return Bitmap.createBitmap(_srcCrop,
                Math.round(_cropX < 0F ? 0 : _cropX),
                Math.round(_cropY < 0F ? 0 : _cropY),
                Math.round(_cropW),
                Math.round(_cropH));


    }

    @Override
    protected void abortInternal() {
        synchronized (abortedFlag) {
            abortedFlag.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuvInfo, byte[] data) {
        // Checked before the release and abort flags, so once the engine has failed every frame
        // returns false, even after release.
        if(engineFailed) {
            return false;
        }
        
        synchronized (releasedFlag) {
            if (releasedFlag.get()) {
                Log2.e(logger, "already released, ignore inputImageInternal.");
                return true;
            }
        }
        synchronized (abortedFlag) {
            if (abortedFlag.get()) {
                Log2.w(logger, "already aborted, ignore inputImageInternal.");
                return true;
            }
        }

        // Every frame reallocates the output at input size times scale squared; for example,
        // 1,000,000 bytes at scale 2 needs 4,000,000. The most recent frame becomes the fallback.
        int size = data.length;
        resultImage = new byte[size * mScale * mScale];
        inputImage = data;

        // if row stride has changed, release the engine and create a new one
        if (rowStride != yuvInfo.rowStride) {
            Log2.e(logger, "Row stride value changed, need HAL to fix this issue.");
            // On a mismatch the old engine is released and a new one is built with this frame's
            // stride. This frame then goes to the new engine, and the stored stride now matches
            // for the following frames.
            if (engine != null) {
                engine.release();
                engine = null;
            }
            if (!createEngine(yuvInfo)) {
                return false;
            }
        }
        return engine.addInputImage(data, yuvInfo.width, yuvInfo.height, yuvInfo.rowStride,
                ImageFormat.NV21);
    }

    @Override
    protected boolean processResultImageInternal() {
        synchronized (abortedFlag) {
            if (abortedFlag.get()) {
                Log2.w(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }
        boolean pass = engine.process(resultImage);
        
        // On failure no size or stride is sent, so the receiver gets only the fallback frame and
        // pass false.
        if (!pass) {
            Log2.e(logger, "engine process error, use fallback image");
            resultImage = inputImage;
            outputSize = null;
        } else {
            int width = (Integer) initParams.get((short) -255);
            int height = (Integer) initParams.get((short) -254);
            // The output size is the base size times scale; for example, 4000x3000 at scale 2
            // gives 8000x6000. The stride under -1022 is scaled by the same factor.
            outputSize = new Size(width * mScale, height * mScale);
        }

        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -767, pass);
        if (outputSize != null) {
            map.put((short) -1023, outputSize);
            map.put((short) -1022, rowStride * mScale);
        }
        
        // Key -4095 carries the static lock shared by all instances, next to the fixed value under
        // -4094.
        map.put((short) -4095, sLock);
        map.put((short) -4094, 1793);
        callback.onImageProcessed(resultImage, map);
        return true;
    }

    @Override
    protected void releaseInternal() {
        synchronized (releasedFlag) {
            releasedFlag.set(true);
        }
        if (engine != null) {
            engine.release();
            engine = null;
        }
        inputImage = null;
        resultImage = null;
        // With initParams cleared, any later createEngine call returns false.
        initParams = null;
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> params) {
        initParams = params;

        // Zoom of 2.0 or more runs at scale 1 with the real zoom and zoom-specific tuning. Below
        // that the engine doubles the resolution with zoomFactor fixed at 2.0; for example, 1.5
        // gives scale 2 and zoomFactor 2.0. A missing -251 entry throws when unboxed, and this
        // method does not catch it.
        float zoomValue = (Float) params.get((short) -251);
        if(zoomValue >= 2.0f) {
            mScale = 1;
            zoomFactor = zoomValue;
            mZoomEnabled = true;
        } else {
            mScale = 2;
            zoomFactor = 2.0f;
            mZoomEnabled = false;
        }

        return createEngine(null);
    }
}
