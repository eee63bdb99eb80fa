/*
 * Holds one open at a time per request: open() closes the camera handed to
 * setPendingToCloseCamera, then start() either reuses a device from openDevices or calls
 * openCamera with a DeviceCallback, and both paths end in attach(), which builds the camera and
 * makes it the active one. Failed opens go through retry(), which reposts start() on the request's
 * handler. Every piece of shared state (open devices, cached characteristics, active and pending
 * cameras, retry flags) is guarded by one lock, while device and listener callbacks run outside it
 * on the request's handler.
 */
package app.camera3;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.android.camera.FatalErrorHandler;

import java.util.HashMap;
import java.util.Map;

import app.camera.factory.OneCamCreator;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.capture.SensorInfo;
import async.Scheduler;
import camera.burst.CaptureCallbacksHolder;
import camera.capture.CaptureModeSelector;
import camera.capture.CaptureModeSelectorFactory;
import camera.util.CameraId;
import logging.Log2;
import state.CameraState;

/**
 * Opens camera devices through the CameraManager and builds the module's camera on them with
 * OneCamCreator. The device stays open after a module closes its camera, so the next open of the
 * same camera reuses it, until it is closed outright (closeActiveCameraDevice) or an error or a
 * disconnect asks for a close once. An open refused because the camera is in use is retried a few
 * times while the retry window of that open lasts.
 *
 * Each open ends in exactly one of the listener's attachTo (opened), onConverged (disabled),
 * onStarting (closed before it opened) or onStopped (failure); onStarted (disconnected, or an
 * error of the open device) may follow an attachTo.
 */
public class CameraOpenerImpl implements CameraOpener {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraOpener");
    /**
     * retry() refuses once attempt reaches this value, so a request gets at most three retries,
     * four openCamera calls in all.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 300L;

    private final CameraManager cameraManager;
    private final CaptureModeSelector captureModeSelector;
    private final Object lock = new Object();
    /**
     * Devices that reached onOpened and were not closed since, keyed by id string; start() reuses
     * them.
     */
    private final Map<String, CameraDevice> openDevices = new HashMap<>();
    /**
     * Filled on first use by getCharacteristics and emptied by refresh().
     */
    private final Map<String, CameraCharacteristics> characteristics = new HashMap<>();
    private CameraControl activeCamera;
    /**
     * Closed at the start of the next open, or when another camera replaces it here.
     */
    private CameraControl pendingToClose;
    /**
     * Set by forget() after a disconnect or error; cleared when start() finds an open device for
     * the requested id and closes it, or by closeActiveCameraDevice.
     */
    private boolean closeOnceRequired;
    private boolean retryAllowed;
    private Handler retryHandler;
    private Runnable pendingRetry;
    /**
     * Bumped by stopRetry; a posted retry that captured an older value returns without opening.
     */
    private int retryGeneration;

    public CameraOpenerImpl(Context context) {
        cameraManager = context.getSystemService(CameraManager.class);
        captureModeSelector = CaptureModeSelectorFactory.create(context.getContentResolver());
    }

    /** What one open is to build once its device is there. */
    private static final class OpenRequest {
        final String id;
        final OneCameraCaptureSetting setting;
        final Handler handler;
        final Scheduler scheduler;
        final SensorInfo sensorInfo;
        final CaptureCallbacksHolder callbacks;
        final CameraControl.StateListener listener;
        /**
         * Starts at 0; only retry() raises it.
         */
        int attempt;

        OpenRequest(String id, OneCameraCaptureSetting setting, Handler handler, Scheduler scheduler,
                    SensorInfo sensorInfo, CaptureCallbacksHolder callbacks, CameraControl.StateListener listener) {
            this.id = id;
            this.setting = setting;
            this.handler = handler;
            this.scheduler = scheduler;
            this.sensorInfo = sensorInfo;
            this.callbacks = callbacks;
            this.listener = listener;
        }
    }

    @Override
    public void open(CameraId cameraId, OneCameraCaptureSetting setting, Handler handler, Scheduler scheduler,
                     SensorInfo sensorInfo, CaptureCallbacksHolder callbacks, CameraControl.StateListener listener,
                     FatalErrorHandler errorHandler) {
        synchronized (lock) {
            // Each open reopens the retry window and closes the previous module's pending camera
            // before the new device is requested.
            retryAllowed = true;
            closePendingCamera();
        }
        start(new OpenRequest(cameraId.getIdString(), setting, handler, scheduler, sensorInfo, callbacks, listener));
    }

