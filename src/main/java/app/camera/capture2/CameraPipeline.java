package app.camera.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Executor;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.frame.CameraCaptureSessionImpl;
import app.frame.CameraDeviceProxy;
import app.frame.CaptureSession;
import logging.Log2;
import observable.Setting;

/**
 * Creates the camera's capture sessions: a constrained high-speed one for slow motion, a regular
 * one otherwise, with at most one input (reprocess) configuration. The session callbacks run on
 * the given executor; no session is created once the camera is closed.
 */
public class CameraPipeline {
    private static final Log2.LogTag LOG = new Log2.LogTag("CaptureSessionCreator");

    private final CameraDeviceProxy device;
    private final Setting<Boolean> cameraClosed;
    private final Executor listenerExecutor;

    public CameraPipeline(CameraDeviceProxy device, Setting<Boolean> cameraClosed, Executor listenerExecutor) {
        this.device = device;
        this.cameraClosed = cameraClosed;
        this.listenerExecutor = listenerExecutor;
    }

    /**
     * The future gets the configured session, or fails when the camera is closed or the session
     * cannot be configured.
     */
    public ListenableFuture<CaptureSession> createSession(List<InputConfiguration> inputs,
            List<OutputConfiguration> outputs, OneCameraCaptureSetting setting, CameraConfig config) {
        final SettableFuture<CaptureSession> result = SettableFuture.create();
        if (cameraClosed.get()) {
            result.setException(new IllegalStateException("camera " + device.getId() + " is closed"));
            return result;
        }
        // The mode's flags are the session's operating mode: SESSION_HIGH_SPEED (1) for slow motion,
        // the vendor's modes for the others (the HAL mirrors a VIDEO_MIRROR session's recording).
        SessionConfiguration sessionConfig = new SessionConfiguration(setting.getCaptureMode().getFlags(), outputs,
                listenerExecutor, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log2.info(LOG, "onConfigured: " + session);
                        result.set(new CameraCaptureSessionImpl(session));
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log2.error(LOG, "onConfigureFailed: " + session);
                        result.setException(new IllegalStateException("session configuration failed"));
                    }
                });
        if (!inputs.isEmpty()) {
            sessionConfig.setInputConfiguration(inputs.get(0));
        }
        try {
            device.createCaptureSession(sessionConfig);
        } catch (CameraAccessException e) {
            Log2.error(LOG, "createCaptureSession failed: " + e);
            result.setException(e);
        }
        return result;
    }
}
