/*
 * Writes device-specific controls into preview, photo and mode requests using the keys from
 * QcCaptureRequestKeys and device limits from QcCameraCharacteristics. Preview requests get an
 * ISO/exposure limit computed on the spot. Photo requests get a metering mode matched against the
 * device list, ISO and manual-adjust values built from the capture settings, a capture-mode flag
 * and optional statistics debug flags. Mode setup copies per-camera warm-up statistics from
 * WarmUpStore into the request when the matching feature is on and the data is under a minute old.
 */
package app.camera.stats;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.camera.util.AppContext;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.PhotoRequest.MeteringMode;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import app.session.CaptureRequestBuilder;
import app.session.ImageData;
import supplier.ValueSupplier;
import logging.Log2;
import observable.Setting;
import warmup.WarmUpStore;

public class QcRequestExtension extends CaptureSettingsApplier {
    private static final Log2.LogTag log = new Log2.LogTag("QCRequestExtension");

    @Override
    public void applyPreviewSettings(CameraConfig config, CaptureRequestBuilder requestBuilder, OneCameraCaptureSetting oneCameraCaptureSetting) {
        Setting<String> iso = oneCameraCaptureSetting.getIsoMode();
        Setting<String> shutter = oneCameraCaptureSetting.getExposureTime();
        if (iso != null && shutter != null) {
            // get() is called here, so the preview request receives a value fixed at this moment
            // with 0 as the limit. The photo path instead passes the object itself, with a limit
            // taken from resources.
            requestBuilder.set(QcCaptureRequestKeys.useIsoExpPriority, new AutoIsoLimit(iso, shutter, 0L).get());
        }
    }

