/*
 * Runs one captured YUV frame through the native portrait engine and passes either the engine's
 * output or, on failure, the untouched input to the callback together with a metadata map. The
 * base class calls the hooks in order: startInternal stores the start parameters and creates the
 * engine, inputImageInternal keeps the caller's array plus a private copy,
 * processResultImageInternal hands the copy to the engine and reports, and releaseInternal drops
 * the engine and buffers. The aborted flag is checked on entry to input and processing and the
 * released flag only on input; a set flag turns the call into a logged no-op that still returns
 * true.
 */
package app.portrait;

import android.util.Size;

import com.arcsoft.aisuperportrait.ArcsoftAISuperPortrait;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.process.YuvToProcess;
import app.camera3.FeatureFlags;
import logging.Log2;

public class AISuperPortraitProcessor extends StridedFrameProcessor {
    private final Log2.LogTag logTag = new Log2.LogTag("AISPImageProcessor");
    /**
     * Shared identity object placed in every result's metadata under key -4095.
     */
    public static final Object algorithmKey = new Object();
    /**
     * Private copy of the latest input: it is given to the engine and emitted on success, and it
     * is replaced by inputBuffer on failure.
     */
    private byte[] outputBuffer = null;
    /**
     * The caller's own array, which this class never writes to, so it can be emitted as the
     * fallback image.
     */
    private byte[] inputBuffer = null;
    /**
     * Stride the engine was created for: read from start parameter -253 at start, then taken from
     * a frame whose stride differs, which also rebuilds the engine.
     */
    private int rowStride = 0;
    /**
     * Set to the frame's rotation in degrees in inputImageInternal and passed to the engine as is.
     */
    private int pixelStride = 0;
    /**
     * Set to the frame's capture stage id in inputImageInternal.
     */
    private int frameOffset = 0;
    private Size outputSize;
    /**
     * Set once engine creation throws; from then on each input returns false, which the base class
     * reports as error -5.
     */
    private boolean engineFailed;
    private ArcsoftAISuperPortrait engine;
    private HashMap<Short,Object> startParams;
    /**
     * Created only by startInternal when the simulation flag is on and the engine was created.
     */
    private StringBuilder simulationLog = null;
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    // Feature Flag List
    private final boolean simulationEnabled =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");

    /**
     * Chooses the stride, then creates the engine. It returns false without setting engineFailed
     * when start has not stored parameters. With a null frame (the start path) the stride is
     * unboxed from key -253, so that entry must be an Integer and present. A creation exception
     * sets engineFailed.
     */
    private boolean initEngine(YuvToProcess frame) {
        if (startParams == null) {
            return false;
        }
        if(frame == null) {
            rowStride = (Integer)startParams.get((short) -253);
        } else {
            rowStride = frame.rowStride;
        }
        try {
            engine = ArcsoftAISuperPortrait.initAndGetInstance(0, 2);
        } catch (RuntimeException e) {
            Log2.error(logTag, "init Engine Error: "+e);
            engineFailed = true;
            // Drops any instance still held, so that a failed rebuild leaves no engine behind.
            if (engine != null) {
                ArcsoftAISuperPortrait.release();
                engine = null;
            }
            return false;
        }

        return true;
    }
    
    /**
     * Returns false, with a warning, when the activity's parameters are not a PhotoCaptureParameters.
     * Otherwise it reads the flag from the activity's parameters.
     */
    public static boolean isEnabledFor(CameraActivity2 activity){
        if (!(activity.getParameters() instanceof PhotoCaptureParameters)){
            Log2.warn(new Log2.LogTag("AISPProcessor"), "not enable ai super portrait since not photoCaptureSessionParameters");
            return false;
        }
        PhotoCaptureParameters param = (PhotoCaptureParameters)activity.getParameters();
        return param.isAiSuperPortraitEnabled();
    }

    public AISuperPortraitProcessor(ProcessorCallback callback, CameraActivity2 mActivity) {
        super(callback, mActivity);
    }

