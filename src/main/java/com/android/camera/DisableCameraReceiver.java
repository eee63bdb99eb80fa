/*
 * Enables or disables the app's camera activities depending on whether the device reports any
 * camera. On each broadcast it counts cameras through the android.hardware.Camera API. With one or
 * more cameras, it re-enables each listed component that was explicitly disabled. With none, it
 * disables all seven listed components. The intent's content does not affect the outcome.
 */
package com.android.camera;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import logging.Log2;

public class DisableCameraReceiver extends BroadcastReceiver {
    /**
     * These are fully qualified class names. ComponentName resolves each one against the receiving
     * context's package, so they must name activities in that package.
     */
    private static final String[] cameraComponents = {"com.android.camera.CameraActivity", "com.hmdglobal.app.camera.GuideActivity", "com.android.camera.CaptureActivity", "com.android.camera.VideoCamera", "com.android.camera.SecureCameraActivity", "com.android.camera.settings.CameraSettingsActivity", "com.android.camera.cinema.CinemaSettingsActivity"};
    private static final Log2.LogTag tag = new Log2.LogTag("DisableCamRcver");

    private void disableComponent(Context context, String componentName) {
        Log2.i(tag, "disableComponent: " + componentName);
        ComponentName component = new ComponentName(context, componentName);
        // DONT_KILL_APP keeps the running process alive.
        context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableComponent(Context context, String componentName) {
        ComponentName component = new ComponentName(context, componentName);
        PackageManager pm = context.getPackageManager();
        // Only components explicitly disabled are re-enabled; ones in their default
        // or enabled state are left alone.
        if (pm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            Log2.i(tag, "enableComponent: " + componentName);
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private boolean hasCamera() {
        int cameras = Camera.getNumberOfCameras();
        Log2.i(tag, "number of camera: " + cameras);
        // Only a positive count counts as having a camera, so zero or a negative value leads to
        // disabling.
        if (cameras > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is only logged. Every broadcast, whatever its action, runs the same check.
        Log2.i(tag, "onReceive: " + (intent != null ? intent.getAction() : null));
        boolean needCameraActivity = hasCamera();
        Log2.i(tag, "needCameraActivity: " + needCameraActivity);
        if (needCameraActivity) {
            Log2.i(tag, "enable all camera activities if need.");
            // Repeated broadcasts with cameras present write nothing for components that are
            // already enabled or in their default state.
            for (String component : cameraComponents) {
                enableComponent(context, component);
            }
            return;
        }
        Log2.i(tag, "disable all camera activities");
        // Disabling is applied to all seven components unconditionally, even ones already
        // disabled.
        for (String component : cameraComponents) {
            disableComponent(context, component);
        }
    }
}
