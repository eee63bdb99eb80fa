/*
 * Reads and writes the on/off state of the super portrait option, stored as an integer (1 on, 0
 * off) under separate keys for front and back cameras, and reports whether the feature flag
 * supports it. The instance methods use the front key only after setFrontCamera has been given
 * FRONT; until then they use the back key.
 */
package app.camera.defaults;

import app.camera2.CameraControl.CameraFacing;
import app.camera3.FeatureFlags;

public class SuperPortraitSettings {
    private SettingsStore preferences;
    private boolean frontCamera = false;
    /**
     * An in-memory flag separate from the stored option; nothing here persists it.
     */
    private boolean enabled = true;

    public SuperPortraitSettings(SettingsStore preferences) {
        this.preferences = preferences;
    }

    public static boolean isSuperPortraitOn(SettingsStore settingsStore, boolean isFrontCamera) {
        // A missing value reads as 0, so the option stays off until something is saved.
        return settingsStore.getInteger("default_scope",
                isFrontCamera ? "pref_ai_super_portrait_front" : "pref_ai_super_portrait",
                0) == 1;
    }

    public static boolean isSupported() {
        return FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED");
    }

    public static boolean isSupportedWithVersion() {
        return FeatureFlags.getInstance().isEnabledWithVersion("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED",
                1002);
    }

    public boolean isSuperPortraitEnabled() {
        return isSuperPortraitOn(preferences, this.frontCamera);
    }

    /**
     * A choice of -1 stores 1 (on); any other value, including 0, stores 0.
     */
    public void saveSuperPortrait(int beautyChoice) {
        if (beautyChoice == -1) {
            preferences.set("default_scope",
                    this.frontCamera ? "pref_ai_super_portrait_front" : "pref_ai_super_portrait",
                    1);
        } else {
            preferences.set("default_scope",
                    this.frontCamera ? "pref_ai_super_portrait_front" : "pref_ai_super_portrait",
                    0);
        }
    }

    public void setFrontCamera(CameraFacing facing) {
        this.frontCamera = (facing == CameraFacing.FRONT);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
