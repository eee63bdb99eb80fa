/*
 * Maps the autofocus state of a Camera2 capture result onto the app's own AF state enum, one
 * framework value to one constant, keeping passive (continuous) scans apart from active
 * (triggered) ones.
 */
package app.camera.factory;

import android.hardware.camera2.CaptureResult;

import app.camera2.CameraControl;

/**
 * Turns a CONTROL_AF_STATE value of a capture result into the AF state reported to listeners.
 */
public class TimestampConverter {
    public static CameraControl.AfState convert(Integer afState) {
        // A result without CONTROL_AF_STATE is unboxed nowhere; null reads as INACTIVE.
        if (afState == null) {
            return CameraControl.AfState.INACTIVE;
        }
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                return CameraControl.AfState.PASSIVE_SCAN;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                return CameraControl.AfState.PASSIVE_FOCUSED;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                return CameraControl.AfState.PASSIVE_UNFOCUSED;
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return CameraControl.AfState.ACTIVE_SCAN;
            // The locked states map to the ACTIVE_ names: FOCUSED_LOCKED becomes ACTIVE_FOCUSED.
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return CameraControl.AfState.ACTIVE_FOCUSED;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return CameraControl.AfState.ACTIVE_UNFOCUSED;
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
            // Any value not listed above also falls back to INACTIVE.
            default:
                return CameraControl.AfState.INACTIVE;
        }
    }
}
