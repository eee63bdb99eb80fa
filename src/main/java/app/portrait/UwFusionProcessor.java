/*
 * Fuses frames from a main camera and an auxiliary camera with a JiiganOpticalZoomFusion engine
 * and returns the fused image, or the first input frame when fusion is off or fails. startInternal
 * reads the fusion state, camera configs and paths from the start map, loads optional tuning,
 * calibration and model data into a WOZFusionConfig, sets fixed run parameters and builds the
 * engine. inputImageInternal tags each frame with its capture stage and with a camera role taken
 * from the lens type before adding it. processResultImageInternal waits on a shared timestamp so
 * that runs are spaced apart, then processes. Release, abort and fusionRequired flags, plus a
 * static engineLock, coordinate these steps across threads.
 */
package app.portrait;

import android.content.Context;
import android.util.SparseArray;

import com.megvii.opticalZoomFusion.CameraRoleType;
import com.megvii.opticalZoomFusion.FusionConfigUtil;
import com.megvii.opticalZoomFusion.JiiganOpticalZoomFusion;
import com.megvii.opticalZoomFusion.WCalibDataBlob;
import com.megvii.opticalZoomFusion.WOZFusionConfig;
import com.megvii.opticalZoomFusion.WOZFusionRunParams;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.process.YuvToProcess;
import app.camera.util.UnsetLongs;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.FeatureFlags;
import logging.Log2;
import observable.BooleanValueProvider;

public class UwFusionProcessor extends ImageProcessor {

    private final Log2.LogTag logger = new Log2.LogTag(
            "UWFusionImageProcessor");

    /**
     * Static and shared by every instance; each result map carries it under key -4095.
     */
    public final static Object sLock = new Object();
    private JiiganOpticalZoomFusion fusionEngine;

    private WOZFusionRunParams runParams;
    private boolean engineFailed;

    private byte[] resultImage;
    private byte[] inputImage;
    private byte[] calibData;

    private CameraConfig cameraInfo;

    private CameraConfig mainCameraInfo;

    private CameraConfig auxCameraInfo;

    private SparseArray<String> simulationLog;
    private StringBuilder simulationBuilder;
    private final AtomicBoolean releasedFlag;
    private final AtomicBoolean abortedFlag;
    /**
     * Starts true. startInternal clears it when the fusion state is 0, and releaseInternal clears
     * it too. While it is false, frames are not added and processing returns the fallback with
     * pass false.
     */
    private final AtomicBoolean fusionRequired;

    private String tuningDataPath;

    private String calibPath;

    private String exifModuleName;

    private final boolean simulationEnabled;
    private final boolean watermarkEnabled;

    /**
     * Static, so engine construction and release are serialised across all instances.
     */
    private static final Object engineLock = new Object();

    public UwFusionProcessor(ImageProcessor.ProcessorCallback callback, int reqNumImg) {
        super(callback, reqNumImg, false);
        resultImage = null;
        inputImage = null;
        calibData = null;
        simulationBuilder = null;
        simulationLog = null;
        releasedFlag = new AtomicBoolean(false);
        abortedFlag = new AtomicBoolean(false);
        fusionRequired = new AtomicBoolean(true);
        simulationEnabled =
                FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_MEROPE_SIMULATION");
        watermarkEnabled =
                FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_ALGORITHM_WATERMARK");
    }

    @Override
    protected void abortInternal() {
        synchronized (abortedFlag) {
            abortedFlag.set(true);
        }
    }

