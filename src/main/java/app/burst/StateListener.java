package app.burst;

/**
 * Notified when the device type or the enabled state changes.
 */
public interface StateListener {
    void onDeviceChanged(String deviceType);

    void onEnabledChanged(boolean enabled);
}
