/*
 * Ties battery and low-power state from a PowerStateManager to the capture module's flash
 * controls. On entering low power it dims the back flash, torch and flash-mode buttons and resets
 * both flash-mode preferences to their defaults. On leaving low power it enables those buttons
 * again, unless the overheating preference is set. A toast about flash being disabled appears at
 * most once per low-power period, and only while flash is on. The module is held weakly, so
 * callbacks do nothing once it is gone.
 */
package com.android.camera;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import java.lang.ref.WeakReference;

import app.camera3.CameraContext;

import common.Releasable;

public class OverheatLock {
    /**
     * A weak reference does not keep the module reachable.
     */
    private WeakReference<CaptureModule> moduleRef;
    private PowerStateManager sensorController;
    /**
     * The dim Releasables returned by dimButton are kept so that closeDims can close them later.
     */
    private Releasable torchState;
    private Releasable flashModeState;
    private Releasable flashBackState;
    /**
     * Static, so its value is shared by all instances; it is reset only on leaving low power while
     * not overheating.
     */
    private static boolean toastShown;
    private PowerStateManager.PowerStateListener powerListener = new PowerStateManager.PowerStateListener() {
        @Override
        public void onLowPowerChanged(boolean enabled) {
            if (moduleRef != null && moduleRef.get() != null) {
                CaptureModule module = moduleRef.get();
                CameraContext context = module.cameraContext;
                // The Releasable returned by each dimButton call is kept, so leaving low power can
                // close it; dims left from an earlier low state are closed before dimming again.
                closeDims();
                if (enabled) {
                    flashBackState = context.getButtonManager().dimButton(ButtonManager.ButtonItem.FLASH_BACK);
                    torchState = context.getButtonManager().dimButton(ButtonManager.ButtonItem.TORCH);
                    flashModeState = context.getButtonManager().dimButton(CinemaModule.FLASH_MODE_KEY);
                    // Resets both the back photo and the video flash-mode preferences in
                    // default_scope.
                    context.getSettingsManager().setToDefault("default_scope", "pref_camera_flashmode_back_key");
                    context.getSettingsManager().setToDefault("default_scope", "pref_camera_video_flashmode_key");
                } else {
                    // While the overheating preference is set, the torch controller's overheat dims
                    // keep the buttons disabled, and toastShown stays unchanged.
                    boolean overheat = context.getSettingsManager().getBoolean("default_scope", "pref_is_overheating_key", false);
                    if (overheat) {
                        return;
                    }
                    context.getButtonManager().enableButton(ButtonManager.ButtonItem.FLASH_BACK);
                    context.getButtonManager().enableButton(ButtonManager.ButtonItem.TORCH);
                    context.getButtonManager().enableButton(CinemaModule.FLASH_MODE_KEY);
                    toastShown = false;
                }
            }
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            // Battery level changes are passed on to the module while it is still reachable.
            if (moduleRef != null) {
                CaptureModule module = moduleRef.get();
                if (module != null) {
                    module.updateBatteryLevel(level);
                }
            }
        }

        @Override
        public void onEnterLowPower() {
            CaptureModule module = moduleRef != null ? moduleRef.get() : null;
            // The toast requires the module, its flash controller and flash mode to be on;
            // toastShown then blocks repeats until low power ends.
            if (!toastShown && module != null && module.flashController != null
                    && module.isFlashModeOn()) {
                showFlashDisabledToast();
                toastShown = true;
            }
        }
    };

    /**
     * Closes each non-null dim and then nulls all three, so a second call closes nothing.
     */
    private void closeDims() {
        for (Releasable dim : new Releasable[] {flashBackState, torchState, flashModeState}) {
            if (dim != null) {
                dim.close();
            }
        }
        flashBackState = torchState = flashModeState = null;
    }

    /**
     * Registers the listener; startMonitoring is called only from startSensor.
     */
    public OverheatLock(CaptureModule module, CameraActivity activity) {
        moduleRef = new WeakReference<>(module);
        sensorController = new PowerStateManager(activity);
        sensorController.addListener(powerListener);
    }

    public static void showFlashDisabledToast() {
        ToastHelper.showForDuration(R.string.flash_disabled_toast, ToastHelper.ToastPosition.TOP, 3);
    }

    /**
     * Returns the manager's battery level, or 0 after releaseSensor.
     */
    public int getOrientation() {
        if (sensorController != null) {
            return sensorController.getBatteryLevel();
        }
        return 0;
    }

    /**
     * True when the power state is low; false after releaseSensor.
     */
    public boolean isSensorActive() {
        if (sensorController != null) {
            return sensorController.isPowerStateLow();
        }
        return false;
    }

    public void startSensor() {
        if (sensorController != null) {
            sensorController.startMonitoring();
        }
    }

    /**
     * Removes all listeners and drops the manager, so every later call on this object does
     * nothing.
     */
    public void releaseSensor() {
        if (sensorController != null) {
            sensorController.removeAllListeners();
            sensorController = null;
        }
    }

    public void stopSensor() {
        if (sensorController != null) {
            sensorController.stopMonitoring();
        }
    }
}
