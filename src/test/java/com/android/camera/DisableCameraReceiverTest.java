/*
 * Sends the boot broadcast twice to check that the receiver disables the camera's activities when
 * the phone reports no camera, and enables CaptureActivity again once one is reported.
 * Robolectric's ShadowCamera supplies the camera list. It is empty for the first broadcast and
 * holds one back camera for the second. The main looper is idled after each broadcast so the
 * receiver has run before the package manager's settings are read.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DisableCameraReceiverTest {

    @Test
    public void bootWithoutCameraHidesTheCameraActivitiesAndACameraBringsThemBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName capture = new ComponentName(app, "com.android.camera.CaptureActivity");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's own private static list of component names is read by reflection, so the
        // check covers every name in that list. Each name is also the failure message of its
        // assertion.
        for (String name : ReflectionHelpers.<String[]>getStaticField(DisableCameraReceiver.class, "cameraComponents")) {
            ComponentName component = new ComponentName(app, name);
            // A phone's package manager knows only the components the manifest declares.
            pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            assertEquals(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera id 0 makes the shadow report exactly one camera, facing back, when
        // the second broadcast arrives.
        ShadowCamera.addCameraInfo(0, info);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(capture));
    }
}
