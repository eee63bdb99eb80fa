/*
 * Holds one lazily created instance over the context that AppContext holds, and hands out system
 * services from it. Each getter asks that context again on every call and casts the result to its
 * manager type.
 */
package app.camera.util;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Vibrator;

/**
 * The system services the camera uses, taken from the application context set in AppContext.
 */
public class CameraEnvironment {
    /**
     * Null until the first getInstance call.
     */
    private static CameraEnvironment instance;

    private final Context context;

    private CameraEnvironment(Context context) {
        this.context = context;
    }

    /**
     * Throws, as AppContext does, until AppContext.init has run.
     */
    public static synchronized CameraEnvironment getInstance() {
        // The check and the creation run under the class lock, so concurrent first callers share
        // one instance; the context is read only once, on that first call.
        if (instance == null) {
            instance = new CameraEnvironment(AppContext.getInstance().getContext());
        }
        return instance;
    }

    public SensorManager getSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public DisplayManager getDisplayManager() {
        return (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Vibrator getVibrator() {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public CameraManager getCameraManager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
