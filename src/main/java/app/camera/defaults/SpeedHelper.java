package app.camera.defaults;

import android.content.Context;
import android.content.res.TypedArray;

import app.camera2.CameraControl.SlowMotionSpeed;

import com.hmdglobal.app.camera.R;

/**
 * Recording speed of the time-lapse mode, kept in "pref_div_timelapse_video_speed" (default scope)
 * as one of the values CameraDefaults registers for it. The speed bar works with the offset of
 * that value among the registered ones. The 1x and half-speed buttons store those speeds without
 * moving the offset, so the bar's speed can be set again from it.
 */
public class SpeedHelper {
    private static final String SCOPE = "default_scope";

    public enum Key {
        CURRENT_OFFSET
    }

    private final Context context;
    private final SettingsStore settingsStore;
    private final String prefKey;
    private final int iconsRes;
    /**
     * Offset of the bar's speed; starts at the stored value's offset (0 when it is not a
     * registered one).
     */
    private int offset;

    public SpeedHelper(Context context, SettingsStore settingsStore) {
        this(context, settingsStore, "pref_div_timelapse_video_speed", R.array.div_timelapse_speed_icons);
    }

    protected SpeedHelper(Context context, SettingsStore settingsStore, String prefKey, int iconsRes) {
        this.context = context;
        this.settingsStore = settingsStore;
        this.prefKey = prefKey;
        this.iconsRes = iconsRes;
        this.offset = Math.max(settingsStore.getIndexOfCurrentValue(SCOPE, prefKey), 0);
    }

    public int getValue(Key key) {
        return offset;
    }

    /**
     * Stores the speed at the given offset of the registered values.
     */
    public void setLevel(int level) {
        offset = level;
        settingsStore.setValueByIndex(SCOPE, prefKey, level);
    }

    public void applySpeed1x() {
        settingsStore.set(SCOPE, prefKey, SlowMotionSpeed.SPEED_1X.getLabel());
    }

    public void applySpeedHalf() {
        settingsStore.set(SCOPE, prefKey, SlowMotionSpeed.SPEED_HALF.getLabel());
    }

    public SlowMotionSpeed getSpeed() {
        return SlowMotionSpeed.fromLabel(settingsStore.getString(SCOPE, prefKey));
    }

    /**
     * Icon of the bar's speed, from the mode's speed icon array.
     */
    public int getIndicatorIcon() {
        TypedArray icons = context.getResources().obtainTypedArray(iconsRes);
        try {
            return icons.getResourceId(offset, 0);
        } finally {
            icons.recycle();
        }
    }
}