    @Override
    protected boolean inputImageInternal(YuvToProcess yuvInfo, byte[] data) {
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
        // The first frame sizes the output buffer and becomes the fallback image. This is set
        // before the engineFailed check, so the fallback exists even when the engine never
        // started.
        if (yuvInfo.firstFrame) {
            resultImage = new byte[data.length];
            inputImage = data;
        }

        if (engineFailed) {
            Log2.e(logger, "engine initial error, ignore inputImageInternal");
            return true;
        }

        boolean doFusion = false;
        synchronized (fusionRequired) {
            doFusion = fusionRequired.get();
        }
        if (!doFusion) {
            Log2.w(logger, "Not require fusion, ignore addInputImage: yuvInfo.logicalCamIndex = " +
                    yuvInfo.captureStage);
            return true;
        }

        Log2.i(logger, "inputImageInternal: yuvInfo.logicalCamIndex = "
                + yuvInfo.captureStage);
        String exif_module_info = null;
        CameraConfig info = null;
        // Only AUX and MAIN frames get a camera config. MAIN also gets an exif string made from
        // "exif_info_" and the sensor type, or "unknow" in its place when the sensor type is null.
        // Frames from other stages keep a null info and the ROLE_INVALID role.
        switch (yuvInfo.captureStage) {
            case AUX:
                info = auxCameraInfo;
                break;
            case MAIN:
                info = mainCameraInfo;
                String sensorName = info.getSensorType();
                exif_module_info = String.format("exif_info_%s",
                        (sensorName == null) ? "unknow" : sensorName);
                break;
            default:
                break;

        }
        Log2.i(logger, "inputImageInternal:  exif_module_info = " + exif_module_info);

        // Lens layouts map to roles as follows: WIDE to ROLE_ULTRA, TELE to ROLE_TELE, DEFAULT to
        // ROLE_WIDE, anything else logs an error and stays invalid. The engine receives the enum
        // ordinal, so the order of CameraRoleType matters.
        CameraRoleType cameraRoleType = CameraRoleType.ROLE_INVALID;
        if (info != null) {
            CameraControl.LensType type = CameraControl.LensType
                    .fromId(info.getCameraLayout());
            switch (type) {
                case WIDE:
                    cameraRoleType = CameraRoleType.ROLE_ULTRA;
                    break;
                case TELE:
                    cameraRoleType = CameraRoleType.ROLE_TELE;
                    break;
                case DEFAULT:
                    cameraRoleType = CameraRoleType.ROLE_WIDE;
                    break;
                default:
                    Log2.e(logger,
                            "inputImageInternal: unsupported LensType = " + type);
                    break;
            }
        }
        Log2.i(logger, "inputImageInternal: cameraRoleType = "
                + cameraRoleType);

        // The stage id goes in as a byte and the rotation in degrees. The exif string is null for
        // every frame except MAIN.
        boolean success =
                fusionEngine.addInputImage(data, yuvInfo.captureStage.getId().byteValue(),
                        cameraRoleType.ordinal(), yuvInfo.width, yuvInfo.height, yuvInfo.rowStride,
                        yuvInfo.format, yuvInfo.rotation.getDegrees(), exif_module_info);

        if (simulationEnabled) {
            StringBuilder tmpString = new StringBuilder();
            tmpString.append("\n");
            tmpString.append(String.format("[CAMERA: %d, INDEX: %d]",
                    yuvInfo.captureStage.getId(), yuvInfo.captureIndex)).append("\n");

            tmpString.append(
                    String.format("dimemsion: %dx%d", yuvInfo.width, yuvInfo.height)).append("\n");
            tmpString.append(String.format("img_row_stride: %d", yuvInfo.rowStride)).append("\n");
            tmpString.append(String.format("img_format: %d", yuvInfo.format)).append("\n");
            tmpString.append(String.format("rotation: %d", yuvInfo.rotation.getDegrees())).append("\n");
            tmpString.append(String.format("crop: %s", yuvInfo.cropRect.toString())).append("\n");
            tmpString.append(String.format("ISO: %d", yuvInfo.iso)).append("\n");
            tmpString.append(String.format("shutter: %d",
                    (int) (yuvInfo.exposureTimeNs / 1_000_000))).append("\n");
            tmpString.append(String.format("cameraRoleType: %d",
                    cameraRoleType.ordinal())).append("\n");
            tmpString.append(String.format("exif_module_info: %s",
                    exif_module_info)).append("\n");

            // Key is stage id times 100 plus captureIndex; for example, stage 1 index 3 gives 103.
            // Sections therefore sort by camera first and then by index, which holds while indices
            // stay below 100.
            simulationLog.put((yuvInfo.captureStage.getId().byteValue() * 100) + yuvInfo.captureIndex,
                    tmpString.toString());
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
        boolean doFusion = false;
        synchronized (fusionRequired) {
            doFusion = fusionRequired.get();
        }
        boolean pass = false;
        if (engineFailed) {
            Log2.e(logger, "engine initial error, use fallback image");
            pass = false;
        } else if (doFusion) {
            // Throttle step. It reads the shared timestamp in UnsetLongs.UNSET_EXPOSURE_COPY,
            // which this method updates before each run, and sleeps in 100 ms steps until 100 ms
            // have passed since that value, for at most 10 steps. For example, a stamp of 1000 and
            // a current time of 1030 lead to one sleep, after which the run proceeds.
            long uwfusionProcessTime;
            BooleanValueProvider<Long> process_time = UnsetLongs.UNSET_EXPOSURE_COPY;
            synchronized (process_time) {
                uwfusionProcessTime = process_time.get();
            }

            long currentProcessTime = System.currentTimeMillis();
            int time = 0;
            while ((currentProcessTime < (uwfusionProcessTime + 100)) && time < 10) {
                time++;
                try {
                    Log2.e(logger,
                            "sleep = 100ms, uwfusionProcessTime = "
                                    + uwfusionProcessTime
                                    + ", currentProcessTime = "
                                    + currentProcessTime);
                    Thread.sleep(100);
                    currentProcessTime = System.currentTimeMillis();
                    process_time = UnsetLongs.UNSET_EXPOSURE_COPY;
                    synchronized (process_time) {
                        uwfusionProcessTime = process_time.get();
                    }
                } catch (InterruptedException e) {
                    Log2.e(logger, "try sleep error = " + e);
                    // Restores the interrupt status so the check before process sees it, skips
                    // fusion and returns the fallback.
                    Thread.currentThread().interrupt();
                    break;
                }

            }
            // Re-checked under the provider's lock, so only a newer time is stored and a later
            // time written by another thread is not overwritten.
            if (currentProcessTime > uwfusionProcessTime) {
                process_time = UnsetLongs.UNSET_EXPOSURE_COPY;
                synchronized (process_time) {
                    if (currentProcessTime > process_time.get()) {
                        Log2.i(logger, "gUWFusionProcessTime.update = "
                                + currentProcessTime);
                        process_time.update(currentProcessTime);
                    }
                }
            }

            // Fusion runs only when the thread has not been interrupted, writing into the buffer
            // sized by the first frame.
            pass = !Thread.currentThread().isInterrupted()
                    && fusionEngine.process(runParams, resultImage);
        } else {
            Log2.w(logger, "Not require fusion, ignore process.");
        }

        // confidence is read from the engine only after a successful run; otherwise it stays 0.
        float confidence = 0.0f;
        if (!pass) {
            resultImage = inputImage;
        } else {
            confidence = fusionEngine.getConfidence();
        }
        // Drops this object's reference to the input frame; resultImage still holds that array
        // when it was used as the fallback.
        inputImage = null;

        HashMap<Short, Object> map = new HashMap<>();
        // Key -768 tells the receiver whether fusion was required, and -767 whether it succeeded.
        map.put((short) -768, doFusion);

        map.put((short) -767, pass);
        map.put((short) -4095, sLock);
        map.put((short) -4094, 1807);

        // The report is built only when simulation is on and the engine started. Run parameters,
        // the result and frame sections are added only when fusion was required, and calibration
        // bytes are attached when startInternal kept them.
        if (simulationEnabled && !engineFailed) {
            if (doFusion) {
                simulationBuilder.append("\n").append(
                        "[WOZFusionRunParams]").append("\n");
                simulationBuilder.append("zoom_factor = ")
                        .append(runParams.zoom_factor).append("\n");
                simulationBuilder.append("main_scale = ")
                        .append(runParams.main_scale).append("\n");
                simulationBuilder.append("main_distance = ")
                        .append(runParams.main_distance).append("\n");
                simulationBuilder.append("aux_scale = ")
                        .append(runParams.aux_scale).append("\n");
                simulationBuilder.append("aux_distance = ")
                        .append(runParams.aux_distance).append("\n");
                simulationBuilder.append("\n").append(
                        "[Fusion Result]").append("\n");
                simulationBuilder.append("success = ").append(pass)
                        .append("\n");
                simulationBuilder.append("confidence = ")
                        .append(confidence).append("\n");
                for (int i = 0; i < simulationLog.size(); i++) {
                    String tmp = simulationLog.get(simulationLog.keyAt(i));
                    simulationBuilder.append(tmp);
                }
            }
            String tmpString = simulationBuilder.toString();
            Log2.d(logger, "Simulation Data = \n" + tmpString);
            map.put((short) -757,
                    tmpString.getBytes(Charset.forName("UTF-8")));

            if (calibData != null) {
                map.put((short) -754, calibData);
            }
        }

        callback.onImageProcessed(resultImage, map);
        return true;
    }

    @Override
    protected void releaseInternal() {
        synchronized (releasedFlag) {
            releasedFlag.set(true);
        }
        if (fusionEngine != null) {
            // Released under the same static lock that guards construction.
            synchronized (engineLock) {
                fusionEngine.release();
            }
            fusionEngine = null;
        }
        runParams = null;
        inputImage = null;
        resultImage = null;
        calibData = null;
        // Cleared so that a processResultImageInternal after release takes the no-fusion path
        // instead of using the released engine.
        synchronized (fusionRequired) {
            fusionRequired.set(false);
        }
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
        // Any exception, including a missing or wrongly typed map entry, sets engineFailed and
        // clears runParams; the method still returns true.
        try {

            int fusionState = (Integer) params
                    .get((short) -495);
            Log2.i(logger, "fusion_state = " + fusionState);
            int fusionDistance = (Integer) params
                    .get((short) -494);
            Log2.i(logger, "fusion_distance = " + fusionDistance);
            // Only a state of 0 turns fusion off; any other value leaves the flag as it is.
            synchronized (fusionRequired) {
                if (fusionState == 0) {
                    fusionRequired.set(false);
                }
            }
            tuningDataPath = (String) params
                    .get((short) -511);
            cameraInfo = (CameraConfig) params
                    .get((short) -510);
            calibPath = (String) params
                    .get((short) -505);
            mainCameraInfo = (CameraConfig) params
                    .get((short) -504);
            exifModuleName = (String) params
                    .get((short) -503);
            auxCameraInfo = (CameraConfig) params
                    .get((short) -502);
            WOZFusionConfig wozFusionConfig = new WOZFusionConfig();
            Context appContext = app.camera.util.AppContext.getInstance()
                    .getContext();
            // Without an application context, the config carries no tuning, calibration or model
            // data, and the engine is built from that empty config.
            if (appContext != null) {
                boolean tuningExist = FusionConfigUtil
                        .isExternalModuleParamsExisted(appContext);
                if (tuningExist) {
                    byte[] jiiganMerope = FusionConfigUtil
                            .getTuningData();
                    wozFusionConfig.tuning_data = jiiganMerope;

                }

                boolean calbiExist = FusionConfigUtil
                        .isExternalCalibrationDataExisted(appContext);
                if (calbiExist) {
                    byte[] calib_data = FusionConfigUtil
                            .getCalibDataData();
                    // The calibration type is passed as the ordinal of getCalibType. The raw bytes
                    // are kept only for the simulation report.
                    if (calib_data != null) {
                        WCalibDataBlob calibDataBlob = new WCalibDataBlob();
                        calibDataBlob.calib_data = calib_data;
                        calibDataBlob.calib_type = FusionConfigUtil
                                .getCalibType().ordinal();
                        wozFusionConfig.calibDataBlob = calibDataBlob;
                        if (simulationEnabled) {
                            calibData = calib_data;
                        }
                    }
                }

                boolean modelExist = FusionConfigUtil
                        .isModelExisted(appContext);
                if (modelExist) {
                    String model_path = FusionConfigUtil
                            .getModelPath(appContext);
                    wozFusionConfig.model_path = model_path;
                }
            }

            // initial WOZFusionRunParams
            runParams = new WOZFusionRunParams();
            // Fixed run parameters: zoom 0.6, with both cameras at scale 1.0 and distance 700. The
            // fusion_distance read above is only logged and reported.
            runParams.zoom_factor = 0.6f;

            runParams.main_scale = 1.0f;
            runParams.main_distance = 700.0f;

            runParams.aux_scale = 1.0f;
            runParams.aux_distance = 700.0f;

            synchronized (engineLock) {
                fusionEngine = new JiiganOpticalZoomFusion(wozFusionConfig);
            }

            // Report header listing which optional inputs the config received, along with the
            // fusion state and distance.
            if (simulationEnabled) {
                simulationBuilder = new StringBuilder();
                simulationBuilder.append("Jiigan UW Fusion Algorithm").append(
                        "\n");
                simulationBuilder.append(fusionEngine.getVersion()).append(
                        "\n");
                simulationBuilder.append("Use tuning_data: ")
                        .append(wozFusionConfig.tuning_data != null)
                        .append("\n");
                simulationBuilder.append("Use calib_data: ")
                        .append(wozFusionConfig.calibDataBlob != null)
                        .append("\n");
                if (wozFusionConfig.calibDataBlob != null) {
                    simulationBuilder.append("Use calib_type: ")
                            .append(wozFusionConfig.calibDataBlob.calib_type)
                            .append("\n");
                }
                simulationBuilder.append("Use model_path: ")
                        .append(wozFusionConfig.model_path).append("\n");
                simulationBuilder.append("fusion_state: ")
                        .append(fusionState).append("\n");
                simulationBuilder.append("fusion_distance: ")
                        .append(fusionDistance).append("\n");
                simulationLog = new SparseArray<>();
            }
        } catch (Exception e) {
            Log2.e(logger, "init Engine Error: " + e);
            engineFailed = true;
            runParams = null;
            if (fusionEngine != null) {
                synchronized (engineLock) {
                    fusionEngine.release();
                }
                fusionEngine = null;
            }
        }
        return true;
    }

}
