package app.camera.defaults;

import android.content.Context;

import app.camera3.FeatureFlags;

import com.hmdglobal.app.camera.R;

/**
 * Recording speed of the hyperlapse modes, kept in "pref_hyperlapse_video_speed". Its offsets
 * count in the speed list CameraDefaults registers (the div list only when div hyperlapse is
 * supported and plain hyperlapse is not), so the icons follow the same choice.
 */
public class HyperlapseSpeedModel extends SpeedHelper {
    public HyperlapseSpeedModel(Context context, SettingsStore settingsStore) {
        super(context, settingsStore, "pref_hyperlapse_video_speed",
                FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.HYPERLAPSE_MODE_SUPPORTED")
                        || !FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.HYPERLAPSE_DIV_MODE_SUPPORTED")
                        ? R.array.hyperlapse_speed_icons : R.array.div_hyperlapse_speed_icons);
    }
}
