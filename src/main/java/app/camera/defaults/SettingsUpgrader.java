/*
 * Base class for settings migration keyed by version. A subclass supplies the preference key and
 * its current version, and upgrade decides which hook to call by comparing the stored version with
 * that current version.
 */
package app.camera.defaults;

import app.camera2.CameraInfo;

import logging.Log2;

/**
 * Tracks and performs application version upgrades specific to settings.
 */
public abstract class SettingsUpgrader {

    private static final Log2.LogTag LOG =
            new Log2.LogTag("SettingsUpgrader");
    private final String prefKey;
    private final int defaultVersion;

    public SettingsUpgrader(String prefKey, int defaultVersion) {
        this.prefKey = prefKey;
        this.defaultVersion = defaultVersion;
    }

    protected abstract void onVersionChanged(CameraInfo cameraInfo, SettingsStore settings, int lastVersion, int currentVersion);

    protected abstract void onVersionUnchanged(CameraInfo cameraInfo, SettingsStore settings, int lastVersion);

    protected int readStoredVersion(SettingsStore settings) {
        return settings.getInteger("default_scope", prefKey);
    }

    /**
     * Any mismatch, including a stored version above the current one, goes to onVersionChanged.
     * The new version is written after the hook runs, so a hook still reads the old value. If a
     * hook throws, the version is not stored and the next upgrade call runs the hook again.
     */
    public void upgrade(SettingsStore settings, CameraInfo cameraInfo) {
        final int lastVersion = readStoredVersion(settings);
        if (lastVersion != defaultVersion) {
            onVersionChanged(cameraInfo, settings, lastVersion, defaultVersion);
        } else {
            onVersionUnchanged(cameraInfo, settings, lastVersion);
        }
        settings.set("default_scope", prefKey, defaultVersion);
    }

}
