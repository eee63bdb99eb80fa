package com.android.camera.ui.moresettings;

/**
 * Hears the more-settings panel shown or hidden, with View visibility values.
 */
public interface MoreSettingsObserver {
    void notifyMoreSettingsVisibleChanged(int visible);
}
