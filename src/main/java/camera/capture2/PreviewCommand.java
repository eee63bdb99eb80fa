/*
 * Sends a repeating preview request for one frame index through a session opened for the call. The
 * first command run with a given startedState applies the vendor mode settings and sets that
 * state. Later runs instead lock auto-exposure when startedFlag is set. The state is shared by
 * every command from one factory, so the settings are applied once per factory.
 */
package camera.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import java.util.Arrays;

import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;
import observable.Setting;

import app.frame.CameraBurstException;

import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;

import app.camera.vendor.CaptureSettingsApplier;
import app.camera.vendor.CaptureSettingsApplierFactory;

import logging.Log2;

import events.CameraEvents;

public class PreviewCommand implements Command {

    private final Log2.LogTag logger = new Log2.LogTag("PreviewCommand");
    private final OneCameraCaptureSetting.CaptureMode captureMode;
    private final Setting<Boolean> startedFlag;
    /**
     * Shared with the other commands from the same factory; it stays false until one of them has
     * applied the mode settings.
     */
    private final BooleanValueProvider<Boolean> startedState;
    private final CaptureRequestBuilder.ImageReceiver requestFactory;
    private final int frameIndex;
    private final CaptureSession device;
    private final String cameraId;
    private final CaptureSettingsApplier applier;

    public PreviewCommand(
            String cameraId,
            CaptureSession session,
            OneCameraCaptureSetting.CaptureMode captureMode,
            Setting<Boolean> startedFlag,
            BooleanValueProvider<Boolean> startedState,
            CaptureRequestBuilder.ImageReceiver requestFactory,
            int frameIndex
    ) {
        this.cameraId = cameraId;
        this.device = session;
        this.captureMode = captureMode;
        this.startedFlag = startedFlag;
        this.startedState = startedState;
        this.requestFactory = requestFactory;
        this.frameIndex = frameIndex;

        // The factory may return null, in which case the first run skips the mode settings but
        // still marks preview as started.
        this.applier = CaptureSettingsApplierFactory.create();
    }

    @Override
    public void run() throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
        // try-with-resources closes the session on every exit, including when building or
        // submitting the request throws.
        try (CaptureSession.Session session = device.openSession()) {
            CaptureRequestBuilder builder = requestFactory.createBuilder(frameIndex);
            Log2.info(logger, "Preview Started Before = " + startedState.get());
            // The started state is set only after the mode settings are applied to the builder.
            // Failures after that point leave it set, so a retry takes the auto-exposure branch.
            if (!startedState.get()) {
                if (applier != null) {
                    applier.applyModeSettings(
                            cameraId,
                            builder,
                            captureMode.isNotFlashShot(),
                            captureMode.isAlwaysSupported()
                    );
                }
                startedState.update(true);
            } else {
                if (startedFlag.get()) {
                    // Auto-exposure lock is added only on repeat runs and only while startedFlag
                    // reads true; otherwise the builder is submitted unchanged.
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }
            }
            // A single request submitted as repeating replaces per-frame submissions until another
            // request is submitted.
            session.submitRequests(
                    Arrays.asList(builder.build()),
                    CaptureSession.RepeatMode.REPEATING
            );
            CameraEvents.record(4);
        }
    }
}
