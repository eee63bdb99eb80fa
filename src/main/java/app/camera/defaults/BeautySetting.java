package app.camera.defaults;

import app.camera2.CameraControl.CameraFacing;

/**
 * Beauty level of the back or the front camera, stored as an int under "pref_beauty_level" and
 * "pref_beauty_level_front" in the default scope. Level 0 means beauty is off; the levels run
 * from 0 to 9, the values CameraDefaults registers for both keys.
 */
public class BeautySetting {
    private static final String KEY_BACK = "pref_beauty_level";
    private static final String KEY_FRONT = "pref_beauty_level_front";
    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 9;

    public enum LevelType {
        MIN,
        MAX,
        CURRENT
    }

    private final SettingsStore settingsStore;
    /**
     * Until setFacing is called, reads and writes go to the back-camera key.
     */
    private boolean frontCamera = false;
    /**
     * While disabled, the current level reads as 0 (off) and setLevel stores nothing.
     */
    private boolean enabled = true;
    /**
     * The current level as last read or set; readLevel(CURRENT, true) reads the store again.
     */
    private int currentLevel;

    public BeautySetting(SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
        this.currentLevel = settingsStore.getInteger("default_scope", getKey(), 0);
    }

    public static boolean isBeautyOn(int level) {
        return level > 0;
    }

    public static boolean isBeautyKey(String key) {
        return KEY_BACK.equals(key) || KEY_FRONT.equals(key);
    }

    public void setFacing(CameraFacing facing) {
        this.frontCamera = (facing == CameraFacing.FRONT);
        this.currentLevel = settingsStore.getInteger("default_scope", getKey(), 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLevel(LevelType type) {
        return readLevel(type, false);
    }

    public int readLevel(LevelType type, boolean reload) {
        switch (type) {
            case MIN:
                return MIN_LEVEL;
            case MAX:
                return MAX_LEVEL;
            default:
                if (!enabled) {
                    return 0;
                }
                if (reload) {
                    currentLevel = settingsStore.getInteger("default_scope", getKey(), 0);
                }
                return currentLevel;
        }
    }

    /**
     * Levels below 0 (the AI portrait slot of the beauty bar) are stored as 0, beauty off.
     */
    public void setLevel(int level) {
        if (!enabled) {
            return;
        }
        currentLevel = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        settingsStore.set("default_scope", getKey(), currentLevel);
    }

    private String getKey() {
        return frontCamera ? KEY_FRONT : KEY_BACK;
    }
}
