package app.camera.util;

import java.lang.reflect.Method;

import logging.Log2;

/**
 * Reads Android system properties (android.os.SystemProperties, which apps reach by reflection).
 */
public final class SystemPropertiesUtil {
    private static final Log2.LogTag TAG = new Log2.LogTag("SystemPropertiesUtil");

    private SystemPropertiesUtil() {
    }

    /** The property's value, or def when it is not set or cannot be read. */
    public static String get(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log2.w(TAG, "cannot read " + key + ": " + e);
            return def;
        }
    }
}
