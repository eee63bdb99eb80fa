/*
 * Creates preview commands that share one camera session, camera id, capture mode and flag. Each
 * factory makes its own started state, initially false, and gives it to every command it creates.
 * So only the first command run from a factory applies the mode settings. The options value
 * becomes the command's frame index.
 */
package camera.capture2;

import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;
import observable.Setting;

import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;

public class PreviewCommandFactory implements CommandFactory {

    private final CaptureSession device;
    private final String cameraId;
    private final OneCameraCaptureSetting.CaptureMode captureMode;
    private final Setting<Boolean> startedFlag;
    private final BooleanValueProvider<Boolean> startedState;

    public PreviewCommandFactory(CaptureSession device, String cameraId, OneCameraCaptureSetting.CaptureMode captureMode,
                                 Setting<Boolean> startedFlag) {
        this.device = device;
        this.cameraId = cameraId;
        this.captureMode = captureMode;
        this.startedFlag = startedFlag;
        // One instance per factory; creating a new factory resets preview to not started for its
        // commands.
        this.startedState = new BooleanValueProvider<>(false);
    }

    @Override
    public Command create(CaptureRequestBuilder.ImageReceiver request, int options) {
        return new PreviewCommand(cameraId, device, captureMode, startedFlag, startedState, request, options);
    }
}
