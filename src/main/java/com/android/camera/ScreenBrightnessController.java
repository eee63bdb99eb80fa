package com.android.camera;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import app.camera3.AppHolder;
import logging.Log2;

/**
 * Applies the "aggressive brightness" setting: while a camera screen is resumed and the setting is
 * on, its window is driven at full brightness; on pause the window goes back to the system
 * brightness.
 */
public class ScreenBrightnessController {
    private static final Log2.LogTag logger = new Log2.LogTag("ScreenBrightness");
    private static ScreenBrightnessController instance;

    private WeakReference<Activity> activityRef;

    public static synchronized ScreenBrightnessController getInstance() {
        if (instance == null) {
            instance = new ScreenBrightnessController();
        }
        return instance;
    }

    /** Whether the aggressive brightness setting is on. */
    public boolean isAdaptiveBrightness() {
        return AppHolder.getInstance().getSettingsStore()
                .getBoolean("default_scope", "pref_camera_aggressive_brightness_key");
    }

    /** The window brightness used while the setting is on. */
    public float getAggressiveBrightness() {
        return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    }

    public void onResume(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (isAdaptiveBrightness()) {
            setWindowBrightness(activity, getAggressiveBrightness());
        }
    }

    public void onPause() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        activityRef = null;
        if (activity != null) {
            setWindowBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }

    private static void setWindowBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = brightness;
        window.setAttributes(layout);
        Log2.i(logger, "window brightness: " + brightness);
    }
}
