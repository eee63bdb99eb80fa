/*
 * Defines a night capture that leaves exposure to the base converged capture and only locks white
 * balance on each frame request. When the camera setting's raw HDR entry is present, its scene
 * value lengthens the burst timeout and is passed to the image processor at session start. The
 * command also asks the base class for capture failure callbacks and for a preview stop before
 * capturing, and turns off the fake thumbnail.
 */
package app.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import app.surface.PipelineFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NightAwbLockCapture extends ConvergedImageCapture {

    /**
     * Scene value read from the raw HDR setting; it drives getBurstTimeout and the processor
     * session map.
     */
    protected final Setting<Integer> sceneMode;
    protected final Setting<Integer> secondarySetting;

    public NightAwbLockCapture(
            PipelineFactory pipelineFactory, CaptureSession session, CameraConfig cameraConfig,
            OneCameraCaptureSetting cameraSetting, ImageReceiver thumbnailImageReceiver, int templateType,
            int captureTemplateType, List<ImageReceiver> builders, boolean waitAeConvergence,
            boolean waitAfConvergence, boolean screenFlashOn, Setting<Boolean> useFakeThumbnail,
            Setting<Integer> afState, Setting<Integer> aeState,
            Setting<Boolean> lockFocusState,
            Provider<SessionState> sessionStateProvider) {
        super(cameraConfig, pipelineFactory, session, thumbnailImageReceiver, templateType, captureTemplateType,
                builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail,
                afState, aeState, lockFocusState,
                cameraSetting, sessionStateProvider);
        // Either setting may be null. getBurstTimeout and onStart check sceneMode for null.
        sceneMode = cameraSetting.getRawHdrSetting();
        secondarySetting = cameraSetting.getAutoNightIndex();
    }

     @Override
     protected void applyCaptureParams(CaptureRequestBuilder captureParamsSetting, int evIndex) {
         captureParamsSetting.commit();

         // Set after the commit, so the builder ends up holding this lock.
         captureParamsSetting.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.TRUE);
     }

    @Override
    protected boolean shouldForceAeWait(Integer sceneMode) {
        // A nonzero scene defers to the base rule. For scene 0, the device info decides whether to
        // wait for AE while AE is inactive.
        if (sceneMode.intValue() != 0) {
            return super.shouldForceAeWait(sceneMode);
        }

        return deviceInfo.shouldWaitForAeWhenInactive();
    }

    @Override
    protected long getBurstTimeout() {
        int scene;

        // Scenes 2, 3 and 4 get the longer 90000 timeout; any other scene, or a missing scene
        // setting, gets 30000.
        if(sceneMode != null) {
            scene = sceneMode.get();
            if (scene == 3) {
                return 90000L;
            } else if (scene == 4) {
                return 90000L;
            } else if (scene == 2) {
                return 90000L;
            }
        }
        return 30000L;
    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {

        HashMap<Short, Object> map = new HashMap<>();
        // Without a scene setting, the entry is left out and the processor receives an empty map.
        if (sceneMode != null) {
            map.put((short) -753, sceneMode.get());
        }

        imageProcessor.startSession(map);
    }

    @Override
    protected boolean needCaptureFailureCallback() {
        return true;
    }

    @Override
    protected boolean needStopPreviewBeforeCapture() {
        return true;
    }

    @Override
    protected boolean useFakeThumbnail() {
        return false;
    }
}
