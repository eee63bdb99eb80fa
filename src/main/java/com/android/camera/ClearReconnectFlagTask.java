/*
 * Last step of disconnect recovery, run on the camera thread. It clears the try-reconnect flag
 * under that flag's monitor and then reopens the cameras. Because the flag is cleared first, a
 * failure during the reopen reaches the fatal error handler through onStarted.
 */
package com.android.camera;

import static com.android.camera.DualSightModule2.getLogger;
import static com.android.camera.DualSightModule2.getTryReconnectCamera;
import static com.android.camera.DualSightModule2.reopenCamerasNow;

import logging.Log2;

class ClearReconnectFlagTask implements Runnable {
   final ReleaseAfterDisconnectTask releaseTask;

   ClearReconnectFlagTask(ReleaseAfterDisconnectTask task) {
      this.releaseTask = task;
   }

   @Override
   public void run() {
      synchronized (getTryReconnectCamera(releaseTask.disconnectTask.openCallback.module)) {
         getTryReconnectCamera(releaseTask.disconnectTask.openCallback.module).set(false);
         Log2.i(getLogger(releaseTask.disconnectTask.openCallback.module), "set mTryReconnectCamera to false");
      }

      reopenCamerasNow(releaseTask.disconnectTask.openCallback.module);
   }
}
