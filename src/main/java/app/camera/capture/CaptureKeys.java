package app.camera.capture;

import android.hardware.camera2.CaptureResult;

/**
 * Debug result keys for the focus position and the dual-camera fusion distance, read by name from
 * the debug data map.
 */
public final class CaptureKeys {
    public static final CaptureResult.Key<String> afPositionStepKey =
            new CaptureResult.Key<>("camera.debug.af_position_step", String.class);
    public static final CaptureResult.Key<String> afPositionDacKey =
            new CaptureResult.Key<>("camera.debug.af_position_dac", String.class);
    public static final CaptureResult.Key<String> fusionDistanceKey =
            new CaptureResult.Key<>("camera.debug.fusion_distance", String.class);

    private CaptureKeys() {
    }
}
