/*
 * Finishes bringing one camera up after its preview starts. It notifies the module that preview
 * started and marks the slot ready. It fires onReady(true) only when both the back and front slots
 * are ready. It then attaches the module as ready, capture-state and switch listener, sets up
 * zoom, and adds a focus-state listener when the camera can focus. Before each stage it re-reads
 * the slot's openTimestamp under that timestamp's monitor and stops if the value differs from this
 * open's openTimeStamp. It also stops when the module is paused or the slot's camera is gone.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getBackCameraIndex;
import static com.android.camera.DualSightModule2.getCameraStates;
import static com.android.camera.DualSightModule2.getFrontCameraIndex;
import static com.android.camera.DualSightModule2.getLogger;

import logging.Log2;

class CaptureReadyTask implements Runnable {
   final DualSightPreviewCallback previewCallback;

   CaptureReadyTask(DualSightPreviewCallback callback) {
      this.previewCallback = callback;
   }

   @Override
   public void run() {
      // If the module is paused, the whole task does nothing.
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

      // Example: this open captured 100 and a later open has stored 101 in the slot, so the task
      // stops here before touching the module.
      if (previewCallback.openCallback.openTimeStamp != stamp) {
         Log2.i(getLogger(previewCallback.openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      Log2.d(getLogger(previewCallback.openCallback.module), "Ready for capture.");
      // onPreviewStarted runs for each camera, before the both-ready check.
      previewCallback.openCallback.module.onPreviewStarted(previewCallback.openCallback.cameraIndex);
      // Setting this flag and testing both flags happen under the state array's monitor, so two
      // tasks finishing together cannot both miss the other's flag.
      synchronized (getCameraStates(previewCallback.openCallback.module)) {
         getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].ready = true;
         if (getCameraStates(previewCallback.openCallback.module)[getBackCameraIndex()].ready &&
                 getCameraStates(previewCallback.openCallback.module)[getFrontCameraIndex()].ready) {
            previewCallback.openCallback.module.onReady(true);
         } else {
            Log2.i(getLogger(previewCallback.openCallback.module), "one of the camera is not ready, not ready for capture");
         }
      }

      long stamp1;
      synchronized (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp) {
         stamp1 = getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp.get();
      }

      // The stamp is checked again between stages because the slot can be reopened while the
      // earlier steps run.
      if (previewCallback.openCallback.openTimeStamp != stamp1) {
         Log2.i(getLogger(previewCallback.openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.setReadyListener(previewCallback.openCallback.module);
      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.setCaptureStateListener(previewCallback.openCallback.module);

      long stamp2;
      synchronized (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp) {
         stamp2 = getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp.get();
      }

      if (previewCallback.openCallback.openTimeStamp != stamp2) {
         Log2.i(getLogger(previewCallback.openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      // setupZoom receives the module's zoom state, the camera's zoom, and zoomLevel, which
      // attachTo reset to 1.0.
      previewCallback.openCallback.module.cameraContext.getZoomManager()
              .setupZoom(previewCallback.openCallback.module.getZoomState(),
                      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.getZoom(),
                      previewCallback.openCallback.module.zoomLevel, null);

      long stamp3;
      synchronized (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp) {
         stamp3 = getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].openTimestamp.get();
      }

      if (previewCallback.openCallback.openTimeStamp != stamp3) {
         Log2.i(getLogger(previewCallback.openCallback.module), "openCameraTimeStamp changed, aborting.");
         return;
      }

      getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.setSwitchListener(previewCallback.openCallback.module);
      // A minimum focus distance of zero leaves the focus-state listener unset.
      if (getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].characteristics.getMinimumFocusDistance() != 0f) {
         getCameraStates(previewCallback.openCallback.module)[previewCallback.openCallback.cameraIndex].camera.setFocusStateListener(previewCallback.openCallback.module);
      }
   }
}
