/*
 * Declares capability queries about the camera: availability, busy state, support for a lens type,
 * zoom, flash and various modes, plus a list of supported night-scene entries.
 */
package app.sensor;

import java.util.List;

import app.camera2.CameraControl;

public interface FeatureSupport {
    boolean isAvailable();

    boolean isBusy();

    boolean supportsMode(CameraControl.LensType lensType);

    boolean isZoomSupported();

    boolean isPanorama();

    boolean isFaceDetecting();

    boolean isSlowMotion();

    boolean isTimeLapse();

    List<CameraControl.PhotoRequest.NightScene> getSupportedSizes();

    boolean isFlashSupported();

    boolean isSceneMode();
}
