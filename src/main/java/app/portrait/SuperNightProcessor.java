/*
 * Runs a multi-frame night-enhancement pass through an ArcsoftSuperNight engine as one
 * ImageProcessor stage. startInternal reads tuning parameters and a camera type from the start map
 * and builds the engine. inputImageInternal feeds each YUV frame to the engine, keeps the first
 * frame as a fallback, and takes the total gain from the last frame. processResultImageInternal
 * runs the engine and hands the result, or the fallback, to the callback together with a metadata
 * map. abortInternal and releaseInternal set atomic flags that the other methods check before
 * using the engine. With the simulation flag on, capture data for each frame is gathered into a
 * text report.
 */
package app.portrait;

import android.util.SparseArray;

import com.arcsoft.supernight.ArcsoftSuperNight;
import com.arcsoft.supernight.SNParam;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.process.YuvToProcess;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import app.tuning.TuningController2;
import logging.Log2;

public class SuperNightProcessor extends ImageProcessor {

    private final Log2.LogTag logger = new Log2.LogTag(
            "SuperNightImageProcessor");

    /**
     * Static, so every instance shares one object; each result map carries it under key -4095.
     */
    public final static Object sLock = new Object();
    private ArcsoftSuperNight engine;
    private SNParam snParams;
    private byte[] resultImage;
    private byte[] inputImage;
    /**
     * Set only when startInternal catches a RuntimeException. After that, frames are not sent to
     * the engine and processing returns the first input frame unchanged.
     */
    private boolean engineFailed;
    /**
     * The simulation report header is written in startInternal. Sections for each frame are stored
     * in simulationLog by captureIndex and joined in processResultImageInternal. Both objects
     * exist only while simulationEnabled is true and after startInternal has run.
     */
    private StringBuilder simulationBuilder;
    private SparseArray<String> simulationLog;
    private int cameraType;
    /**
     * Set to 2 in the constructor and in startInternal, and passed to the engine constructor.
     */
    private int cameraState;
    /**
     * Each flag is written and read inside a synchronized block on the flag object itself. Once
     * set, it makes the working methods return early.
     */
    private final AtomicBoolean releasedFlag;
    private final AtomicBoolean abortedFlag;

    private final boolean iqTuningSupported;
    private final boolean simulationEnabled;

    public SuperNightProcessor(ImageProcessor.ProcessorCallback callback, int reqNumImg) {
        super(callback, reqNumImg, false);
        resultImage = null;
        inputImage = null;
        snParams = null;
        simulationBuilder = null;
        simulationLog = null;
        cameraType = 0;
        cameraState = 2;
        releasedFlag = new AtomicBoolean(false);
        abortedFlag = new AtomicBoolean(false);
        // Chooses the tuning lookup in startInternal: a Float lux value when true, an Integer key
        // otherwise.
        iqTuningSupported =
                FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.i(logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningSupported);
        simulationEnabled =
                FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_ALCYONE_SIMULATION");
    }

