/*
 * Migrates stored settings when the recorded upgrade version changes. SettingsUpgrader.upgrade
 * compares the stored version with CURRENT_UPGRADE_VERSION, calls onVersionChanged or
 * onVersionUnchanged, and then stores the current version. On a version change, three independent
 * steps each delete one stored preference in default scope. Each step runs only when the old
 * version is below that step's enum number and its feature flag is enabled. On an unchanged
 * version, the flash shot cleanup is repeated once per store, guarded by a marker key.
 */
package app.camera.defaults;

import app.camera2.CameraInfo;
import app.camera3.FeatureFlags;

import logging.Log2;

/**
 * Handles settings upgrades based on an application version.
 */
public class AppUpgrader extends SettingsUpgrader {

    private static final Log2.LogTag LOG2 = new Log2.LogTag("AppUpgrader");

    /**
     * The steps are ordered by their numbers, and onVersionChanged compares the stored version
     * against them. A new step needs a higher number, and CURRENT_UPGRADE_VERSION must point at
     * the highest one, or stores already at that number will never run it.
     */
    public enum UpgradeVersion {
        INIT(0),
        AUTO_NIGHT_IN_MORPHO_VERSION(1),
        FORCE_AND_HIDE_AUTO_NIGHT_IN_MORPHO_VERSION(2),
        FLASH_SHOT_SUPPORTED_VERSION(3),
        AUTO_NIGHT_AND_LHDR_COEXIST_VERSION(4),
        LOW_END_DEVICE_LEVEL_1_CHECK_VERSION(5);
        private final int version;

        UpgradeVersion(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * This resolves to 5, the number stored under "pref_upgrade_version" after every upgrade call.
     */
    public static final int CURRENT_UPGRADE_VERSION = UpgradeVersion.LOW_END_DEVICE_LEVEL_1_CHECK_VERSION.getVersion();

    public AppUpgrader() {
        super("pref_upgrade_version", CURRENT_UPGRADE_VERSION);
    }

    @Override
    protected void onVersionUnchanged(CameraInfo cameraInfo, SettingsStore settings, int lastVersion) {
        // This method only runs when the stored version equals the current version 5, so the
        // version test always holds. The branch therefore depends only on the flash shot flag
        // being enabled for 1001.
        if (lastVersion >= UpgradeVersion.FLASH_SHOT_SUPPORTED_VERSION.getVersion() &&
                FeatureFlags.getInstance().isEnabledFor("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED",
                        1001)) {
            // The marker key limits this cleanup to a single run. Once it is set to true, later
            // launches skip the removal even if the long-press key has been set again.
            if (!settings.getBoolean("default_scope",
                    "key_flash_shot_upgrade_checked")) {
                // isRemoved records whether the long-press key currently has a stored value, and
                // the key is removed only in that case.
                boolean isRemoved = settings.isSet("default_scope",
                        "pref_camera_long_press_on_shutter_key");
                if (isRemoved) {
                    settings.remove("default_scope",
                            "pref_camera_long_press_on_shutter_key");
                    Log2.info(LOG2, "remove KEY_CAMERA_LONG_PRESS_ON_SHUTTER setting " +
                            "by KEY_FLASH_SHOT_UPGRADE_CHECKED. lastVersion = " + lastVersion);
                }
                settings.set("default_scope",
                        "key_flash_shot_upgrade_checked", true);
            }
        }
    }

    @Override
    public void onVersionChanged(CameraInfo cameraInfo, SettingsStore settings, int lastVersion, int currentVersion) {
        // Each of the three blocks is tested on its own, so a jump across several versions runs
        // every block that applies. For example, lastVersion 2 passes the "< 3", "< 4" and "< 5"
        // tests, and each of those blocks then runs if its flag is on. lastVersion 4 passes only
        // the "< 5" test.
        if (lastVersion < UpgradeVersion.FLASH_SHOT_SUPPORTED_VERSION.getVersion() &&
                FeatureFlags.getInstance().isEnabledFor("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED",
                        1001)) {
            final boolean isRemoved = settings.isSet("default_scope",
                    "pref_camera_long_press_on_shutter_key");
            if (isRemoved) {
                settings.remove("default_scope",
                        "pref_camera_long_press_on_shutter_key");
                Log2.info(LOG2, "remove KEY_CAMERA_LONG_PRESS_ON_SHUTTER setting when app upgrade. " +
                        "lastVersion = " + lastVersion + ", currentVersion = " + currentVersion);
            }
            // The marker is written even when nothing was removed, so onVersionUnchanged will not
            // repeat this cleanup on later launches.
            settings.set("default_scope",
                    "key_flash_shot_upgrade_checked", true);
        }

        // This uses isEnabled, with no extra argument, unlike the other two steps. The stored
        // auto-night value is cleared so that the setting falls back to its default.
        if (lastVersion < UpgradeVersion.AUTO_NIGHT_AND_LHDR_COEXIST_VERSION.getVersion() &&
                FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED")) {
            final boolean isRemoved = settings.isSet("default_scope",
                    "pref_camera_auto_night_enable_key");
            if (isRemoved) {
                settings.remove("default_scope",
                        "pref_camera_auto_night_enable_key");
                Log2.info(LOG2, "remove KEY_AUTO_NIGHT_ENABLE setting when app upgrade. " +
                        "lastVersion = " + lastVersion + ", currentVersion = " + currentVersion);
            }
        }

        // This is the step for version 5. It clears the stored QR-code scan preference when the
        // low-end-device flag is enabled for 1.
        if (lastVersion < UpgradeVersion.LOW_END_DEVICE_LEVEL_1_CHECK_VERSION.getVersion() &&
                FeatureFlags.getInstance().isEnabledFor("com.hmdglobal.feature.camera.ENABLE_LOW_END_DEVICE_WA", 1)) {
            final boolean isRemoved = settings.isSet("default_scope",
                    "pref_camera_qrcode_scan_key");
            if (isRemoved) {
                settings.remove("default_scope",
                        "pref_camera_qrcode_scan_key");
                Log2.info(LOG2, "remove KEY_QRCODE_SCAN setting when app upgrade. " +
                        "lastVersion = " + lastVersion + ", currentVersion = " + currentVersion);
            }
        }
    }
}
