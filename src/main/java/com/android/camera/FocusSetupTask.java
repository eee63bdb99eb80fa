/*
 * Camera-thread step, queued after a camera opens, that prepares touch focus and exposure. It
 * returns early if the module is paused or a newer open has replaced this one. If any preview is
 * still idle, it asks the UI to wait for a first frame again. It replaces the module's focus
 * controller with a new one bound to this camera's characteristics and can route zoom changes to
 * that controller. It then hands off to FocusStartTask.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getCameraIndices;
import static com.android.camera.DualSightModule2.getCameraStates;
import static com.android.camera.DualSightModule2.getLogger;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import camera.focus.FocusController;

import camera.focus.ResetTrigger;

import state.CameraState;

import app.camera.util.AsyncTasks;

import app.camera3.FeatureFlags;

class FocusSetupTask implements Runnable {
   final CameraOpenCallback openCallback;

   FocusSetupTask(CameraOpenCallback callback) {
      this.openCallback = callback;
   }

   @Override
   public void run() {
      synchronized (openCallback.module.paused) {
         if (openCallback.module.paused.get()) {
            return;
         }
      }

      long stamp;
      synchronized (getCameraStates(openCallback.module)[openCallback.cameraIndex].openTimestamp) {
         stamp = getCameraStates(openCallback.module)[openCallback.cameraIndex].openTimestamp.get();
      }

      if (openCallback.openTimeStamp != stamp) {
         Log2.i(getLogger(openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      // Stays true only while no camera preview is idle.
      boolean allActive = true;
      int[] indices = getCameraIndices();
      int i = 0;
      while (i < indices.length) {
         int idx = indices[i];
         // Example: back preview in WAIT_FOR_PREVIEW_STARTED and front preview in IDLE gives
         // false, so the first-frame event is reset.
         allActive &= openCallback.module.previewStates[idx] != CaptureModule.ModuleState.IDLE;
         i++;
      }

      if (!allActive) {
         openCallback.module.cameraContext.getCameraAppUi().resetNeedFirstFrameEvent();
      }

      // The previous controller clears its focus indicator and is detached before the field is
      // replaced.
      FocusController controller = openCallback.module.touchAeController;
      if (controller != null) {
         controller.clearFocusIndicator2();
         openCallback.module.touchAeController.onDetach();
         openCallback.module.touchAeController = null;
      }

      // The new controller combines the focus ring, a ResetTrigger holding the sound player and
      // focus sound, this slot's characteristics and the camera thread.
      FocusController newController = new FocusController(openCallback.module.cameraContext.getCameraAppUi().getFocusRing(),
              new ResetTrigger(openCallback.module.cameraContext.getSoundPlayer(), R.raw.material_camera_focus),
              getCameraStates(openCallback.module)[openCallback.cameraIndex].characteristics,
              openCallback.module.cameraThread);
      openCallback.module.touchAeController = newController;

      // The zoom listener is attached only when this feature flag is enabled.
      boolean useFocusDistance = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.USE_FOCUS_DISTANCE_FEATURE");
      if (useFocusDistance) {
         CameraState state = getCameraStates(openCallback.module)[openCallback.cameraIndex];
         state.camera.setZoomListener(openCallback.module.touchAeController);
      }

      // The final focus step goes through AsyncTasks.execute, not the camera thread, and rechecks
      // pause itself.
      AsyncTasks.execute(new FocusStartTask(this));
   }
}