    @Override
    public void applyPhotoSettings(CameraConfig config, ImageData imageData,
            final OneCameraCaptureSetting captureSetting) {
        CameraCharacteristics characteristics = config.getCameraCharacteristics();
        // Without static metadata nothing is applied, including the ISO and manual settings
        // further down.
        if (characteristics == null) {
            return;
        }

        //select metering mode
        try {
            // If the device lacks this key, modes is null and the loop throws; the catch below
            // then skips metering and the rest of the method still runs.
            int[] modes = characteristics.get(QcCameraCharacteristics.exposureMeteringModes);
            List<Integer> mSupportedMeteringModes = new ArrayList<>();
            for (int mode : modes) {
                mSupportedMeteringModes.add(mode);
            }

            // now only supply three metering modes
            int supportedMode = -1;

            // Mapping is frame average to 0, center weighted to 1 and spot to 2, each used only if
            // the device lists that value. For example, device modes {0, 2} with center weighted
            // selected leave -1, so no metering key is set.
            Setting<MeteringMode> selectedMode = captureSetting.getMeteringSetting();
            if (MeteringMode.FRAME_AVERAGE.equals(selectedMode.get()) &&
                    mSupportedMeteringModes.contains(0)) {
                supportedMode = 0;
            } else if (MeteringMode.CENTER_WEIGHTED.equals(selectedMode.get()) &&
                    mSupportedMeteringModes.contains(1)) {
                supportedMode = 1;
            } else if (MeteringMode.SPOT_METERING.equals(selectedMode.get()) &&
                    mSupportedMeteringModes.contains(2)) {
                supportedMode = 2;
            }
            if(supportedMode != -1) {
                Log2.info(log, "set Exposure Metering Mode : " + supportedMode);
                imageData.setValue(QcCaptureRequestKeys.exposureMeteringMode, supportedMode);
            }
        } catch (Exception e) {
            Log2.errorWithCause(log, "set Exposure Metering Mode fail : ", e);
        }

        Setting<String> iso = captureSetting.getIsoMode();
        Setting<String> shutter = captureSetting.getExposureTime();
        if (iso != null && shutter != null) {
            // These pass objects built from the ISO and shutter settings rather than fixed values,
            // unlike the setValue calls elsewhere in this method.
            imageData.set(QcCaptureRequestKeys.isoExpSelectPriority, new AutoModePriority(iso, shutter));
            // The upper limit is the shutter-speed maximum string resource parsed as a long, where
            // the preview path passes 0.
            imageData.set(QcCaptureRequestKeys.useIsoExpPriority, new AutoIsoLimit(iso, shutter, Long.parseLong(AppContext.getInstance().getContext().getString(R.string.pro_mode_shutter_speed_max_value))));
            imageData.set(QcCaptureRequestKeys.useIsoValue, new ManualIsoParser(iso, shutter));
        }

        // Saturation, partial white-balance mode and colour temperature are set only while manual
        // adjustment is enabled; otherwise those keys are left untouched.
        if (captureSetting.isManualAdjustEnabled()) {
            try {
                imageData.set(QcCaptureRequestKeys.useSaturation, new ValueSupplier<Integer>() {
                    final Setting<Integer> setting = captureSetting.getExposureIndex();

                    @Override
                    public Integer get() {
                        // Read on each get call, so the value follows the setting; -1 marks an
                        // unset level and is replaced by 5.
                        int value = setting.get();
                        if (-1 == value) {
                            Log2.info(log, "saturation_level setting invalid");
                            value = 5;
                        }
                        Log2.info(log, "set SATURATION_LEVEL: " + value);
                        return value;
                    }
                });
            } catch (Exception e) {
                Log2.errorWithCause(log, "set SATURATION_LEVEL fail : ", e);
            }

            try {
                // Partial white-balance mode and colour temperature both read the sharpness index
                // and stay consistent. -1 gives mode 0 with temperature 0, and any other value
                // gives mode 1 with that value as the temperature.
                imageData.set(QcCaptureRequestKeys.partialMwbMode, new ValueSupplier<Integer>() {
                    final Setting<Integer> setting = captureSetting.getSharpnessIndex();

                    @Override
                    public Integer get() {
                        boolean enable = false;
                        if (-1 == setting.get()) {
                            Log2.info(log, "color_temperature setting invalid");
                        } else {
                            enable = true;
                        }
                        int value = enable ? 1 : 0;
                        Log2.info(log, "set PARTIAL_MANUAL_WB_MODE: " + value);
                        return value;
                    }
                });
            } catch (Exception e) {
                Log2.errorWithCause(log, "set PARTIAL_MANUAL_WB_MODE fail : ", e);
            }

            try {
                imageData.set(QcCaptureRequestKeys.colorTemperature, new ValueSupplier<Integer>() {
                    final Setting<Integer> setting = captureSetting.getSharpnessIndex();

                    @Override
                    public Integer get() {
                        int value = setting.get();
                        if (-1 == value) {
                            Log2.info(log, "color_temperature setting invalid");
                            value = 0;
                        }
                        Log2.info(log, "set WB_COLOR_TEMPERATURE: " + value);
                        return value;
                    }
                });
            } catch (Exception e) {
                Log2.errorWithCause(log, "set WB_COLOR_TEMPERATURE fail : ", e);
            }
        }

        // Only the night capture mode listed here changes the request; every other mode falls to
        // default and sets nothing.
        switch (captureSetting.getCaptureMode()) {
            case NIGHT_IN_APP_ARCSOFT:
                try {
                    // Written as a fixed value through setValue, so the key is 1 for every photo
                    // taken in this mode.
                    imageData.setValue(QcCaptureRequestKeys.adrcDisable, 1);
                    Log2.info(log, "enable DISABLE_ADRC.");
                } catch (Exception e){
                    Log2.errorWithCause(log, "set DISABLE_ADRC fail : ", e);
                }
                break;
            default:
                break;
        }

        // The general IQ debug flag gates the three statistics flags below. Each inner flag is
        // checked on its own, so any combination of them can be enabled.
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_HISTOGRAM_DEBUG")) {
                try {
                    // (byte) 1 matches the key's primitive byte type.
                    imageData.setValue(QcCaptureRequestKeys.histogramEnable, (byte) 1);
                    Log2.info(log, "enable HIST_MODE.");
                } catch (Exception e) {
                    Log2.errorWithCause(log, "set HIST_MODE fail : ", e);
                }
            }

            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BG_DEBUG")) {
                try {
                    imageData.setValue(QcCaptureRequestKeys.bayerGridEnable, (byte) 1);
                    Log2.info(log, "enable BG_STATS_MODE.");
                } catch (Exception e) {
                    Log2.errorWithCause(log, "set BG_STATS_MODE fail : ", e);
                }
            }

            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BE_DEBUG")) {
                try {
                    imageData.setValue(QcCaptureRequestKeys.bayerExposureEnable, (byte) 1);
                    Log2.info(log, "enable BE_STATS_MODE.");
                } catch (Exception e) {
                    Log2.errorWithCause(log, "set BE_STATS_MODE fail : ", e);
                }
            }
        }
    }

    /**
     * Leaves the builder unchanged; this extension adds its keys through the other apply methods.
     */
    @Override
    public void applyRequestBuilder(CameraConfig config, CaptureRequest.Builder builder, OneCameraCaptureSetting oneCameraCaptureSetting) {
    }

    @Override
    public void applyModeSettings(String cameraId, CaptureRequestBuilder requestBuilder, boolean hdrOrLLHEnabled, boolean activeStreamDisabled) {
        boolean enableAWBWarmUp;
        // AWB warm start applies only when the active stream is disabled and the feature is
        // present. AEC warm start, below, needs HDR or low-light mode. Both can run in the same
        // call.
        if (activeStreamDisabled && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.ENABLE_AWB_WARM_UP")) {
            enableAWBWarmUp = true;
        } else {
            enableAWBWarmUp = false;
        }
        boolean enableAECWarmUp;
        if (hdrOrLLHEnabled && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.ENABLE_AEC_WARM_UP")) {
            enableAECWarmUp = true;
        } else {
            enableAECWarmUp = false;
        }
        if (enableAWBWarmUp || enableAECWarmUp) {
            // first: timestamp of the stored info, second: values by result key name
            Pair pair = WarmUpStore.getInstance().getWarmUpInfo(cameraId);
            // No stored info for this camera means neither warm start runs.
            if (pair == null) {
                Log2.warn(log, "warmUpInfo not found camera id: " + cameraId);
                return;
            }
            Log2.info(log, "warmUpInfo for camera id: " + cameraId + ", timestamp: " + ((Long) pair.first));
            // Info older than 60000 ms is ignored: stored at time t, a call at t + 61000 returns
            // without setting any warm-up key.
            if (System.currentTimeMillis() - ((Long) pair.first) > 60000) {
                Log2.warn(log, "warmUpInfo expired");
                return;
            }
            // Values are looked up by StatsKeys names and cast to fixed types: Float for gains and
            // lux index, Integer for CCT, and float[] for decision and sensitivity. A value stored
            // with another type makes its cast throw.
            ConcurrentHashMap preOnDetailInfo = (ConcurrentHashMap) pair.second;

            if (enableAWBWarmUp) {
                Log2.info(log, "ENABLE_AWB_WARM_UP");

                // Gains are sent only as a full R, G, B triple. If any one is missing, the gain
                // key is skipped while CCT and decision may still be set.
                if (preOnDetailInfo.containsKey(StatsKeys.awbRGain.getName()) &&
                        preOnDetailInfo.containsKey(StatsKeys.awbGGain.getName()) &&
                        preOnDetailInfo.containsKey(StatsKeys.awbBGain.getName())) {
                    float[] gains = new float[]{
                            ((Float) preOnDetailInfo.get(StatsKeys.awbRGain.getName())).floatValue(),
                            ((Float) preOnDetailInfo.get(StatsKeys.awbGGain.getName())).floatValue(),
                            ((Float) preOnDetailInfo.get(StatsKeys.awbBGain.getName())).floatValue()
                    };
                    Log2.info(log, "gains = " + Arrays.toString(gains));
                    requestBuilder.set(QcCaptureRequestKeys.awbWarmstartGain, gains);
                }
                if (preOnDetailInfo.containsKey(StatsKeys.awbCct.getName())) {
                    int cct = ((Integer) preOnDetailInfo.get(StatsKeys.awbCct.getName())).intValue();
                    Log2.info(log, "cct = " + cct);
                    // CCT is stored as an Integer but the request key takes a Float, hence the
                    // cast: 5000 becomes 5000.0f.
                    requestBuilder.set(QcCaptureRequestKeys.awbWarmstartCct, (float) cct);
                }
                if (preOnDetailInfo.containsKey(StatsKeys.awbDecisionAfterTc.getName())) {
                    float[] decisionAfterTc = (float[]) preOnDetailInfo.get(StatsKeys.awbDecisionAfterTc.getName());
                    Log2.info(log, "decision_after_tc = " + Arrays.toString(decisionAfterTc));
                    requestBuilder.set(QcCaptureRequestKeys.awbDecisionAfterTc, decisionAfterTc);
                }
            }
            if (enableAECWarmUp) {
                Log2.info(log, "ENABLE_AEC_WARM_UP");

                // Each AEC value is set on its own when present, like the AWB ones above.
                if (preOnDetailInfo.containsKey(StatsKeys.aecSensitivity.getName())) {
                    float[] sensitivity = (float[]) preOnDetailInfo.get(StatsKeys.aecSensitivity.getName());
                    Log2.info(log, "sensitivity = " + Arrays.toString(sensitivity));
                    requestBuilder.set(QcCaptureRequestKeys.aecStartUpSensitivity, sensitivity);
                }
                if (preOnDetailInfo.containsKey(StatsKeys.aecLuxIndex.getName())) {
                    float luxIndex = ((Float) preOnDetailInfo.get(StatsKeys.aecLuxIndex.getName())).floatValue();
                    Log2.info(log, "luxIndex = " + luxIndex);
                    requestBuilder.set(QcCaptureRequestKeys.aecLuxIndex, luxIndex);
                }
            }
        }
    }
}
