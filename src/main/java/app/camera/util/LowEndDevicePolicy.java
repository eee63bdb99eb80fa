/*
 * Holds a process-wide flag that marks a device as low-end by total RAM. getInstance lazily
 * creates the single shared object under a lock. checkMemory must run with the memory-check
 * feature flag on before isLowEndDevice can return true.
 */
package app.camera.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.camera3.FeatureFlags;
import logging.Log2;

import java.util.concurrent.Semaphore;

public class LowEndDevicePolicy {
    private static final Log2.LogTag logger = new Log2.LogTag("LowEndDevicePolicy");
    public static LowEndDevicePolicy instance;
    public static final Semaphore semaphore = new Semaphore(1, true);
    private static final Object lock = new Object();

    private long totalMemory = 0;
    private boolean lowEndDevice = false;

    public static LowEndDevicePolicy getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new LowEndDevicePolicy();
            }
        }
        return instance;
    }

    /**
     * With the flag off nothing changes, so the result stays false or keeps the outcome of an
     * earlier check.
     */
    public void checkMemory(Activity activity) {
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_MEMORY_CHECK")) {
            ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // totalMem is in bytes, so a 3 GiB device reads as low-end and a 6 GiB one does not.
            totalMemory = memInfo.totalMem;
            // Less than 4 GiB of RAM counts as a low-end device
            lowEndDevice = totalMemory < 4294967296L;
            Log2.info(logger, "do memory check : " + lowEndDevice);
        }
    }

    public boolean isLowEndDevice() {
        return lowEndDevice;
    }
}
