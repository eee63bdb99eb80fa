/*
 * Wraps the platform BoostFramework class through reflection to request CPU performance locks. The
 * constructor looks up the class, its methods and an instance. If any step throws, supported stays
 * false and acquireCpuLock does nothing. getInstance hands out one lazily created instance.
 */
package app.camera.util;

import logging.Log2;

import java.lang.reflect.Method;

public class BoostUtil {
    private static final Log2.LogTag LOG = new Log2.LogTag("BoostUtil");

    private Object boostFramework;
    private Method acquireMethod;
    private Method releaseMethod;

    private boolean supported = false;

    public BoostUtil() {
        try {
            Class<?> boostClass = Class.forName("android.util.BoostFramework");
            acquireMethod = boostClass.getDeclaredMethod("perfLockAcquire", int.class, int[].class);
            releaseMethod = boostClass.getDeclaredMethod("perfLockRelease");
            boostFramework = boostClass.getConstructor().newInstance();
            // Set only after every lookup and the constructor call succeed.
            supported = true;
            Log2.debug(LOG, "BoostFramework supported.");
        } catch (Exception ex) {
            supported = false;
            Log2.error(LOG, ex.toString());
        }
    }

    public static BoostUtil getInstance() {
        if (SingletonHolder.get() == null) {
            SingletonHolder.set(new BoostUtil());
        }
        return SingletonHolder.get();
    }

    public void acquireCpuLock(int durationMs) {
        if (!supported) {
            return;
        }

        // Calls are serialized on the framework object. Reflection errors are logged and
        // swallowed, so callers get no failure signal.
        synchronized (boostFramework) {
            try {
                Log2.debug(LOG, String.format("acquireCpuLock for %dms.", durationMs));
                // durationMs is passed as the first argument together with a constant parameter
                // array.
                acquireMethod.invoke(boostFramework, durationMs, new int[]{0x20f, 0x1f0f});
                Log2.debug(LOG, "acquireCpuLock OK");
            } catch (Exception ex) {
                Log2.error(LOG, ex.toString());
            }
        }
    }

    private static class SingletonHolder {
        private static BoostUtil instance;

        static BoostUtil get() {
            return instance;
        }

        static void set(BoostUtil util) {
            instance = util;
        }
    }
}
