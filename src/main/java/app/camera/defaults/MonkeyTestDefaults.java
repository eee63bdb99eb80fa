package app.camera.defaults;

import android.app.ActivityManager;

import app.camera2.CameraControl;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Returns default camera setting values for monkey runs.
 */

public class MonkeyTestDefaults {

    /**
     * Log tag for override lookups during monkey runs.
     */
    private static final LogTag logTag = new LogTag("MonkeyDefaultsStore");

    /**
     * Evaluated once when the class loads; later changes to the monkey state are not seen.
     */
    private static boolean monkeyTest = isMonkeyTest();

    /**
     * Override for setting default camera setting value for monkey run.
     * @param scope the scope of the value; unused.
     * @param key Key of the SharedPreferences item
     * @param defaultValue unused.
     * @return the override value, or null if there is none or this is not a monkey run.
     */
    public static String getMonkeyOverride(String scope, String key, String defaultValue) {
        // Outside a monkey run, every key gets null.
        if (!monkeyTest)
            return null;

        String monkeyTestValue = null;

        // Only the pro exposure time key has an override; every other key returns null.
        switch (key) {
            case "pref_manual_pro_exposure_time_key":
                monkeyTestValue = CameraControl.PhotoRequest.IsoMode.AUTO.getValue();
                break;
            default:
                break;
        }

        // Every lookup during a monkey run is logged, including keys with no override.
        Log2.debug(logTag, "getString for monkey test key:" + key + " value:" + monkeyTestValue);
        return monkeyTestValue;
    }

    public static boolean isMonkeyTest() {
        return ActivityManager.isUserAMonkey();
    }
}
