/*
 * Releasable installed as a camera's error callback in CameraOpenCallback.attachTo; closing it
 * runs that open callback's scheduleCleanup.
 */
package com.android.camera;

import common.Releasable;

class CameraCloseListener implements Releasable {
   final CameraOpenCallback openCallback;

   CameraCloseListener(CameraOpenCallback callback) {
      this.openCallback = callback;
   }

   @Override
   public void close() {
      CameraOpenCallback.finishClose(openCallback);
   }
}
