/*
 * Receives the lifecycle events of one camera open in the dual-camera module, keyed by cameraIndex
 * into the module's camera-state array. The onStarting, onStarted and onConverged paths clear that
 * slot and release its openCloseLock. Unless the module is paused, they then report through the
 * fatal error handler and close the module's camera resource handle. onStopped clears both slots,
 * sets the try-reconnect flag and hands teardown to CameraDisconnectTask. attachTo stores the
 * opened control, queues focus setup and configures the preview surface. Tasks built from this
 * object compare openTimeStamp with the slot's current value to drop work from a superseded open.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.applyDefaultBufferSizeNow;
import static com.android.camera.DualSightModule2.getBackCameraIndex;
import static com.android.camera.DualSightModule2.getCameraResourceHandle;
import static com.android.camera.DualSightModule2.getCameraStates;
import static com.android.camera.DualSightModule2.getFrontCameraIndex;
import static com.android.camera.DualSightModule2.getLogger;
import static com.android.camera.DualSightModule2.getPreviewTextureNow;
import static com.android.camera.DualSightModule2.getTryReconnectCamera;
import static com.android.camera.DualSightModule2.setCameraResourceHandle;

import android.os.AsyncTask;
import android.view.Surface;

import logging.Log2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera2.CameraControl;

import camera.control.StreamUseCase;

class CameraOpenCallback implements CameraControl.StateListener {
   /**
    * Module shared by every task built from this callback; its paused flag guards each step.
    */
   final DualSightModule2 module;
   final int cameraIndex;
   /**
    * FocusSetupTask, CaptureReadyTask and PreviewFailureTask each compare this value with the
    * slot's openTimestamp and abort on a mismatch, because that means a newer open took over the
    * slot.
    */
   final long openTimeStamp;
   /**
    * Can be null; reportState does nothing in that case.
    */
   final SecondaryPreview surfaceController;

   CameraOpenCallback(DualSightModule2 module,
                      int cameraIndex,
                      long openTimeStamp,
                      SecondaryPreview surfaceController) {
      this.module = module;
      this.cameraIndex = cameraIndex;
      this.openTimeStamp = openTimeStamp;
      this.surfaceController = surfaceController;
   }

   /**
    * Static entry point used by CameraCloseListener.close.
    */
   static void finishClose(CameraOpenCallback callback) {
      callback.scheduleCleanup();
   }

   static void notifyListener(CameraOpenCallback callback) {
      callback.reportState();
   }

   /**
    * Submits a NoOpTask to the shared AsyncTask thread pool; the terminal paths of this class end
    * here.
    */
   private void scheduleCleanup() {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new NoOpTask(this));
   }

   /**
    * Builds a surface config from the slot's current camera and the module's preview texture, then
    * passes it to the surface controller.
    */
   private void reportState() {
      if (surfaceController != null) {
         surfaceController.configure(new SecondaryPreview.SurfaceConfig.Builder()
                 .withSettings(getCameraStates(module)[cameraIndex].camera)
                 .withTexture(getPreviewTextureNow(module))
                 .build());
      }
   }

   @Override
   public void onStarting() {
      // Here the camera counts as closed before the open finished, so there is no control to
      // close; the slot is cleared and its lock released.
      Log2.e(getLogger(module), "Could not open camera, camera closed: " + cameraIndex);
      getCameraStates(module)[cameraIndex].camera = null;
      getCameraStates(module)[cameraIndex].openCloseLock.release();

      // When paused, the fatal error handler is not called and the resource handle is left as it
      // is.
      synchronized (module.paused) {
         if (!module.paused.get()) {
            module.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
            if (getCameraResourceHandle(module) != null) {
               getCameraResourceHandle(module).close();
               setCameraResourceHandle(module, null);
            }
         }
      }

      scheduleCleanup();
   }

   @Override
   public void onStarted() {
      Log2.e(getLogger(module), "Could not open camera, camera failure: " + cameraIndex);
      // Unlike onStarting, a camera already stored in the slot is closed before the slot is
      // cleared.
      if (getCameraStates(module)[cameraIndex].camera != null) {
         getCameraStates(module)[cameraIndex].camera.close();
      }

      getCameraStates(module)[cameraIndex].camera = null;
      getCameraStates(module)[cameraIndex].openCloseLock.release();

      synchronized (module.paused) {
         if (!module.paused.get()) {
            boolean isTryThisCamera;

            // The reconnect flag is read under its own monitor. While it is true (set by
            // onStopped), a failed open is part of a reconnect, so no fatal error is raised, but
            // the handle is still closed.
            synchronized (getTryReconnectCamera(module)) {
               isTryThisCamera = getTryReconnectCamera(module).get();
            }

            Log2.e(getLogger(module), "onFailure: isTryReconnectCamera: " + isTryThisCamera);

            if (!isTryThisCamera) {
               module.cameraContext.getFatalErrorHandler().handleCameraOpenFailure();
            }

            if (getCameraResourceHandle(module) != null) {
               getCameraResourceHandle(module).close();
               setCameraResourceHandle(module, null);
            }
         }
      }

      scheduleCleanup();
   }

   @Override
   public void onConverged() {
      Log2.e(getLogger(module), "Could not open camera, camera disabled: " + cameraIndex);
      // This has the same shape as onStarted, but it reports handleCameraDisabled and does not
      // consult the reconnect flag.
      if (getCameraStates(module)[cameraIndex].camera != null) {
         getCameraStates(module)[cameraIndex].camera.close();
      }

      getCameraStates(module)[cameraIndex].camera = null;
      getCameraStates(module)[cameraIndex].openCloseLock.release();

      synchronized (module.paused) {
         if (!module.paused.get()) {
            module.cameraContext.getFatalErrorHandler().handleCameraDisabled();
            if (getCameraResourceHandle(module) != null) {
               getCameraResourceHandle(module).close();
               setCameraResourceHandle(module, null);
            }
         }
      }

      scheduleCleanup();
   }

   @Override
   public void onStopped() {
      Log2.e(getLogger(module), "Could not access camera, camera disconnected.");
      // A disconnect while paused is ignored completely: the slots, the reconnect flag and the
      // camera thread are left untouched.
      synchronized (module.paused) {
         if (module.paused.get()) {
            Log2.e(getLogger(module), "ignore camera disconnected error since already paused.");
            return;
         }
      }

      // Both the back and front slots are cleared, not only the slot at cameraIndex.
      getCameraStates(module)[getBackCameraIndex()].camera = null;
      getCameraStates(module)[getFrontCameraIndex()].camera = null;

      // ClearReconnectFlagTask sets this back to false just before reopening the cameras.
      synchronized (getTryReconnectCamera(module)) {
         getTryReconnectCamera(module).set(true);
         Log2.i(getLogger(module), "set mTryReconnectCamera to true");
      }

      // Teardown runs on the camera thread rather than on the thread that delivered this callback.
      module.cameraThread.execute(new CameraDisconnectTask(this));
   }

   @Override
   public void attachTo(CameraControl control) {
      Log2.d(getLogger(module), "onCameraOpened: " + control);
      synchronized (module.paused) {
         // The open completed after a pause, so the new control is closed at once and the slot
         // keeps no camera.
         if (module.paused.get()) {
            if (control != null) {
               control.close();
            }
            getCameraStates(module)[cameraIndex].openCloseLock.release();
            scheduleCleanup();
            return;
         }
      }

      // The control is stored and its error callback is installed before openCloseLock is
      // released.
      getCameraStates(module)[cameraIndex].camera = control;
      getCameraStates(module)[cameraIndex].camera.setErrorCallback(new CameraCloseListener(this));
      getCameraStates(module)[cameraIndex].openCloseLock.release();

      // Pause is checked again because it may have been set after the first check left the
      // monitor.
      synchronized (module.paused) {
         if (module.paused.get()) {
            Log2.w(getLogger(module), "ignore starting preview, already paused.");
            return;
         }
      }

      getCameraStates(module)[cameraIndex].camera.setPreviewDataCallback(getCameraStates(module)[cameraIndex].previewDataCallback);
      // Zoom returns to 1.0 on each open; CaptureReadyTask later passes this value to setupZoom.
      module.zoomLevel = 1.0F;
      // FocusSetupTask reads previewStates to see whether any camera preview is still IDLE.
      module.previewStates[cameraIndex] = CaptureModule.ModuleState.WAIT_FOR_PREVIEW_STARTED;

      Log2.d(getLogger(module), "starting preview ...");

      // Focus setup runs later on the camera thread and rechecks both pause and openTimeStamp.
      module.cameraThread.execute(new FocusSetupTask(this));

      HashMap<StreamUseCase, List<Surface>> surfaceMap = new HashMap<>();

      applyDefaultBufferSizeNow(module);

      // The back camera gets onSurfaceReady and a surface from createSurface. The front camera
      // gets stopPreview and a surface from createPreviewSurface. Both surfaces are sized from the
      // slot profile's video frame width and height.
      if (cameraIndex == getBackCameraIndex()) {
         surfaceController.onSurfaceReady();
      } else {
         surfaceController.stopPreview();
      }

      surfaceMap.put(StreamUseCase.PREVIEW_TEXTURE,
              Arrays.asList(
                      cameraIndex == getBackCameraIndex() ?
                              surfaceController.createSurface(
                                      getCameraStates(module)[cameraIndex].profile.videoFrameWidth,
                                      getCameraStates(module)[cameraIndex].profile.videoFrameHeight)
                              : surfaceController.createPreviewSurface(
                              getCameraStates(module)[cameraIndex].profile.videoFrameWidth,
                              getCameraStates(module)[cameraIndex].profile.videoFrameHeight)
              )
      );

      // CaptureReadyTask and PreviewFailureTask take the DualSightPreviewCallback built here and
      // reach this open callback through it.
      getCameraStates(module)[cameraIndex].camera.configureSurfaces(surfaceMap, new DualSightPreviewCallback(this));

      // The resource handle is closed and cleared once surface configuration has been requested,
      // as in the failure paths.
      if (getCameraResourceHandle(module) != null) {
         getCameraResourceHandle(module).close();
         setCameraResourceHandle(module, null);
      }
   }
}
