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

/**
 * openTimestamp ties this callback and every runnable it posts to one open. Those runnables abort
 * once the module's stored timestamp differs.
 */
class CameraStateCallback implements CameraControl.StateListener {
    final CaptureModule this$0;
    final Handler handler;
    final SecondaryPreview previewSurfaceController;
    final long openTimestamp;
    final CaptureCallbacksHolder captureCallbacks;

    CameraStateCallback(final CaptureModule this$0, final long openTimestamp, final SecondaryPreview previewSurfaceController, final Handler handler, final CaptureCallbacksHolder captureCallbacks) {
        this.this$0 = this$0;

        this.openTimestamp = openTimestamp;
        this.previewSurfaceController = previewSurfaceController;
        this.handler = handler;
        this.captureCallbacks = captureCallbacks;
    }

    static void restartAfterClose(final CameraStateCallback cameraStateCallback) {
        // This is reached from CameraCloseCallback when the camera reports an error.
        cameraStateCallback.scheduleAsyncOpen();
    }

    static void onPreviewReadyForCapture(final CameraStateCallback cameraStateCallback) {
        cameraStateCallback.setupPreviewProvider();
    }

    // Quits the handler's looper and releases the preview provider and burst controller on a background thread.
    private void scheduleAsyncOpen() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new OpenAsyncRunnable(this));
    }

    /**
     * Without a preview controller this does nothing. In that case attachTo wraps the module's
     * texture in a plain Surface.
     */
    private void setupPreviewProvider() {
        if (this.previewSurfaceController != null) {
            Log2.info(CaptureModule.getLogger(this.this$0), "setupPreviewProvider E");
            this.previewSurfaceController.configure(new SecondaryPreview.SurfaceConfig.Builder().withSettings(this.this$0.cameraControl).withTexture(CaptureModule.getSurfaceTexture(this.this$0)).build());
            Log2.info(CaptureModule.getLogger(this.this$0), "setupPreviewProvider X");
        }
    }

    @Override
    public void attachTo(final CameraControl cameraControl) {
        Log2.debug(CaptureModule.getLogger(this.this$0), "onCameraOpened: " + cameraControl);
        // If a pause arrived before the open finished, the new camera is closed and the lock
        // released here, because this path returns before any other release.
        synchronized (this.this$0.paused) {
            if (this.this$0.paused.get()) {
                if (cameraControl != null) {
                    cameraControl.close();
                }
                CaptureModule.getCameraOpenCloseLock(this.this$0).release();
                scheduleAsyncOpen();
                return;
            }
        }
        final CaptureModule this$0 = this.this$0;
        // The camera is stored before the pause checks below, so a runnable posted later compares
        // its camera against this one.
        this$0.cameraControl = cameraControl;

        final Float zoomValue = this.this$0.cameraContext.getZoomManager().getZoomValue();
        // A zoom value held by the zoom manager takes precedence over the module's stored
        // zoomValue.
        cameraControl.setZoom((zoomValue != null) ? zoomValue : this.this$0.zoomValue);
        cameraControl.setErrorCallback(new CameraCloseCallback(this));
        synchronized (this.this$0.cameraAvailable) {
            this.this$0.cameraAvailable.set(true);
            Log2.info(CaptureModule.getLogger(this.this$0), "set mCameraAvailableState to true");
        }
        // With multi-camera support the open/close lock stays held until the preview surfaces are configured.
        if (!this.this$0.isMultiCameraSupported()) {
            CaptureModule.getCameraOpenCloseLock(this.this$0).release();
        } else {
            Log2.warn(CaptureModule.getLogger(this.this$0), "hold CameraLock Until Preview Done");
        }
        // Pause is checked again after the monitor was released. In multi-camera mode the lock is
        // still held, so it must be released on this exit.
        synchronized (this.this$0.paused) {
            if (this.this$0.paused.get()) {
                Log2.warn(CaptureModule.getLogger(this.this$0), "ignore starting preview, already paused.");
                if (this.this$0.isMultiCameraSupported()) {
                    CaptureModule.getCameraOpenCloseLock(this.this$0).release();
                    Log2.warn(CaptureModule.getLogger(this.this$0), "Release holded CameraLock.");
                }
                return;
            }
        }
        cameraControl.setPreviewDataCallback(this.this$0.previewDataCallback);
        // The state is set before the opened runnable is posted, so the runnable sees
        // WAIT_FOR_PREVIEW_STARTED.
        CaptureModule.setModuleState(this.this$0, CaptureModule.ModuleState.WAIT_FOR_PREVIEW_STARTED);
        Log2.debug(CaptureModule.getLogger(this.this$0), "starting preview ...");
        final Scheduler taskExecutor = this.this$0.scheduler;
        if (taskExecutor != null) {
            taskExecutor.execute(new CameraOpenedRunnable(this));
        }
        Log2.info(CaptureModule.getLogger(this.this$0), "onCameraOpened - post Runnable done");
        final HashMap<StreamUseCase, List<Surface>> hashMap = new HashMap<StreamUseCase, List<Surface>>();
        CaptureModule.updatePreviewBufferSize(this.this$0);
        final StreamUseCase preview_TEXTURE = StreamUseCase.PREVIEW_TEXTURE;
        Surface surface;
        // The preview controller supplies a surface of previewWidth by previewHeight. Without a
        // controller, the module's texture is used directly.
        if (this.previewSurfaceController != null) {
            surface = this.previewSurfaceController.createSurface(this.this$0.previewWidth, this.this$0.previewHeight);
        } else {
            surface = new Surface(CaptureModule.getSurfaceTexture(this.this$0));
        }
        // The map holds exactly one entry, PREVIEW_TEXTURE, with a single surface.
        hashMap.put(preview_TEXTURE, Collections.singletonList(surface));
        // This third pause check sits just before configureSurfaces, so a pause during surface
        // creation stops the session setup. The held multi-camera lock is still released.
        synchronized (this.this$0.paused) {
            if (this.this$0.paused.get()) {
                Log2.warn(CaptureModule.getLogger(this.this$0), "ignore starting preview, already paused. - part 2");
                if (this.this$0.isMultiCameraSupported()) {
                    CaptureModule.getCameraOpenCloseLock(this.this$0).release();
                    Log2.warn(CaptureModule.getLogger(this.this$0), "Release holded CameraLock.");
                }
                return;
            }
        }
        // PreviewCallback receives the result: onStart on success, attach on failure.
        cameraControl.configureSurfaces(hashMap, new PreviewCallback(this));
        if (this.this$0.isMultiCameraSupported()) {
            CaptureModule.getCameraOpenCloseLock(this.this$0).release();
            Log2.warn(CaptureModule.getLogger(this.this$0), "Release holded CameraLock.");
        }
        // Any previous camera session is closed once the new camera's surfaces are configured.
        if (CaptureModule.getCameraSession(this.this$0) != null) {
            CaptureModule.getCameraSession(this.this$0).close();
            CaptureModule.setCameraSession(this.this$0, null);
        }
    }

    @Override
    public void onConverged() {
        // The camera is closed and cleared and the lock released whether or not the module is
        // paused. Only the error UI and the session close depend on the pause.
        Log2.error(CaptureModule.getLogger(this.this$0), "Could not open camera, camera disabled");
        if (this.this$0.cameraControl != null) {
            this.this$0.cameraControl.close();
        }
        final CaptureModule this$0 = this.this$0;
        this$0.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this$0).release();
        synchronized (this.this$0.paused) {
            if (!this.this$0.paused.get()) {
                this.this$0.cameraContext.getFatalErrorHandler().handleCameraDisabled();
                if (CaptureModule.getCameraSession(this.this$0) != null) {
                    CaptureModule.getCameraSession(this.this$0).close();
                    CaptureModule.setCameraSession(this.this$0, null);
                }
            }
        }
        // The background release runs on every failure path, even while paused.
        scheduleAsyncOpen();
    }

    @Override
    public void onStarted() {
        // The reconnect flag is set before recovery is posted, so a following onStopped sees it
        // and holds back its error dialog.
        Log2.error(CaptureModule.getLogger(this.this$0), "Could not access camera, camera disconnected.");
        synchronized (this.this$0.paused) {
            if (this.this$0.paused.get()) {
                Log2.error(CaptureModule.getLogger(this.this$0), "ignore camera disconnected error since already paused.");
                return;
            }
        }
        synchronized (CaptureModule.getTryReconnectFlag(this.this$0)) {
            CaptureModule.getTryReconnectFlag(this.this$0).set(true);
            Log2.info(CaptureModule.getLogger(this.this$0), "set mTryReconnectCamera to true");
        }
        final Scheduler taskExecutor = this.this$0.scheduler;
        if (taskExecutor != null) {
            taskExecutor.execute(new DisconnectReconnectRunnable(this));
        }
    }

    @Override
    public void onStarting() {
        Log2.error(CaptureModule.getLogger(this.this$0), "Could not open camera, camera closed");
        final CaptureModule this$0 = this.this$0;
        // cameraControl is cleared and the lock released before the pause check, so both happen
        // even while paused.
        this$0.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this$0).release();
        synchronized (this.this$0.paused) {
            if (!this.this$0.paused.get()) {
                long get;
                synchronized (CaptureModule.getOpenCameraTimeStamp(this.this$0)) {
                    get = CaptureModule.getOpenCameraTimeStamp(this.this$0).get();
                }
                Log2.error(CaptureModule.getLogger(this.this$0), "Could not open camera, currentOpenCameraTimeStamp = " + get);
                // A stored timestamp of 0, written after a setup failure, suppresses this error
                // and keeps the session open.
                if (get != 0L) {
                    this.this$0.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
                    if (CaptureModule.getCameraSession(this.this$0) != null) {
                        CaptureModule.getCameraSession(this.this$0).close();
                        CaptureModule.setCameraSession(this.this$0, null);
                    }
                }
            }
        }
        scheduleAsyncOpen();
    }

    @Override
    public void onStopped() {
        Log2.error(CaptureModule.getLogger(this.this$0), "Could not open camera, camera failure");
        if (this.this$0.cameraControl != null) {
            this.this$0.cameraControl.close();
        }
        final CaptureModule this$0 = this.this$0;
        this$0.cameraControl = null;
        CaptureModule.getCameraOpenCloseLock(this$0).release();
        synchronized (this.this$0.paused) {
            if (!this.this$0.paused.get()) {
                boolean get;
                synchronized (CaptureModule.getTryReconnectFlag(this.this$0)) {
                    get = CaptureModule.getTryReconnectFlag(this.this$0).get();
                }
                Log2.error(CaptureModule.getLogger(this.this$0), "onFailure: isTryReconnectCamera: " + get);
                // While a reconnect is pending the error dialog is withheld, but the camera
                // session is still closed.
                if (!get) {
                    this.this$0.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
                }
                if (CaptureModule.getCameraSession(this.this$0) != null) {
                    CaptureModule.getCameraSession(this.this$0).close();
                    CaptureModule.setCameraSession(this.this$0, null);
                }
            }
        }
        scheduleAsyncOpen();
    }
}
