/*
 * Callbacks for changes to the exposure compensation value and to whether exposure control is
 * available.
 */
package camera.focus;

public interface ExposureControlListener {
    void onExposureCompensationChanged(float value);

    void onExposureControlAvailableChanged(boolean available);
}
