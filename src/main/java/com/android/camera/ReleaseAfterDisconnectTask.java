/*
 * One-shot listener that runs when camera access priorities change after a disconnect. Unless the
 * module is paused, it queues ClearReconnectFlagTask on the camera thread, which clears the
 * reconnect flag and reopens the cameras. When paused, nothing is queued.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getLogger;

import logging.Log2;

class ReleaseAfterDisconnectTask implements Runnable {
   final CameraDisconnectTask disconnectTask;

   ReleaseAfterDisconnectTask(CameraDisconnectTask task) {
      this.disconnectTask = task;
   }

   @Override
   public void run() {
      synchronized (disconnectTask.openCallback.module.paused) {
         if (disconnectTask.openCallback.module.paused.get()) {
            return;
         }
      }

      Log2.i(getLogger(disconnectTask.openCallback.module), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener E");
      disconnectTask.openCallback.module.cameraThread.execute(new ClearReconnectFlagTask(this));
      Log2.i(getLogger(disconnectTask.openCallback.module), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener X");
   }
}
