/*
 * Runs a burst through the ManualExposureRequest flow unchanged except for two hooks: it lengthens
 * the burst timeout when the configured exposure time is long, and it always asks for an image
 * queue. The constructor only forwards its arguments to the parent.
 */
package app.capture;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;

import app.camera.vendor.CaptureSettingsApplier;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import app.surface.PipelineFactory;

import java.util.List;

@TargetApi(VERSION_CODES.LOLLIPOP)
class HdrFusionTimedCapture extends ManualExposureRequest {


    public HdrFusionTimedCapture(
            CameraConfig cameraConfig,
            PipelineFactory pipelineFactory,
            CaptureSession session,
            CaptureRequestBuilder.ImageReceiver imageReceiver,
            int timeoutMillis,
            int totalNumImages,
            List<CaptureRequestBuilder.ImageReceiver> additionalReceivers,
            boolean flashNeeded,
            boolean waitForAeConverge,
            boolean lockFocus,
            Setting<Boolean> zslDisabledSetting,
            Setting<Integer> mMcMfImageNumSet,
            Setting<Integer>  fastImageNumSet,
            Setting<Boolean> aeLockSetting,
            OneCameraCaptureSetting exposureTime,
            Provider<CameraControl.SessionState> sessionState,
            CaptureSettingsApplier captureSettingsApplier) {
        super(cameraConfig, pipelineFactory, session, imageReceiver, timeoutMillis, totalNumImages,
                additionalReceivers, flashNeeded, waitForAeConverge, lockFocus, zslDisabledSetting,mMcMfImageNumSet,fastImageNumSet,
                aeLockSetting, exposureTime,sessionState, captureSettingsApplier);
    }

    @Override
    protected long getBurstTimeout() {
        // The setting value is cast before the try block, so it must hold a String; only failures
        // in the parsing below are caught.
        String shutterTime = (String) settings.getExposureTime().get();
        try {
            // The parsed value is divided by 1000 twice, so "2000000000" gives 2000, which passes
            // the check and yields a timeout of 8000.
            long shutterTimeLong = (long) ((Double.parseDouble(shutterTime) / 1000) / 1000);
            if(shutterTimeLong >= 1000) {
                return shutterTimeLong + 6000;  // long exposures get 6000 ms on top
            }
        } catch (Exception ignored) {
        }
        // Values under 1000 after scaling, unparsable text and null (parseDouble throws, and the
        // exception is caught) all fall back to the parent's timeout.
        return super.getBurstTimeout();
    }

    @Override
    protected boolean needsImageQueue() {
        return true;
    }
}
