/*
 * Uses one LowEndDevicePolicy against an activity whose ActivityManager reports 2 GiB of total
 * memory. The check runs before and again after the feature is declared on the application.
 */
package app.camera.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.HostFeatures;

/** The memory check runs only on a device that declares the memory-check feature. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LowEndDevicePolicyTest {

    @Test
    public void lowMemoryCountsOnlyWithTheFeatureDeclared() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // 2 * 1024 * 1024 * 1024 = 2,147,483,648 bytes, which is over Integer.MAX_VALUE; the 2L
        // keeps the product in long arithmetic.
        memInfo.totalMem = 2L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memInfo);

        LowEndDevicePolicy policy = new LowEndDevicePolicy();
        // With no feature declared, the check leaves the device not low-end whatever the memory
        // figure.
        policy.checkMemory(activity);
        assertFalse(policy.isLowEndDevice());

        HostFeatures.declare(app, "com.hmdglobal.feature.camera.ENABLE_MEMORY_CHECK");
        // The same policy and the same 2 GiB now count as low-end, because the feature has been
        // declared.
        policy.checkMemory(activity);
        assertTrue(policy.isLowEndDevice());
    }
}