    /**
     * Only marks the flag; the engine and buffers stay until releaseInternal.
     */
    @Override
    protected void abortInternal() {
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess frame, byte[] image) {
        if (engineFailed) {
            return false;
        }

        synchronized (released) {
            // Returning true for a dropped frame keeps the base class from reporting it as an
            // input error.
            if (released.get()) {
                Log2.error(logTag, "already released, ignore inputImageInternal.");
                return true;
            }
        }

        synchronized (aborted)
        {
            if (aborted.get()) {
                Log2.warn(logTag, "already aborted, ignore inputImageInternal.");
                return true;
            }
        }

        // keep the input frame
        outputBuffer = new byte[image.length];
        // The engine gets the copy, so the caller's array stays intact for the fallback; a
        // 12,000,000-byte frame therefore costs a second 12,000,000-byte array.
        System.arraycopy(image, 0, outputBuffer, 0, image.length);
        inputBuffer = image;

        // The engine was built for one stride, so a frame with a different stride rebuilds it; if
        // the rebuild fails, this input fails.
        if (rowStride != frame.rowStride) {
            // need fix by HAL
            Log2.error(logTag, "Row stride value changed, need HAL to fix this issue.");
            if (engine != null) {
                ArcsoftAISuperPortrait.release();
                engine = null;
            }
            if (!initEngine(frame)) {
                return false;
            }
        }
        // Both values are overwritten on each input, so the last frame before processing decides
        // them.
        pixelStride = frame.rotation.getDegrees();
        frameOffset = frame.captureStage.getId();
        return true;
    }

    @Override
    protected boolean processResultImageInternal() {
        synchronized (aborted) {
            if (aborted.get()) {
                Log2.warn(logTag, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }
        // Relies on a successful start, because startParams and engine are dereferenced directly;
        // width and height are read again here.
        int imageWidth = (Integer)startParams.get((short) -255);
        int imageHeight = (Integer)startParams.get((short) -254);
        boolean result = engine.process(imageWidth, imageHeight, rowStride,
                frameOffset, pixelStride, outputBuffer);

        // On failure the caller's original array is emitted and outputSize is cleared, so the size
        // and stride entries are left out below.
        if (!result){
            Log2.error(logTag, "engine process error, use fallback image");
            outputBuffer = inputBuffer;
            outputSize = null;
        }else {
            outputSize = new Size(imageWidth, imageHeight);
        }

        // Keys as filled here: -767 the success flag, -1023 and -1022 size and stride (success
        // only), -4095 the identity object, -4094 a fixed value.
        HashMap<Short, Object> metaData = new HashMap<>();
        metaData.put((short) -767, result);
        if(outputSize != null) {
            metaData.put((short) -1023, outputSize);
            metaData.put((short) -1022, rowStride);
        }
        metaData.put((short) -4095, algorithmKey);
        metaData.put((short) -4094, 1794);
        // The simulation text is attached as UTF-8 bytes only while the flag is on and engine
        // creation has not failed.
        if(simulationEnabled && !engineFailed) {
            String simulationData = simulationLog.toString();
            Log2.debug(logTag, "Simulation Data = \n" + simulationData);
            metaData.put((short) -757, simulationData.getBytes(Charset.forName("UTF-8")));
        }

        // Returns true even when the engine failed, because the fallback image was still
        // delivered.
        callback.onImageProcessed(outputBuffer, metaData);
        return true;

    }

    /**
     * The flag is set first so that later input calls are ignored; the native instance is released
     * only if one is held.
     */
    @Override
    protected void releaseInternal() {
        synchronized (released) {
            released.set(true);
        }

        if (engine != null) {
            ArcsoftAISuperPortrait.release();
            engine = null;
        }
        inputBuffer = null;
        outputBuffer = null;
        startParams = null;
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> startParams) {
        // Parameters are stored before initEngine reads them; the null frame makes it take the
        // stride from key -253.
        this.startParams = startParams;
        boolean result = initEngine(null);

        // The simulation text is built only here, so simulationLog exists only when start ran with
        // the flag enabled and the engine was set up.
        if(simulationEnabled && result) {
            simulationLog = new StringBuilder();
            simulationLog.append("ArcSoft AI Super Portrait Algorithm").append("\n");
            simulationLog.append("Version: ").append(engine.getVersion()).append("\n");
            simulationLog.append("ImageSize: ").append(
                    String.format("%dx%d",
                            (Integer)this.startParams.get((short) -255),
                            this.startParams.get((short) -254))).append("\n");
            simulationLog.append("RowStride: ").append(((Integer)this.startParams.get((short) -253)).intValue()).append("\n");
        }
        return result;
    }
}
