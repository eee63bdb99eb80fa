/*
 * Handles a failed preview setup for one camera. It closes that camera and clears the slot only if
 * the module is not paused, the slot still holds a camera, and the slot's openTimestamp still
 * matches the open that started this preview. If any check fails, the slot is left alone, so a
 * camera from a newer open is never closed here.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getCameraStates;
import static com.android.camera.DualSightModule2.getLogger;

import logging.Log2;

class PreviewFailureTask implements Runnable {
   final DualSightPreviewCallback previewCallback;

   PreviewFailureTask(DualSightPreviewCallback callback) {
      this.previewCallback = callback;
   }

   @Override
   public void run() {
      synchronized (previewCallback.openCallback.module.paused) {
         if (previewCallback.openCallback.module.paused.get()) {
            return;
         }
      }

      if (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera == null) {
         Log2.d(getLogger(previewCallback.openCallback.module), "Camera closed, aborting.");
         return;
      }

      long stamp;
      synchronized (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp) {
         stamp = getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp.get();
      }

      if (previewCallback.openCallback.openTimeStamp != stamp) {
         Log2.i(getLogger(previewCallback.openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      // The control is closed while the slot still references it, and only then is the slot
      // cleared.
      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.close();
      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera = null;
   }
}
