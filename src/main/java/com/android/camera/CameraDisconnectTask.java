/*
 * Disconnect teardown for the dual-camera module, run on the module's camera thread. It stops a
 * running burst, then registers a one-shot ReleaseAfterDisconnectTask for the next camera access
 * priorities change, which leads to the cameras being reopened. Only after that does it reset
 * camera state, release capture resources and release the camera devices.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getLogger;
import static com.android.camera.DualSightModule2.releaseCameraDevicesNow;

import logging.Log2;

import app.burst.DualSightFacadeImpl;

class CameraDisconnectTask implements Runnable {
   final CameraOpenCallback openCallback;

   CameraDisconnectTask(CameraOpenCallback callback) {
      this.openCallback = callback;
   }

   @Override
   public void run() {
      DualSightFacadeImpl burstController = openCallback.module.burstController;
      // A burst that is still running would otherwise keep using cameras that are about to be
      // released.
      if (burstController != null && burstController.isRunning()) {
         Log2.e(getLogger(openCallback.module), "stopBurst due to onCameraDisconnected");
         openCallback.module.burstController.stopBurst();
      }

      ReleaseAfterDisconnectTask releaseTask = new ReleaseAfterDisconnectTask(this);
      openCallback.module.cameraContext.addOneShotCameraAccessPrioritiesChangedListener(releaseTask);
      openCallback.module.cameraContext.resetCameraState();
      openCallback.module.cameraContext.releaseCaptureResources();

      releaseCameraDevicesNow(openCallback.module);
   }
}
