/*
 * Passes the camera's start events on to the module of its open callback, and only while that
 * module is not paused, which is checked under a lock on its paused flag. A start notifies the
 * callback's listener and then queues the capture-ready work; the other event queues the
 * preview-failure work, both on the module's camera thread.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getLogger;

import logging.Log2;

import app.camera2.CameraControl;

class DualSightPreviewCallback implements CameraControl.StartListener {
   final CameraOpenCallback openCallback;

   DualSightPreviewCallback(CameraOpenCallback callback) {
      this.openCallback = callback;
   }

   @Override
   public void onStart() {
      Log2.d(getLogger(openCallback.module), "onReadyForCapture");
      synchronized (openCallback.module.paused) {
         if (!openCallback.module.paused.get()) {
            CameraOpenCallback.notifyListener(openCallback);
            // The listener is told before the capture-ready work is queued.
            openCallback.module.cameraThread.execute(new CaptureReadyTask(this));
         }
      }
   }

   @Override
   public void attach(CameraControl control) {
      Log2.d(getLogger(openCallback.module), "onSetupFailed");
      synchronized (openCallback.module.paused) {
         if (!openCallback.module.paused.get()) {
            Log2.e(getLogger(openCallback.module), "Could not set up preview.");
            openCallback.module.cameraThread.execute(new PreviewFailureTask(this));
         }
      }
   }
}
