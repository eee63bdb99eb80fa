/*
 * Extends the converged image capture with manual-mode exposure handling. When the capture mode
 * reports profession mode, applyCaptureParams writes exposure time, exposure compensation,
 * sensitivity and post-RAW sensitivity boost keys, all built from the shared capture settings. It
 * then lets the vendor applier adjust the request before committing it. In that mode,
 * createBaseRequest also adds compensation to each base request, ZSL is dropped for exposures
 * longer than a resource-defined maximum, and fake thumbnails are turned off.
 */
package app.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import com.hmdglobal.app.camera.R;

import app.camera.util.AppContext;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.OneCameraCaptureSetting;
import app.surface.PipelineFactory;
import app.util.Provider;
import observable.Setting;
import camera.control.AutoGatedSupplier;
import camera.control.ExposureTimeSupplier;
import camera.control.IsoPercentSupplier;
import camera.control.SensitivitySupplier;
import app.session.CaptureSession;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.ImageData;

import java.util.List;

/**
 * Capture request that applies the manual exposure settings when manual mode is active.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManualExposureRequest extends ConvergedImageCapture {
    /**
     * Same object handed to the superclass, so both read the same live exposure values.
     */
    protected final OneCameraCaptureSetting settings;
    /**
     * Vendor hook run on every manual-mode request after the manual keys are written.
     */
    private final CaptureSettingsApplier adjuster;
    /**
     * Device post-RAW sensitivity boost range; only its upper bound is used, as the ceiling for
     * the boost percentage.
     */
    private final Range<Integer> exposureRange;

    public ManualExposureRequest(
            CameraConfig deviceConfig,
            PipelineFactory pipelineFactory,
            CaptureSession session,
            ImageReceiver sessionListener,
            int startingFrame,
            int endingFrame,
            List<ImageReceiver> imageListeners,
            boolean enableZsl,
            boolean allocatePreviewRequest,
            boolean screenFlash,
            Setting<Boolean> aeConvergedSetting,
            Setting<Integer> timeoutMillis,
            Setting<Integer> waitTimeoutMillis,
            Setting<Boolean> burst,
            OneCameraCaptureSetting settings,
            Provider<CameraControl.SessionState> sessionState,
            CaptureSettingsApplier adjuster) {
        super(
                deviceConfig,
                pipelineFactory,
                session,
                sessionListener,
                startingFrame,
                endingFrame,
                imageListeners,
                enableZsl,
                allocatePreviewRequest,
                screenFlash,
                aeConvergedSetting,
                timeoutMillis,
                waitTimeoutMillis,
                burst,
                settings,
                sessionState);
        this.settings = settings;
        this.adjuster = adjuster;
        // Read once at construction, so later changes to the device config are not seen by this
        // request.
        Range<Integer> exposureRange = deviceConfig.getPostRawSensitivityBoostRange();
        this.exposureRange = exposureRange;
    }

    /**
     * Disables ZSL in manual mode when the chosen exposure time exceeds the configured maximum
     * shutter speed.
     */
    @Override
    protected boolean isZslCaptureEnabled() {
        // Manual mode can only turn ZSL off here, never turn it on when the superclass has it off.
        boolean zslEnabled = super.isZslCaptureEnabled();
        // The exposure time is a string setting; any value other than the AUTO marker counts as a
        // manual shutter choice.
        if (zslEnabled && captureModeSettings.isProfession()
                && !PhotoRequest.IsoMode.AUTO.getValue().equals(settings.getExposureTime().get())) {
            // Without a context the resource cannot be read, so the superclass decision stands.
            Context context = AppContext.getInstance().getContext();
            if (context != null) {
                long maxShutterSpeed = Long.parseLong(
                        context.getString(R.string.pro_mode_shutter_speed_max_value));
                // The cast truncates toward zero: "2.5" becomes 2, and with a maximum of 1 that
                // exceeds it and disables ZSL; "0.5" becomes 0 and can never exceed a maximum of 0
                // or more.
                long length = (long) Double.parseDouble(settings.getExposureTime().get());
                if (length > maxShutterSpeed) {
                    zslEnabled = false;
                }
            }
        }

        return zslEnabled;
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder request, int command) {
        // Outside manual mode the request is returned untouched, and the commit steps below are
        // skipped too.
        if (!captureModeSettings.isProfession()) {
            return;
        }
        // The fallback argument 0L is passed alongside the ISO mode and exposure time setting.
        request.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                new ExposureTimeSupplier(settings.getIsoMode(), settings.getExposureTime(), 0L).get());
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                new AutoGatedSupplier(settings.getExposureCompensation(),
                settings.getExposureTime()).get());
        // Sensitivity is derived from both the ISO mode and the exposure time, not from the ISO
        // mode alone.
        request.set(CaptureRequest.SENSOR_SENSITIVITY,
                new SensitivitySupplier(settings.getIsoMode(), settings.getExposureTime()).get());
        // The upper bound read in the constructor caps the boost computed from ISO mode and
        // exposure time.
        request.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                new IsoPercentSupplier(settings.getIsoMode(),
                        settings.getExposureTime(), exposureRange.getUpper()).get());

        // The vendor adjustments run after the manual keys are set, and the commits come
        // last. Keep any new keys above this block.
        adjuster.applyPreviewSettings(deviceInfo, request, settings);
        request.commit();
        request.commit();
    }

    @Override
    protected ImageData createBaseRequest(ImageReceiver listener,
            OneCameraCaptureSetting captureSetting) {
        ImageData data = super.createBaseRequest(listener, captureSetting);
        // Only the compensation key is added here; the other manual keys come from
        // applyCaptureParams.
        if (captureModeSettings.isProfession()) {
            // Uses the captureSetting passed in rather than the stored settings field.
            data.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    new AutoGatedSupplier(captureSetting.getExposureCompensation(),
                            captureSetting.getExposureTime()).get());
        }

        return data;
    }

    @Override
    protected boolean useFakeThumbnail() {
        // In profession mode this is always false and the superclass is not consulted, because the
        // check short-circuits.
        return !captureModeSettings.isProfession()
                && super.useFakeThumbnail();
    }
}
