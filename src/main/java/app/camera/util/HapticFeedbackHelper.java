/*
 * Gives haptic feedback for the camera UI through one shared instance. init creates it on the
 * first call and binds the haptic preference; later calls only replace the weakly held activity,
 * and getInstance throws until init has run. vibrate asks shouldVibrate, which requires a live
 * activity whose current module is a CaptureModule or DualSightModule2 with no burst running, and
 * the preference on. It then plays a one-shot vibration whose length comes from an integer
 * resource.
 */
package app.camera.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.android.camera.AbstractCameraMode;
import com.android.camera.CameraActivity;
import com.android.camera.CaptureModule;
import com.android.camera.DualSightModule2;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.PreferenceValue;
import app.camera.defaults.SettingsStore;
import app.camera3.AppHolder;
import logging.Log2;
import observable.Setting;

import java.lang.ref.WeakReference;

public class HapticFeedbackHelper {
    /**
     * Held weakly so this long-lived instance does not keep a finished activity alive; a cleared
     * reference disables vibration.
     */
    private WeakReference<CameraActivity> activityRef;

    private static final Log2.LogTag LOG = new Log2.LogTag("HapticFbHelper");

    /**
     * Bound only by init's first call; while it is null the preference reads as off.
     */
    Setting<String> hapticPref;

    // getting preference of haptic feedback
    private boolean isPreferenceEnabled() {
        boolean enabled = false;
        if (hapticPref != null) {
            enabled = SettingsStore.toBoolean(hapticPref.get());
        }
        return enabled;
    }

    // Vibrates only when the preference is on and the current capture module
    // has no burst running.
    private boolean shouldVibrate() {
        AbstractCameraMode cameraMode = null;
        if (activityRef != null && activityRef.get() != null) {
            cameraMode = activityRef.get().getCurrentModule();
        }
        // Starts true, but every path except an active, non-bursting CaptureModule or
        // DualSightModule2 with the preference on sets it to false.
        boolean vibrate = true;
        if (cameraMode != null) {
            if (!isPreferenceEnabled()) {
                vibrate = false;
            } else if (cameraMode instanceof CaptureModule) {
                if (((CaptureModule) cameraMode).isBurstRunning()) {
                    vibrate = false;
                }
            } else if (cameraMode instanceof DualSightModule2) {
                if (((DualSightModule2) cameraMode).isBurstRunning()) {
                    vibrate = false;
                }
            } else {
                vibrate = false;
            }
        } else {
            vibrate = false;
        }
        return vibrate;
    }

    private static HapticFeedbackHelper instance;

    public HapticFeedbackHelper(CameraActivity activity) {
        setActivity(activity);
    }

    public static void init(CameraActivity activity) {
        // Only the first call reads the settings store, and the preference binding is never
        // replaced afterwards.
        if (instance == null) {
            instance = new HapticFeedbackHelper(activity);
            final SettingsStore settings = AppHolder.getInstance().getSettingsStore();
            instance.hapticPref = PreferenceValue.ofString(settings,
                    "default_scope", "pref_camera_hapticfeedback_key");
        } else {
            instance.setActivity(activity);
        }
    }

    public static HapticFeedbackHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("HapticFeedbackHelper was not initialized.");
        }
        return instance;
    }

    public void setActivity(CameraActivity activity) {
        activityRef = new WeakReference<>(activity);
    }
    /**
     * Make phone vibrate for a time.
     */
    public void vibrate() {
        boolean vibrate = shouldVibrate();
        if (vibrate) {
            VibrationEffect vibrationEffect;
            CameraEnvironment cameraEnvironment = CameraEnvironment.getInstance();
            Vibrator vibrator = cameraEnvironment.getVibrator();
            AppContext appContext = AppContext.getInstance();
            // The duration resource is read through the AppContext context rather than through the
            // activity.
            Context context = appContext.getContext();
            int duration = context.getResources().getInteger(R.integer.haptic_feedback_vibrate_duration);
            vibrationEffect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
    }
}
