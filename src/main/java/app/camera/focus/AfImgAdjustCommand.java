/*
 * Submits one repeating capture request that puts the camera in auto control, with AF in auto mode
 * and its trigger idle, sets exposure compensation and optionally locks AE. run opens a session,
 * builds the request with buildRequest, submits it as repeating and closes the session in finally.
 * No AF start trigger is sent, so this changes the ongoing preview settings without starting a
 * focus scan.
 */
package app.camera.focus;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import java.util.Arrays;

import app.camera2.CameraConfig;

import camera.capture2.Command;

import camera.control.ExposureCompensationSupplier;
import app.frame.CameraBurstException;
import logging.Log2;
import app.session.CaptureException;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import observable.Setting;
import supplier.ValueSupplier;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera.vendor.CaptureSettingsApplierFactory;

final class AfImgAdjustCommand implements Command {
    private static final Log2.LogTag TAG = new Log2.LogTag("ApplyAFImgAdjCommand");
    private final CaptureSession session;
    private final CaptureRequestBuilder.ImageReceiver requestFactory;
    private final Setting<Boolean> aeLockEnabled;
    private final ValueSupplier<Integer> exposureSupplier;
    private final int templateType;
    private final CaptureSettingsApplier scheduler;

    /**
     * Derives exposure compensation from the camera config and the exposureBias setting through
     * ExposureCompensationSupplier; the other constructor takes a supplier that is already built.
     */
    public AfImgAdjustCommand(
            CameraConfig info,
            CaptureSession session,
            CaptureRequestBuilder.ImageReceiver requestFactory,
            int templateType,
            Setting<Boolean> aeLockEnabled,
            Setting<Float> exposureBias) {
        this.session = session;
        this.requestFactory = requestFactory;
        this.templateType = templateType;
        this.aeLockEnabled = aeLockEnabled;
        this.exposureSupplier = new ExposureCompensationSupplier(info, exposureBias);
        this.scheduler = CaptureSettingsApplierFactory.create();
    }

    public AfImgAdjustCommand(
            CaptureSession session,
            CaptureRequestBuilder.ImageReceiver requestFactory,
            int templateType,
            Setting<Boolean> aeLockEnabled,
            ValueSupplier<Integer> exposureSupplier) {
        this.session = session;
        this.requestFactory = requestFactory;
        this.templateType = templateType;
        this.aeLockEnabled = aeLockEnabled;
        this.exposureSupplier = exposureSupplier;
        this.scheduler = CaptureSettingsApplierFactory.create();
    }

    /**
     * Values are read when run is called, not at construction, so the latest exposure and AE-lock
     * settings are used. When AE lock is off the key is left unset here rather than set to false.
     */
    private CaptureRequestBuilder buildRequest() throws CameraAccessException {
        CaptureRequestBuilder request = requestFactory.createBuilder(templateType);
        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        Integer exposure = exposureSupplier.get();
        request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);

        if (aeLockEnabled.get()) {
            request.set(CaptureRequest.CONTROL_AE_LOCK, true);
            Log2.debug(TAG, "AE_LOCK aquired");
        }
        return request;
    }

    @Override
    public void run()
            throws CameraAccessException,
            InterruptedException,
            CameraBurstException,
            CaptureException {
        // Open the capture session
        CaptureSession.Session active = session.openSession();
        // A missing session makes the command a silent no-op instead of an error.
        if (active == null) {
            // No session available.
            return;
        }

        // The try starts after the null check so close is called only on a session that opened,
        // including when building or submitting throws.
        try {

            CaptureRequestBuilder request = buildRequest();
            // Submitted as repeating so the settings apply to every following frame rather than to
            // one capture.
            active.submitRequests(Arrays.asList(request.build()), CaptureSession.RepeatMode.REPEATING);
        } finally {
            // Close the session
            active.close();
        }
    }
}