    @Override
    public void open(CameraState[] cameraStates, Handler handler, Scheduler scheduler, CaptureCallbacksHolder callbacks,
                     FatalErrorHandler errorHandler) {
        synchronized (lock) {
            retryAllowed = true;
            closePendingCamera();
        }
        for (CameraState state : cameraStates) {
            // Slots missing a state, id or callback are skipped and hear nothing.
            if (state == null || state.cameraId == null || state.openCallback == null) {
                continue;
            }
            start(new OpenRequest(state.cameraId.getIdString(), state.captureSetting, handler, scheduler,
                    state.rotationCalculator, callbacks, state.openCallback));
        }
    }

    /** Reuses the open device of the camera, or opens it. */
    private void start(final OpenRequest request) {
        final CameraDevice device;
        synchronized (lock) {
            CameraDevice open = openDevices.get(request.id);
            if (open != null && closeOnceRequired) {
                Log2.i(TAG, "close device " + request.id + " once before reopening");
                open.close();
                openDevices.remove(request.id);
                closeOnceRequired = false;
                open = null;
            }
            device = open;
        }
        if (device != null) {
            Log2.i(TAG, "reuse device " + request.id);
            // Posted rather than called, so the listener hears attachTo on the request's handler,
            // as it would after a fresh openCamera.
            request.handler.post(() -> attach(device, request));
            return;
        }
        try {
            Log2.i(TAG, "open device " + request.id + ", attempt " + request.attempt);
            cameraManager.openCamera(request.id, new DeviceCallback(request), request.handler);
        } catch (CameraAccessException e) {
            Log2.e(TAG, "openCamera failed: " + e);
            // A disabled camera is not retried; other access failures retry and report onStopped
            // only when no retry is left.
            if (e.getReason() == CameraAccessException.CAMERA_DISABLED) {
                request.listener.onConverged();
            } else if (!retry(request)) {
                request.listener.onStopped();
            }
        } catch (SecurityException e) {
            Log2.e(TAG, "openCamera refused: " + e);
            request.listener.onConverged();
        } catch (IllegalArgumentException e) {
            Log2.e(TAG, "openCamera of an unknown camera: " + e);
            request.listener.onStopped();
        }
    }

    /** Builds the module's camera on the device and hands it to the listener. */
    private void attach(CameraDevice device, OpenRequest request) {
        CameraControl camera;
        // Any failure here, including a CameraAccessException from reading the characteristics,
        // ends the open with onStopped.
        try {
            camera = OneCamCreator.createOneCamera(device, getCharacteristics(request.id), captureModeSelector,
                    request.setting, request.scheduler, request.sensorInfo, request.callbacks);
        } catch (Exception e) {
            Log2.e(TAG, "Could not create the camera of device " + request.id, e);
            request.listener.onStopped();
            return;
        }
        synchronized (lock) {
            // Set before attachTo so getActiveCamera already returns the new camera inside the
            // listener.
            activeCamera = camera;
        }
        request.listener.attachTo(camera);
    }

    private CameraCharacteristics getCharacteristics(String id) throws CameraAccessException {
        synchronized (lock) {
            CameraCharacteristics known = characteristics.get(id);
            if (known != null) {
                return known;
            }
        }
        // Queried outside the lock; two concurrent misses may both query, and the later put
        // overwrites the earlier.
        CameraCharacteristics read = cameraManager.getCameraCharacteristics(id);
        synchronized (lock) {
            characteristics.put(id, read);
        }
        return read;
    }

    /** Schedules the open again while the retry window lasts; false when no retry is left. */
    private boolean retry(final OpenRequest request) {
        synchronized (lock) {
            if (!retryAllowed || request.attempt >= MAX_RETRIES) {
                return false;
            }
            request.attempt++;
            retryHandler = request.handler;
            final int generation = retryGeneration;
            // The check is repeated when the retry runs, since the window may have closed during
            // the delay.
            pendingRetry = () -> {
                synchronized (lock) {
                    pendingRetry = null;
                    if (!retryAllowed || generation != retryGeneration) {
                        return;
                    }
                }
                start(request);
            };
            // Only the latest retry is kept for stopRetry to remove; an earlier one from another
            // request is still stopped by the generation check.
            retryHandler.postDelayed(pendingRetry, RETRY_DELAY_MS);
            return true;
        }
    }

