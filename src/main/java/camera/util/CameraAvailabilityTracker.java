/*
 * Process-wide singleton that registers a camera2 availability callback on its own handler thread.
 * Availability events are only logged. Runnables queued with addPendingRunnable run once, on that
 * handler thread, the next time camera access priorities change, and are then discarded. finalize
 * unregisters the callback, quits the looper and empties the queue.
 */
package camera.util;

import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.camera.util.CameraEnvironment;

import logging.Log2;

import java.util.HashSet;
import java.util.Set;

public class CameraAvailabilityTracker {
    private static final Log2.LogTag TAG = new Log2.LogTag("CamAvlbTrckr");
    private CameraManager cameraManager;
    private Handler handler;
    private CameraAvailabilityCallback availabilityCallback;
    /**
     * The set is used as its own lock, because it is touched from caller threads and from the
     * handler thread.
     */
    private final Set<Runnable> pendingRunnables;
    /**
     * This is true only after registration succeeds, so finalize unregisters only a callback that
     * was actually registered.
     */
    private boolean callbackRegistered = false;

    private class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
        public CameraAvailabilityCallback() {
            Log2.info(TAG, "CameraAvailabilityCallback init");
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            Log2.info(TAG, "onCameraAvailable: " + cameraId);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            Log2.info(TAG, "onCameraUnavailable: " + cameraId);

        }

        @Override
        public void onCameraAccessPrioritiesChanged() {
            Log2.info(TAG, "onCameraAccessPrioritiesChanged");
            // The set is copied and cleared under the lock, and the runnables run outside it. A
            // runnable that re-adds itself is therefore held for the next priority change instead
            // of running again in this loop. Being a HashSet, the copy runs each distinct runnable
            // once, in no fixed order.
            Set<Runnable> runnables;
            // Make a copy of pendingRunnables, and clear.
            synchronized (pendingRunnables) {
                runnables = new HashSet<>(pendingRunnables);
                pendingRunnables.clear();
            }
            // Call run() of pending Runnables.
            for (Runnable runnable : runnables) {
                Log2.info(TAG, "onCameraAccessPrioritiesChanged: runnable.run E");
                // An exception thrown here ends the loop, and the remaining copied runnables are
                // lost because the queue was already cleared.
                runnable.run();
                Log2.info(TAG, "onCameraAccessPrioritiesChanged: runnable.run X");
            }
        }

        @Override
        public void onPhysicalCameraAvailable(String cameraId, String physicalCameraId) {
            Log2.info(TAG, "onPhysicalCameraAvailable: cameraId = " + cameraId + ", physicalCameraId = " + physicalCameraId);
        }

        @Override
        public void onPhysicalCameraUnavailable(String cameraId, String physicalCameraId) {
            Log2.info(TAG, "onPhysicalCameraUnavailable: cameraId = " + cameraId + ", physicalCameraId = " + physicalCameraId);
        }

    }

    CameraAvailabilityTracker() {
        // The thread is started before getLooper is called; getLooper blocks until the looper
        // exists.
        HandlerThread cameraAvailabilityHandlerThread = new HandlerThread("CameraAvailabilityHandler");
        cameraAvailabilityHandlerThread.start();
        handler = new Handler(cameraAvailabilityHandlerThread.getLooper());
        availabilityCallback = new CameraAvailabilityCallback();
        // If the manager is null or throws IllegalStateException, no callback is registered and
        // queued runnables never run.
        try {
            cameraManager = CameraEnvironment.getInstance().getCameraManager();
            if (cameraManager != null) {
                cameraManager.registerAvailabilityCallback(availabilityCallback, handler);
                callbackRegistered = true;
            } else {
                Log2.error(TAG, "camera2.CameraManager is not available.");
            }
        } catch (IllegalStateException e) {
            Log2.error(TAG, "camera2.CameraManager is not available: e = " + e);
        }
        pendingRunnables = new HashSet<>();
    }

    public static CameraAvailabilityTracker getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization makes
        // that creation happen once across threads.
        return SingletonHolder.INSTANCE;
    }

    public void addPendingRunnable(Runnable runnable) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(runnable);
        }
    }

    /**
     * Queued runnables are dropped here without being run.
     */
    public void clearPendingRunnables() {
        synchronized (pendingRunnables) {
            pendingRunnables.clear();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log2.info(TAG, "finalize E");
        // The finally block clears the manager and callback references even when unregistering
        // throws, and the looper is quit afterwards with quitSafely, which lets already-due
        // messages finish.
        try {
            if (cameraManager != null) {
                if (callbackRegistered) {
                    cameraManager.unregisterAvailabilityCallback(availabilityCallback);
                    callbackRegistered = false;
                }
            } else {
                Log2.error(TAG, "camera2.CameraManager is not available.");
            }
        } catch (IllegalStateException e) {
            Log2.error(TAG, "camera2.CameraManager is not available: e = " + e);
        } finally {
            cameraManager = null;
            availabilityCallback = null;
        }
        if (handler != null) {
            handler.getLooper().quitSafely();
            handler = null;
        }
        synchronized (pendingRunnables) {
            pendingRunnables.clear();
        }
        super.finalize();
        Log2.info(TAG, "finalize X");
    }

    private static class SingletonHolder {
        public static final CameraAvailabilityTracker INSTANCE = new CameraAvailabilityTracker();
    }
}