    @Override
    protected void abortInternal() {
        synchronized (abortedFlag) {
            abortedFlag.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuvInfo, byte[] data) {
        // Dropped frames still return true, so a release or abort is not reported as an input
        // failure.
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
        // The first frame sizes the output buffer at one byte per input byte. The same array, held
        // by reference, becomes the fallback image whenever the engine fails.
        if (yuvInfo.firstFrame) {
            resultImage = new byte[data.length];
            inputImage = data;
        }

        // Only the last frame sets fTotalGain, as sensor gain times ISP gain times ADRC gain; for
        // example 4.0 * 1.5 * 1.0 = 6.0. This runs before the engineFailed check, so the value is
        // written even when frames are skipped.
        if (yuvInfo.lastFrame) {
            if (snParams != null) {
                snParams.fTotalGain = yuvInfo.sensorGain *
                        yuvInfo.ispGain * yuvInfo.adrcGain;
            }
        }

        if (engineFailed) {
            Log2.e(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }
        // Every frame that gets this far, the first included, goes to the engine with its own EV
        // value, and the engine's result is returned.
        boolean success =
                engine.addInputImage(data, yuvInfo.width, yuvInfo.height, yuvInfo.rowStride,
                        yuvInfo.format, yuvInfo.evValue);

        if (simulationEnabled) {
            StringBuilder tmpString = new StringBuilder();
            tmpString.append("\n");
            tmpString.append(String.format("[InputFrameIndex:%d]", yuvInfo.captureIndex)).append("\n");

            tmpString.append(
                    String.format("EV[%d]: %f", yuvInfo.captureIndex, yuvInfo.evValue)).append("\n");
            tmpString.append(String.format("sensorGain: %f", yuvInfo.sensorGain)).append("\n");
            tmpString.append(String.format("ispGain: %f", yuvInfo.ispGain)).append("\n");
            tmpString.append(String.format("adrc_gain: %f", yuvInfo.adrcGain)).append("\n");
            tmpString.append(String.format("totalGain: %f",
                    (yuvInfo.sensorGain * yuvInfo.ispGain * yuvInfo.adrcGain))).append("\n");
            tmpString.append(String.format("ISO: %d", yuvInfo.iso)).append("\n");
            // Converts nanoseconds to whole milliseconds by integer division; for example
            // 33_333_333 ns gives 33.
            tmpString.append(String.format("shutter: %d",
                    (int) (yuvInfo.exposureTimeNs / 1_000_000))).append("\n");
            tmpString.append(
                    String.format("luxIndex: %f", yuvInfo.luxIndex)).append("\n");
            tmpString.append(String.format("camera_state: %d", cameraState)).append("\n");
            tmpString.append(
                    String.format("camera_mode: %d", cameraType)).append("\n");

            // Keyed by captureIndex, so a repeated index replaces the earlier section.
            simulationLog.put(yuvInfo.captureIndex, tmpString.toString());
        }

        return success;
    }

    @Override
    protected boolean processResultImageInternal() {
        synchronized (abortedFlag) {
            if (abortedFlag.get()) {
                Log2.w(logger, "already aborted, ignore processReultImageInternal.");
                return true;
            }
        }
        // pass is false when the engine never started or when process fails; in both cases the
        // first input frame is sent instead of the result.
        boolean pass;
        if (engineFailed) {
            Log2.e(logger, "engine initial error, use fallback image");
            pass = false;
            resultImage = inputImage;
        } else {
            pass = engine.process(resultImage, snParams);
            if (!pass) {
                Log2.e(logger, "engine process error, use fallback image");
                resultImage = inputImage;
            }
        }
        // Key -767 carries pass in every case. Keys -757 and -510 are added only when simulation
        // is on and the engine started.
        HashMap<Short, Object> map = new HashMap<>();

        map.put((short) -4095, sLock);
        map.put((short) -4094, 1799);

        map.put((short) -767, pass);

        if (simulationEnabled && !engineFailed) {
            // SparseArray keeps its keys sorted, so frame sections are appended in ascending
            // captureIndex order whatever order the frames arrived in.
            for (int i = 0; i < simulationLog.size(); i++) {
                String tmp = simulationLog.get(simulationLog.keyAt(i));
                simulationBuilder.append(tmp);
            }
            String tmpString = simulationBuilder.toString();
            Log2.d(logger, "Simulation Data = \n" + tmpString);
            map.put((short) -757,
                    tmpString.getBytes(Charset.forName("UTF-8")));

            map.put((short) -510, snParams.fTotalGain);
        }

        // Always returns true once past the abort check; engine success or failure reaches the
        // receiver only through -767.
        callback.onImageProcessed(resultImage, map);
        return true;
    }

    @Override
    protected void releaseInternal() {
        // Set before the engine is released, so later inputImageInternal calls return early
        // instead of using it.
        synchronized (releasedFlag) {
            releasedFlag.set(true);
        }
        if (engine != null) {
            engine.release();
            engine = null;
        }
        inputImage = null;
        resultImage = null;
        snParams = null;
        if (simulationEnabled) {
            simulationBuilder = null;
            if (simulationLog != null) {
                simulationLog.clear();
                simulationLog = null;
            }
        }
    }

    @Override
    protected boolean startInternal(HashMap<Short, Object> params) {
        // Any RuntimeException, including a ClassCastException or a NullPointerException from
        // unboxing a missing map entry, marks the engine as failed instead of propagating. The
        // method still returns true.
        try {
            CameraConfig cameraInfo = (CameraConfig)params.get((short) -253);
            String tuningDataPath = (String)params.get((short) -254);
            String sensor = cameraInfo.getSensorType();

            // Either lookup may return null, and the check below then substitutes a default
            // SNParam.
            if (iqTuningSupported) {
                snParams = TuningController2.getInstance().getSNParamByFloat(tuningDataPath,
                        sensor, (Float)params.get((short) -250));
            } else {
                snParams = TuningController2.getInstance().getSNParam(tuningDataPath,
                        sensor, (Integer)params.get((short) -252));
            }
            if (snParams == null) {
                Log2.e(logger, "read SNParams fail, use default.");
                snParams = new SNParam();
            }
            // Reset so that no earlier value carries over; the last input frame sets it.
            snParams.fTotalGain = 0.0f;
            cameraType = TuningController2.getInstance().getIndex(tuningDataPath, sensor);
            // A -1 from getIndex falls back on the camera: 1 for a front-facing camera, 2 when the
            // layout id matches LensType.WIDE, otherwise 0.
            if (cameraType == -1) {
                if (cameraInfo.getFacing() == CameraControl.CameraFacing.FRONT) {
                    cameraType = 1;
                } else if (cameraInfo.getCameraLayout() == CameraControl.LensType.WIDE.
                        getId().byteValue()) {
                    cameraType = 2;
                } else {
                    cameraType = 0;
                }
            }
            Log2.i(logger, "mCameraType: " + cameraType);

            cameraState = 2;

            // The third constructor argument is the Integer stored under key -255 in the start
            // map.
            engine = new ArcsoftSuperNight(cameraType, cameraState,
                    (Integer) params.get((short) -255));

            if (simulationEnabled) {
                simulationBuilder = new StringBuilder();
                simulationBuilder.append("ArcSoft SuperNightYUV Algorithm").append("\n");
                simulationBuilder
                        .append("Version: ").append(engine.getVersion()).append("\n");
                simulationBuilder
                        .append("i32CurveBrightness: ")
                        .append(snParams.i32CurveBrightness).append("\n");
                simulationBuilder
                        .append("i32CurveContrast: ")
                        .append(snParams.i32CurveContrast).append("\n");
                simulationBuilder
                        .append("i32Sharpness: ")
                        .append(snParams.i32Sharpness).append("\n");
                simulationLog = new SparseArray<>();
            }
        } catch (RuntimeException e) {
            Log2.e(logger, "init Engine Error: " + e);
            engineFailed = true;
            // Releases an engine that was already constructed when a later step, such as
            // getVersion, threw.
            if (engine != null) {
                engine.release();
                engine = null;
            }
        }
        return true;
    }
}
