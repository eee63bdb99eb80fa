/*
 * Settings applier whose four overrides have empty bodies, so preview, photo, raw request builder
 * and mode settings pass through unchanged and no argument is read.
 */
package camera.extension;

import android.hardware.camera2.CaptureRequest;

import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;

import app.session.CaptureRequestBuilder;
import app.session.ImageData;

public class CaptureCallbackAdapter extends CaptureSettingsApplier {
    /**
     * Leaves the preview request builder exactly as the caller built it.
     */
    @Override
    public void applyPreviewSettings(CameraConfig cameraConfig, CaptureRequestBuilder captureRequestBuilder, OneCameraCaptureSetting imageCaptureSetting) {

    }

    @Override
    public void applyPhotoSettings(CameraConfig cameraConfig, ImageData imageData, OneCameraCaptureSetting imageCaptureSetting) {

    }

    @Override
    public void applyRequestBuilder(CameraConfig cameraConfig, CaptureRequest.Builder builder, OneCameraCaptureSetting imageCaptureSetting) {

    }

    /**
     * The capture mode string and both flags are ignored, whatever their values.
     */
    @Override
    public void applyModeSettings(String captureMode, CaptureRequestBuilder captureRequestBuilder, boolean lazyOn, boolean needAdvancedFeature) {

    }
}
