/*
 * Listener for one camera open attempt, holding that attempt's open timestamp, optional secondary
 * preview, handler and capture callbacks. attachTo stores the opened camera on the module, applies
 * zoom, marks the camera available, schedules CameraOpenedRunnable and configures preview surfaces
 * with a PreviewCallback. onConverged, onStarting and onStopped clear the camera, release the
 * open/close lock, may report an error when not paused, and then schedule teardown. onStarted
 * instead sets the reconnect flag and queues DisconnectReconnectRunnable.
 */
package com.android.camera;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.Surface;

import logging.Log2;

import app.camera2.CameraControl;

import camera.burst.CaptureCallbacksHolder;

import camera.control.StreamUseCase;

import async.Scheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class CameraStateCallback implements CameraControl.StateListener {
    final CaptureModule module;
    /**
     * Its looper is quit when this attempt is torn down.
     */
    final Handler handler;
    /**
     * May be null; in that case the preview surface is built directly on the module's
     * SurfaceTexture.
     */
    final SecondaryPreview previewSurfaceController;
    /**
     * Open timestamp of this attempt. Runnables compare it with the module's stored value to
     * detect a stale or failed open.
     */
    final long openTimestamp;
    /**
     * Cancelled during teardown; may be null.
     */
    final CaptureCallbacksHolder captureCallbacks;

    CameraStateCallback(final CaptureModule module, final long openTimestamp, final SecondaryPreview previewSurfaceController, final Handler handler, final CaptureCallbacksHolder captureCallbacks) {
        this.module = module;

        this.openTimestamp = openTimestamp;
        this.previewSurfaceController = previewSurfaceController;
        this.handler = handler;
        this.captureCallbacks = captureCallbacks;
    }

    /**
     * Static entry point that CameraCloseCallback uses to reach the private scheduleAsyncOpen.
     */
    static void restartAfterClose(final CameraStateCallback cameraStateCallback) {
        cameraStateCallback.scheduleAsyncOpen();
    }

    /**
     * Static entry point that PreviewCallback.onStart uses to reach the private
     * setupPreviewProvider.
     */
    static void onPreviewReadyForCapture(final CameraStateCallback cameraStateCallback) {
        cameraStateCallback.setupPreviewProvider();
    }

    // Quits the handler's looper and releases the preview provider and burst controller on a background thread.
    private void scheduleAsyncOpen() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new OpenAsyncRunnable(this));
    }

    /**
     * Does nothing without a secondary preview. Otherwise it configures that preview from
     * module.cameraControl, which attachTo sets, and from the module's SurfaceTexture.
     */
    private void setupPreviewProvider() {
        if (this.previewSurfaceController != null) {
            Log2.info(CaptureModule.getLogger(this.module), "setupPreviewProvider E");
            this.previewSurfaceController.configure(new SecondaryPreview.SurfaceConfig.Builder().withSettings(this.module.cameraControl).withTexture(CaptureModule.getSurfaceTexture(this.module)).build());
            Log2.info(CaptureModule.getLogger(this.module), "setupPreviewProvider X");
        }
    }

    /**
     * Handles the opened camera. Pause is checked three times, at entry, before preview starts and
     * before surfaces are configured, because a pause can arrive between steps. The two later
     * exits release the lock only in multi-camera mode, since only then is it still held at that
     * point.
     */
    @Override
    public void attachTo(final CameraControl cameraControl) {
        Log2.debug(CaptureModule.getLogger(this.module), "onCameraOpened: " + cameraControl);
        synchronized (this.module.paused) {
            if (this.module.paused.get()) {
                // The camera may be null here, so it is closed only if present.
                if (cameraControl != null) {
                    cameraControl.close();
                }
                CaptureModule.getCameraOpenCloseLock(this.module).release();
                scheduleAsyncOpen();
                return;
            }
        }
        // The camera is stored before anything is scheduled because CameraOpenedRunnable,
        // PreviewCallback and SetupFailedRunnable read or compare module.cameraControl.
        this.module.cameraControl = cameraControl;

        final Float zoomValue = this.module.cameraContext.getZoomManager().getZoomValue();
        // A zoom value held by the zoom manager takes precedence over the module's stored
        // zoomValue.
        cameraControl.setZoom((zoomValue != null) ? zoomValue : this.module.zoomValue);
        // Errors reported through this callback end in teardown via restartAfterClose.
        cameraControl.setErrorCallback(new CameraCloseCallback(this));
        synchronized (this.module.cameraAvailable) {
            this.module.cameraAvailable.set(true);
            Log2.info(CaptureModule.getLogger(this.module), "set mCameraAvailableState to true");
        }
        // With multi-camera support the open/close lock stays held until the preview surfaces are configured.
        if (!this.module.isMultiCameraSupported()) {
            CaptureModule.getCameraOpenCloseLock(this.module).release();
        } else {
            Log2.warn(CaptureModule.getLogger(this.module), "hold CameraLock Until Preview Done");
        }
        synchronized (this.module.paused) {
            if (this.module.paused.get()) {
                Log2.warn(CaptureModule.getLogger(this.module), "ignore starting preview, already paused.");
                if (this.module.isMultiCameraSupported()) {
                    CaptureModule.getCameraOpenCloseLock(this.module).release();
                    Log2.warn(CaptureModule.getLogger(this.module), "Release holded CameraLock.");
                }
                return;
            }
        }
        // The module enters WAIT_FOR_PREVIEW_STARTED before the opened runnable is queued and
        // before surfaces are configured.
        cameraControl.setPreviewDataCallback(this.module.previewDataCallback);
        CaptureModule.setModuleState(this.module, CaptureModule.ModuleState.WAIT_FOR_PREVIEW_STARTED);
        Log2.debug(CaptureModule.getLogger(this.module), "starting preview ...");
        final Scheduler taskExecutor = this.module.scheduler;
        if (taskExecutor != null) {
            taskExecutor.execute(new CameraOpenedRunnable(this));
        }
        Log2.info(CaptureModule.getLogger(this.module), "onCameraOpened - post Runnable done");
        // The map holds a single stream, PREVIEW_TEXTURE, with one surface: either the secondary
        // preview's surface sized previewWidth by previewHeight, or a Surface over the module's
        // SurfaceTexture.
        final HashMap<StreamUseCase, List<Surface>> surfaces = new HashMap<StreamUseCase, List<Surface>>();
        CaptureModule.updatePreviewBufferSize(this.module);
        Surface surface;
        if (this.previewSurfaceController != null) {
            surface = this.previewSurfaceController.createSurface(this.module.previewWidth, this.module.previewHeight);
        } else {
            surface = new Surface(CaptureModule.getSurfaceTexture(this.module));
        }
        surfaces.put(StreamUseCase.PREVIEW_TEXTURE, Collections.singletonList(surface));
        synchronized (this.module.paused) {
            if (this.module.paused.get()) {
                Log2.warn(CaptureModule.getLogger(this.module), "ignore starting preview, already paused. - part 2");
                if (this.module.isMultiCameraSupported()) {
                    CaptureModule.getCameraOpenCloseLock(this.module).release();
                    Log2.warn(CaptureModule.getLogger(this.module), "Release holded CameraLock.");
                }
                return;
            }
        }
        // PreviewCallback receives setup failure through attach and readiness through onStart.
        cameraControl.configureSurfaces(surfaces, new PreviewCallback(this));
        // In multi-camera mode the lock is released only now, after configureSurfaces has been
        // called.
        if (this.module.isMultiCameraSupported()) {
            CaptureModule.getCameraOpenCloseLock(this.module).release();
            Log2.warn(CaptureModule.getLogger(this.module), "Release holded CameraLock.");
        }
        // Any leftover camera session on the module is closed and cleared once preview has been
        // configured.
        if (CaptureModule.getCameraSession(this.module) != null) {
            CaptureModule.getCameraSession(this.module).close();
            CaptureModule.setCameraSession(this.module, null);
        }
    }

    /**
     * Logged as camera disabled. It closes and clears the camera and releases the lock. It calls
     * handleCameraDisabled and closes the session only when the module is not paused, and it
     * schedules teardown in every case.
     */
    @Override
    public void onConverged() {
        Log2.error(CaptureModule.getLogger(this.module), "Could not open camera, camera disabled");
        if (this.module.cameraControl != null) {
            this.module.cameraControl.close();
        }
        this.module.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this.module).release();
        synchronized (this.module.paused) {
            if (!this.module.paused.get()) {
                this.module.cameraContext.getFatalErrorHandler().handleCameraDisabled();
                if (CaptureModule.getCameraSession(this.module) != null) {
                    CaptureModule.getCameraSession(this.module).close();
                    CaptureModule.setCameraSession(this.module, null);
                }
            }
        }
        scheduleAsyncOpen();
    }

    /**
     * Logged as a disconnect. Unless the module is paused, it sets the reconnect flag and then
     * queues DisconnectReconnectRunnable; while that flag is set, onStopped skips its open-failure
     * report. This path neither releases the lock nor schedules teardown.
     */
    @Override
    public void onStarted() {
        Log2.error(CaptureModule.getLogger(this.module), "Could not access camera, camera disconnected.");
        synchronized (this.module.paused) {
            if (this.module.paused.get()) {
                Log2.error(CaptureModule.getLogger(this.module), "ignore camera disconnected error since already paused.");
                return;
            }
        }
        synchronized (CaptureModule.getTryReconnectFlag(this.module)) {
            CaptureModule.getTryReconnectFlag(this.module).set(true);
            Log2.info(CaptureModule.getLogger(this.module), "set mTryReconnectCamera to true");
        }
        final Scheduler taskExecutor = this.module.scheduler;
        if (taskExecutor != null) {
            taskExecutor.execute(new DisconnectReconnectRunnable(this));
        }
    }

    /**
     * Logged as camera closed. The camera reference is cleared without calling close. An open
     * failure is reported only when the module is not paused and the stored timestamp is nonzero;
     * SetupFailedRunnable sets that timestamp to 0, so a close that follows a preview setup
     * failure is not reported here.
     */
    @Override
    public void onStarting() {
        Log2.error(CaptureModule.getLogger(this.module), "Could not open camera, camera closed");
        this.module.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this.module).release();
        synchronized (this.module.paused) {
            if (!this.module.paused.get()) {
                long storedTimestamp;
                synchronized (CaptureModule.getOpenCameraTimeStamp(this.module)) {
                    storedTimestamp = CaptureModule.getOpenCameraTimeStamp(this.module).get();
                }
                Log2.error(CaptureModule.getLogger(this.module), "Could not open camera, currentOpenCameraTimeStamp = " + storedTimestamp);
                if (storedTimestamp != 0L) {
                    this.module.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
                    if (CaptureModule.getCameraSession(this.module) != null) {
                        CaptureModule.getCameraSession(this.module).close();
                        CaptureModule.setCameraSession(this.module, null);
                    }
                }
            }
        }
        scheduleAsyncOpen();
    }

    /**
     * Logged as camera failure. Cleanup matches onConverged, but the open-failure report is
     * skipped while the reconnect flag is true, for example after onStarted has queued a
     * reconnect. The session is still closed either way.
     */
    @Override
    public void onStopped() {
        Log2.error(CaptureModule.getLogger(this.module), "Could not open camera, camera failure");
        if (this.module.cameraControl != null) {
            this.module.cameraControl.close();
        }
        this.module.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this.module).release();
        synchronized (this.module.paused) {
            if (!this.module.paused.get()) {
                boolean reconnectPending;
                synchronized (CaptureModule.getTryReconnectFlag(this.module)) {
                    reconnectPending = CaptureModule.getTryReconnectFlag(this.module).get();
                }
                Log2.error(CaptureModule.getLogger(this.module), "onFailure: isTryReconnectCamera: " + reconnectPending);
                if (!reconnectPending) {
                    this.module.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
                }
                if (CaptureModule.getCameraSession(this.module) != null) {
                    CaptureModule.getCameraSession(this.module).close();
                    CaptureModule.setCameraSession(this.module, null);
                }
            }
        }
        scheduleAsyncOpen();
    }
}
