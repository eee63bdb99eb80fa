package settings;

import java.lang.ref.WeakReference;

import com.android.camera.CameraActivity;

import logging.Log2;

/**
 * A capture module's link to its activity for work that must end when the camera is switched or
 * the module pauses (stop) and when the module is destroyed (close). It keeps the activity only
 * weakly, so a destroyed activity is not held.
 */
public class CameraProxy {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraProxy");
    private WeakReference<CameraActivity> activity;

    public CameraProxy(CameraActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void stop() {
        Log2.d(TAG, "stop: " + activity.get());
    }

    public void close() {
        Log2.d(TAG, "close: " + activity.get());
        activity.clear();
    }
}