    private final class DeviceCallback extends CameraDevice.StateCallback {
        private final OpenRequest request;
        /**
         * Set once the open has had its outcome (onOpened, or a disconnect or error), so a later
         * onClosed does not report onStarting as a second outcome.
         */
        private boolean opened;

        DeviceCallback(OpenRequest request) {
            this.request = request;
        }

        @Override
        public void onOpened(CameraDevice device) {
            Log2.i(TAG, "onOpened " + device.getId());
            opened = true;
            synchronized (lock) {
                openDevices.put(device.getId(), device);
            }
            attach(device, request);
        }

        @Override
        public void onClosed(CameraDevice device) {
            Log2.i(TAG, "onClosed " + device.getId());
            synchronized (lock) {
                // Removes only this device, leaving a newer device of the same id in place.
                openDevices.remove(device.getId(), device);
            }
            if (!opened) {
                request.listener.onStarting();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            Log2.w(TAG, "onDisconnected " + device.getId());
            forget(device);
            // A disconnect after onOpened asks the module to recover; one before it fails the
            // open.
            if (opened) {
                request.listener.onStarted();
            } else {
                opened = true;
                request.listener.onStopped();
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            Log2.e(TAG, "onError " + device.getId() + ": " + error);
            forget(device);
            boolean wasOpened = opened;
            opened = true;
            if (wasOpened) {
                // An error of a device in use is recovered like a disconnect.
                request.listener.onStarted();
            } else if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
                request.listener.onConverged();
            } else if ((error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                    || error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) && retry(request)) {
                Log2.i(TAG, "camera in use, retrying");
            } else {
                request.listener.onStopped();
            }
        }

        /** The device is closed and dropped; the next open of it starts afresh. */
        private void forget(CameraDevice device) {
            synchronized (lock) {
                openDevices.remove(device.getId(), device);
                // Marks that the next start() finding an open device of a requested id closes it
                // once instead of reusing it.
                closeOnceRequired = true;
            }
            // Closed outside the lock; onClosed will find the map entry already gone.
            device.close();
        }
    }

    /**
     * Reads and writes shared fields, so callers must hold the lock; every caller here does.
     */
    private void closePendingCamera() {
        if (pendingToClose != null) {
            pendingToClose.close();
            if (activeCamera == pendingToClose) {
                activeCamera = null;
            }
            pendingToClose = null;
        }
    }

    @Override
    public CameraControl getActiveCamera() {
        synchronized (lock) {
            return activeCamera;
        }
    }

    @Override
    public void setPendingToCloseCamera(CameraControl camera) {
        synchronized (lock) {
            // Handing over the same camera again keeps it pending; a different one closes the old
            // first.
            if (pendingToClose != null && pendingToClose != camera) {
                closePendingCamera();
            }
            pendingToClose = camera;
        }
    }

    @Override
    public void stopRetry() {
        synchronized (lock) {
            retryAllowed = false;
            // Beyond removing the posted runnable, the bump stops a retry already past removal or
            // replaced in pendingRetry.
            retryGeneration++;
            if (pendingRetry != null && retryHandler != null) {
                retryHandler.removeCallbacks(pendingRetry);
            }
            pendingRetry = null;
        }
    }

    @Override
    public void closeRetryLifetime() {
        synchronized (lock) {
            // Posted retries stay queued but return when they run, and running opens still fail
            // without retrying.
            retryAllowed = false;
        }
    }

    @Override
    public boolean isCloseActiveCameraDeviceOnceRequired() {
        synchronized (lock) {
            return closeOnceRequired;
        }
    }

    @Override
    public void closeActiveCameraDevice() {
        synchronized (lock) {
            closePendingCamera();
            activeCamera = null;
            // Every device of every id is closed, not only the active camera's, and the close-once
            // flag is cleared since nothing is left to close.
            for (CameraDevice device : openDevices.values()) {
                Log2.i(TAG, "close device " + device.getId());
                device.close();
            }
            openDevices.clear();
            closeOnceRequired = false;
        }
    }

    @Override
    public void refresh() {
        synchronized (lock) {
            // Only the cache is cleared; the next attach reads each camera's characteristics
            // again.
            characteristics.clear();
        }
    }
}
