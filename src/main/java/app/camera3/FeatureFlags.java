package app.camera3;

import android.content.pm.PackageManager;

import app.camera.util.AppContext;

/**
 * The device's camera features and switches ("com.hmdglobal.feature.camera.*",
 * "com.hmdglobal.camera.*"), read as system features of the package manager. A flag is on when
 * the device declares the feature; with a version, when it declares at least that version. The
 * several names of each query answer alike.
 */
public final class FeatureFlags {
    private static final FeatureFlags instance = new FeatureFlags();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    public static FeatureFlags get() {
        return instance;
    }

    private static PackageManager packageManager() {
        return AppContext.getInstance().getContext().getPackageManager();
    }

    public boolean isEnabled(String name) {
        return packageManager().hasSystemFeature(name);
    }

    public boolean isEnabled(String name, int version) {
        return packageManager().hasSystemFeature(name, version);
    }

    public boolean isFeatureEnabled(String name) {
        return isEnabled(name);
    }

    public boolean isFeatureEnabled(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean hasFeature(String name) {
        return isEnabled(name);
    }

    public boolean isSupported(String name) {
        return isEnabled(name);
    }

    public boolean isFeatureSupported(String name) {
        return isEnabled(name);
    }

    public boolean getBoolean(String name) {
        return isEnabled(name);
    }

    public boolean getBooleanProperty(String name) {
        return isEnabled(name);
    }

    public boolean isPropertyEnabled(String name) {
        return isEnabled(name);
    }

    public boolean isDebugEnabled(String name) {
        return isEnabled(name);
    }

    public boolean getFlag(String name) {
        return isEnabled(name);
    }

    public boolean isFlagSet(String name) {
        return isEnabled(name);
    }

    public boolean isSet(String name) {
        return isEnabled(name);
    }

    /**
     * Whether a "DISABLE_*" switch is on.
     */
    public boolean isDisabled(String name) {
        return isEnabled(name);
    }

    public boolean hasFeatureVersion(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean hasValue(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean isEnabledFor(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean isEnabledWithVersion(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean isSupportedAtLeast(String name, int version) {
        return isEnabled(name, version);
    }

    public boolean isSupportedSince(String name, int version) {
        return isEnabled(name, version);
    }

    /** Whether the HAL records super slow motion; its preview then runs through a renderer. */
    public boolean isSuperSlowMotionEnabled() {
        return isEnabled("com.hmdglobal.feature.camera.SUPER_SLOW_MOTION_IN_HAL_SUPPORTED");
    }

    /** Whether video snapshots hand the extra capture parameters to the HAL. */
    public boolean isTakePictureExtraParamEnabled() {
        return isEnabled("com.hmdglobal.feature.camera.TAKE_PICTURE_EXTRA_PARAM_SUPPORTED");
    }
}
