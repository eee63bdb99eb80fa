/*
 * Runnable that keeps a reference to an open callback and does nothing when run.
 */
package com.android.camera;

class NoOpTask implements Runnable {
   final CameraOpenCallback openCallback;

   NoOpTask(CameraOpenCallback callback) {
      this.openCallback = callback;
   }

   @Override
   public void run() {
      // no-op
   }
}
