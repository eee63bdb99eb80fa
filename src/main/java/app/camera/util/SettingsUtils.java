/*
 * Every method ignores the resolver and returns a fixed value: empty strings for name and value,
 * -1 for status, code and flag, and 20 for the default setting.
 */
package app.camera.util;

import android.content.ContentResolver;

public class SettingsUtils {
    public static String getSettingName(ContentResolver resolver) {
        return "";
    }

    public static String getSettingValue(ContentResolver resolver) {
        return "";
    }

    public static int getSettingStatus(ContentResolver resolver) {
        return -1;
    }

    public static int getSettingCode(ContentResolver resolver) {
        return -1;
    }

    public static int getDefaultSetting(ContentResolver resolver) {
        return 20;
    }

    public static int getSettingFlag(ContentResolver resolver) {
        return -1;
    }
}
