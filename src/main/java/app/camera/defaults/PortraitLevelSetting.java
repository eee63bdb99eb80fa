package app.camera.defaults;

import android.content.Context;

import app.bokeh2.BokehTypes;

import com.hmdglobal.app.camera.R;

/**
 * Bokeh strength and bokeh effect of the portrait modes, stored in the default scope as
 * "pref_blur_level" and "pref_blur_effect_id", the keys the portrait capture settings read. The
 * effect is stored as its spot type value and handed out as an index into BokehTypes.getTypes().
 */
public class PortraitLevelSetting {
    private static final String KEY_LEVEL = "pref_blur_level";
    private static final String KEY_EFFECT = "pref_blur_effect_id";

    public enum LevelType {
        MIN,
        MAX,
        CURRENT
    }

    private final SettingsStore settingsStore;
    private final int minLevel;
    private final int maxLevel;
    private final int defaultLevel;

    public PortraitLevelSetting(Context context, SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
        this.minLevel = context.getResources().getInteger(R.integer.pref_blur_level_min);
        // CameraDefaults registers the levels from min up to, not including, max.
        this.maxLevel = context.getResources().getInteger(R.integer.pref_blur_level_max) - 1;
        this.defaultLevel = context.getResources().getInteger(R.integer.pref_blur_level_default);
    }

    public int getLevel(LevelType type) {
        switch (type) {
            case MIN:
                return minLevel;
            case MAX:
                return maxLevel;
            default:
                return settingsStore.getInteger("default_scope", KEY_LEVEL, defaultLevel);
        }
    }

    public void setLevel(int level) {
        settingsStore.set("default_scope", KEY_LEVEL, Math.max(minLevel, Math.min(maxLevel, level)));
    }

    /**
     * The index of the stored effect in BokehTypes.getTypes(), or 0 when the stored value is not
     * one of the effects offered.
     */
    public int getEffectIndex() {
        int[] values = BokehTypes.getSpotTypeValues();
        if (values.length == 0) {
            return 0;
        }
        int stored = settingsStore.getInteger("default_scope", KEY_EFFECT, values[0]);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == stored) {
                return i;
            }
        }
        return 0;
    }

    public void setEffectIndex(int index) {
        settingsStore.set("default_scope", KEY_EFFECT, BokehTypes.getSpotTypeValues()[index]);
    }
}
