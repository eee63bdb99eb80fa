/*
 * Applies the beauty engine to one YUV frame and reports either the engine's output or the input
 * on failure, through the callback with a metadata map. The mode is fixed at construction from the
 * activity's parameters, and startInternal builds the engine from the width, height and camera
 * config found in the start parameters. inputImageInternal prepares an input array, preferring the
 * array returned by removeRowPadding, plus an empty output array of equal length.
 * processResultImageInternal runs the engine from the input array into the output array and emits
 * the result. Abort and release only set flags and drop references; the flags are checked on later
 * calls.
 */
package app.portrait;

import android.util.Size;

import com.megvii.beautify.MegviiBeautify;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.process.YuvToProcess;
import app.camera.util.AppContext;
import app.camera2.CameraConfig;
import app.camera3.FeatureFlags;
import logging.Log2;

public class BeautifyProcessor extends StridedFrameProcessor {
    /**
     * Shared identity object placed in each result's metadata under key -4095.
     */
    public static final Object beautifyKey = new Object();
    private final Log2.LogTag logTag = new Log2.LogTag("BTFImageProcessor");
    private boolean engineFailed;
    private byte[] outputBuffer = null;
    private byte[] inputBuffer = null;
    private Size outputSize;
    /**
     * Read once in the constructor and passed unchanged to each process call.
     */
    private int beautifyMode;
    private HashMap<Short,Object> startParams;
    private MegviiBeautify engine;
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    // Feature Flag List
    private final boolean simulationEnabled;
    private final boolean watermarkEnabled;

    /**
     * Returns 0 (off) when the activity's parameters are not a PhotoCaptureParameters. Otherwise it
     * returns the configured mode.
     */
    private static int getBeautifyMode(CameraActivity2 activity){
        if (!(activity.getParameters() instanceof PhotoCaptureParameters)){
            return 0;
        }
        PhotoCaptureParameters param = (PhotoCaptureParameters)activity.getParameters();
        return param.getBeautifyMode();
    }

    public static boolean isEnabledFor(CameraActivity2 activity){
        // Any mode above 0 counts as enabled, so 0 and negative modes are both off.
        return getBeautifyMode(activity) > 0;
    }

    public BeautifyProcessor(ProcessorCallback callback, CameraActivity2 activity) {
        super(callback, activity);
        beautifyMode = getBeautifyMode(activity);
        simulationEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION");
        watermarkEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK");
    }

    /**
     * Returns false without marking failure when start parameters are missing. Keys -255 and -254
     * supply width and height and key -510 the camera config for the sensor orientation. A missing
     * or wrongly typed entry throws while it is unboxed or cast, and that exception, like one from
     * the engine constructor, sets engineFailed.
     */
    private boolean initEngine() {
        if (startParams == null) {
            return false;
        }

        try {
            int imageWidth = (Integer)startParams.get((short) -255);
            int imageHeight = (Integer)startParams.get((short) -254);
            CameraConfig setup = (CameraConfig)startParams.get((short) -510);
            engine = new MegviiBeautify(AppContext.getInstance().getContext(), 1, imageWidth, imageHeight,
                    setup.getSensorOrientation());
        } catch (RuntimeException e) {
            Log2.error(logTag, "init Engine Error: "+e);
            engineFailed = true;
            if (engine != null) {
                engine.release();
                engine = null;
            }
            return false;
        }

        return true;
    }
    @Override
    protected void abortInternal() {
        synchronized (aborted) {
            aborted.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess frame, byte[] image) {
        // After engine creation has failed, each input returns false, which the base class reports
        // as error -5.
        if (engineFailed) {
            return false;
        }

        synchronized (released) {
            // Dropped frames return true so the base class does not treat them as errors.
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

        // Prefers the frame with row padding removed, and then reports the frame's width and
        // height as the output size; when removeRowPadding returns null, the padded array is used
        // and no size is reported.
        byte[] processImage = removeRowPadding(image, frame);
        if(processImage != null){
            // A fresh array of equal length is passed as the engine's output, which leaves the
            // input array available as the fallback.
            outputBuffer = new byte[processImage.length];
            inputBuffer = processImage;
            outputSize = new Size(frame.width, frame.height);
        }else{
            outputBuffer = new byte[image.length];
            inputBuffer = image;
            outputSize = null;
        }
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

        // Relies on a successful start, because engine is used directly.
        boolean result = engine.process(inputBuffer, outputBuffer, beautifyMode);
        if (!result){
            Log2.error(logTag, "engine process error, use fallback image");
            // On fallback outputSize is kept, so the size entry still describes the emitted input
            // array.
            outputBuffer = inputBuffer;
        }

        // Keys as filled here: -767 the result flag, -1023 the size when it is known, -4095 the
        // identity object, -4094 a fixed value; no stride entry is added.
        HashMap<Short, Object> metaData = new HashMap<>();
        metaData.put((short) -767, result);
        if(outputSize != null) {
            metaData.put((short) -1023, outputSize);
        }
        metaData.put((short) -4095, beautifyKey);
        metaData.put((short) -4094, 1805);
        callback.onImageProcessed(outputBuffer, metaData);
        return true;
    }

    /**
     * The flag is set before the engine is released; buffers and parameters are dropped only here,
     * never on abort.
     */
    @Override
    protected void releaseInternal() {
        synchronized (released) {
            released.set(true);
        }

        if (engine != null) {
            engine.release();
            engine = null;
        }
        outputBuffer = null;
        inputBuffer = null;
        startParams = null;
    }

    /**
     * Parameters are stored before initEngine reads them.
     */
    @Override
    protected boolean startInternal(HashMap<Short, Object> startParams) {
        this.startParams = startParams;
        return initEngine();
    }

}
